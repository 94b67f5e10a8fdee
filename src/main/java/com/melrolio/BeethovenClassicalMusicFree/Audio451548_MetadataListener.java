package com.melrolio.BeethovenClassicalMusicFree;

final class Audio451548_MetadataListener implements MetadataTask.Listener {
	final /* synthetic */ Audio451548 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio451548_MetadataListener(Audio451548 arg0, AudioItem audioitem) {
		this.this$0 = arg0;
		this.val$a = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		this.this$0.showTrackInfo(this.val$a, track);
	}

	@Override
	public final void onError(String lastBadHtml, int status) {
		// Only the codes -3 and -1 (lasting failures) keep the stream URL as the bad one.
		if (status == -3 || status == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
