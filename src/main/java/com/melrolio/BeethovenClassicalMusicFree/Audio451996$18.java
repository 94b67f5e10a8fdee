package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Same display as TrackInfoCallback but without lookup data: only the title and description come
 * from the item.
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
        outer.removeDialog(3);
        Audio451996.access$5300(outer);
        Audio451996.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio451996.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
