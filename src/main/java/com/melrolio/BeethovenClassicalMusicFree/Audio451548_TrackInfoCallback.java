/*
 * Receives fetched track info for one AudioItem and fills the activity's track-info fields for
 * display. The item supplies the title and description, and the info supplies artist, album and
 * year, which are left blank when the info is null. It then clears the pending task and item and
 * swaps dialog 3 for dialog 2.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class Audio451548_TrackInfoCallback implements
  TrackInfoCallback {
	final Audio451548 activity;
	final AudioItem item;

	Audio451548_TrackInfoCallback(Audio451548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, showing only the item's own title and description.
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
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingAudioItem = null;
		this.activity.showDialog(2);
	}
}
