package com.melrolio.BeethovenClassicalMusicFree;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A track info lookup running for the track info dialog. A screen holds the running lookup as
 * this type and cancels it when the dialog is cancelled or the screen goes away; a cancelled
 * lookup calls its listener no more. Results reach the listener on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * The title, artist, album and year tags of the data source that dataSource sets on a
     * retriever; null where not set, and no TrackInfo at all when the source can't be read.
     */
    static TrackInfo readTags(Consumer<MediaMetadataRetriever> dataSource)
    {
        // One retriever per call, released in finally whether or not the source could be read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that can't be opened throws a RuntimeException such as
            // IllegalArgumentException. That gives null, not a TrackInfo whose tags are all null.
            dataSource.accept(retriever);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    // Vorbis comments carry the year as DATE.
                    year != null ? year : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release declares IOException; a failed release leaves the result as it is.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
