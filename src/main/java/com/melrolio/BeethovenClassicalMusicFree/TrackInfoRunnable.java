package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Same display as TrackInfoResultCallback but without lookup data: only the title and
 * description come from the item.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio451996 outer;

    final AudioItem item;

    TrackInfoRunnable(Audio451996 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Leaves the same state as the null-result branch of TrackInfoResultCallback; a change to
        // one path belongs in the other too.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
