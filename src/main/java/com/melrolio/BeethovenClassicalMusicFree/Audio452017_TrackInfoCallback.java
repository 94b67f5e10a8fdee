/*
 * Copies the result of a track-info lookup for one item into the activity's track-info fields,
 * clears metadataTask and pendingItem, and then removes dialog 3 and shows dialog 2.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class Audio452017_TrackInfoCallback implements TrackInfoCallback {
    final Audio452017 activity;
    final AudioItem item;

    Audio452017_TrackInfoCallback(Audio452017 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // If trackInfo is null, artist, album and year become empty strings. Without that, these
        // activity fields would keep the previous item's values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 so no earlier position carries over.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
