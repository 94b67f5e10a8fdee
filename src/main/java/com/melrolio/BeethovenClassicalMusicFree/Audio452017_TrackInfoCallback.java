package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Fills the track-info fields from a lookup result and shows the info dialog. A null result still
 * shows the dialog with the title and description only.
 */
final class Audio452017_TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio452017 this$0;
    final AudioItem val$item;

    Audio452017_TrackInfoCallback(Audio452017 infoInternet, AudioItem item) {
        this.this$0 = infoInternet;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is taken down before dialog 2 is shown, so the two are never shown together.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never supplies Shoutcast data, so the field is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
