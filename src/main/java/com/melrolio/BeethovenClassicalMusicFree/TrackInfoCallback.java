package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Receives the tags read by AssetInfoTask or ResolveUrlTask.
 */
interface TrackInfoCallback
{
    /** Called on the main thread with the file's tags, or with null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
