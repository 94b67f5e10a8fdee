package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Shows the track-info dialog with only the item's title and description, for use when no lookup
 * result is available.
 */
final class Audio452017_TrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio452017 this$0;
    final AudioItem val$item;

    Audio452017_TrackInfoRunnable(Audio452017 infoInternet, AudioItem item) {
        this.this$0 = infoInternet;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        // The pending item is cleared before the fields are filled in, unlike the TrackInfoCallback
        // version, which clears it afterwards.
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
