/*
 * Copies a track info result for one AudioItem into the owning Audio451996's display fields,
 * clears its pending task and item, and swaps dialog 3 for dialog 2. Title and description always
 * come from the item.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio451996 outer;

    final AudioItem item;

    TrackInfoResultCallback(Audio451996 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
