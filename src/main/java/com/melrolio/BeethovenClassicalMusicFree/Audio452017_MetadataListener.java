package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Receives the result of a metadata lookup for one item and either shows the resolved track or
 * keeps the failing URL.
 */
final class Audio452017_MetadataListener implements MetadataTask.Listener {
    final Audio452017 activity;
    final AudioItem item;

    Audio452017_MetadataListener(Audio452017 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        // The resolved track goes straight to the screen.
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the URL; other codes are ignored.
        if (code == -3 || code == -1) {
            // Only the latest failing URL is kept; each such error overwrites the one before.
            this.activity.lastBadUrl = url;
        }
    }
}
