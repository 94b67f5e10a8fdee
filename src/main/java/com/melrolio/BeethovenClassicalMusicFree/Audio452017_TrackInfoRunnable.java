/*
 * Shows track info for one item using only its own title and description, then removes dialog 3
 * and shows dialog 2.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class Audio452017_TrackInfoRunnable implements Runnable {
    final Audio452017 activity;
    final AudioItem item;

    Audio452017_TrackInfoRunnable(Audio452017 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        // The pending item is cleared before the fields are filled in, unlike the TrackInfoCallback
        // version, which clears it afterwards.
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // This runnable gets no looked-up track data, so artist, album, year and shoutcast are all
        // empty strings. This matches the null case in the callback.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so it is already true when the dialog is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
