package com.melrolio.BeethovenClassicalMusicFree;

final class Audio451548_TrackInfoCallback implements
  TrackInfoCallback {
	final /* synthetic */ Audio451548 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio451548_TrackInfoCallback(Audio451548 arg0, AudioItem audioitem) {
		this.this$0 = arg0;
		this.val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes the dialog with id 3 before the track info dialog (id 2) is shown.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			// Fields are set to empty strings when no track info is found, so that values from an
			// earlier track are not shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingAudioItem = null;
		this.this$0.showDialog(2);
	}
}
