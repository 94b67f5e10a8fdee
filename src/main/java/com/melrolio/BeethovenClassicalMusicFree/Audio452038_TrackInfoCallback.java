/*
 * Fills the activity's track-info fields from a finished lookup for one item, using empty strings
 * when no TrackInfo arrived, then swaps dialog 3 for dialog 2.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class Audio452038_TrackInfoCallback implements TrackInfoCallback {
final Audio452038     activity;
final AudioItem item;

Audio452038_TrackInfoCallback (Audio452038 audio452038Activity, AudioItem item) {
    activity = audio452038Activity;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.trackInfoTaskRef = null;
    activity.trackInfoTitle = item.title;

    if (trackInfo != null) {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    }

    else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }

    // The shoutcast text is cleared and the scroll position reset to 0 for every result, whether
    // info was found or not.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackItem = null;
    activity.showDialog(2);
}
}
