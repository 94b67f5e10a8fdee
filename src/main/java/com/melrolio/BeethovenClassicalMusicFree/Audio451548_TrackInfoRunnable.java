package com.melrolio.BeethovenClassicalMusicFree;

// Show the track info that the item itself provides.

final class Audio451548_TrackInfoRunnable implements Runnable {
	final /* synthetic */ Audio451548 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio451548_TrackInfoRunnable(Audio451548 arg0, AudioItem audioitem) {
		this.this$0 = arg0;
		this.val$a = audioitem;
	}

	@Override
	public final void run() {
		// Unlike the track info callback, this fills the fields with empty strings and uses only
		// the item's own title and description.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingAudioItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
