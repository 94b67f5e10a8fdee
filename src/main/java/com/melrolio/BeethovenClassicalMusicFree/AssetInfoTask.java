package com.melrolio.BeethovenClassicalMusicFree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file from the descriptor the screen opened on it, and closes the
 * descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
