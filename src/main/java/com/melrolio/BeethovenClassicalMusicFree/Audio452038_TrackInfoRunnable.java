/*
 * Shows track info for an item without any lookup result: it removes dialog 3, clears the pending
 * item and task reference, takes the title and description from the item, leaves every other field
 * empty and shows dialog 2.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class Audio452038_TrackInfoRunnable implements Runnable {
final Audio452038     activity;
final AudioItem item;

Audio452038_TrackInfoRunnable (Audio452038 audio452038Activity, AudioItem item) {
    activity = audio452038Activity;
    this.item = item;
}
@Override
public final void run() {
    activity.removeDialog(3);
    activity.trackInfoTaskRef = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}
}
