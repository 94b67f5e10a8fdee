package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Shows the track info dialog once the stream's metadata resolves.
 */
final class TrackDownloadListener implements MetadataTask.Listener {
    TrackDownloadListener(Audio451996 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    final AudioItem item;

    final Audio451996 outer;

    @Override
    public final void onResolved(ResolvedTrack track) {
        // The item is the one this listener was built with, whatever row is current when the
        // metadata arrives.
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url; any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Only the latest failing url is kept; a later failure replaces it.
            outer.lastBadMetadata = url;
        }
    }
}
