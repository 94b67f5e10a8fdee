package com.melrolio.BeethovenClassicalMusicFree;

import android.content.res.AssetFileDescriptor;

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
        final AssetFileDescriptor afd = params[0];
        try {
            // The descriptor covers a slice of the package file, so the start offset and length
            // are passed; the descriptor alone would read from the file's start.
            return readTags(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            // Closed whether the read returns or throws; a failed close is ignored.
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
