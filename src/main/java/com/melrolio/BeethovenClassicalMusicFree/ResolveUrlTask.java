/*
 * Reads a remote file's tags on a background thread with readTags, then gives the result to the
 * callback on the main thread; the result is null when the tags are unreadable.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
final class ResolveUrlTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    ResolveUrlTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // Only params[0], the URL, is used; the header-map form of setDataSource is the one for
        // network sources.
        return readTags(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
