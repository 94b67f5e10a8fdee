package com.melrolio.BeethovenClassicalMusicFree;

final class Audio451548$16 implements MetadataTask.Listener {
	final /* synthetic */ Audio451548 this$0;
	final /* synthetic */ AudioItem val$a;

	Audio451548$16(Audio451548 arg0, AudioItem audioitem) {
		this.this$0 = arg0;
		this.val$a = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		Audio451548.showTrackInfo(this.this$0, this.val$a, track);
	}

	@Override
	public final void onStatus(String lastBadHtml, int status) {
		// Only the statuses -3 and -1 keep the page text that was returned.
		if (status == -3 || status == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
