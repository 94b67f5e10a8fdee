/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast text blank. It then clears the pending task and item and replaces dialog 3 with dialog
 * 2. Unlike Audio451548_TrackInfoCallback, it uses no fetched information.
 */
package com.melrolio.BeethovenClassicalMusicFree;

// Show the track info that the item itself provides.

final class Audio451548_TrackInfoRunnable implements Runnable {
	final Audio451548 activity;
	final AudioItem item;

	Audio451548_TrackInfoRunnable(Audio451548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.pendingAudioItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
