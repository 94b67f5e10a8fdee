package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio451996 outer;

    final AudioItem item;

    TrackInfoCallback(Audio451996 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        Audio451996.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so dialog 2 never reads
        // null for them.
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
        Audio451996.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio451996.access$5500(outer);
        outer.showDialog(2);
    }
}
