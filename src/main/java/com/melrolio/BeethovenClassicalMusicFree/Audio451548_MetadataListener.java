package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Hands a resolved lookup for one item to its screen; errors show nothing to the user.
 */
final class Audio451548_MetadataListener implements MetadataTask.Listener {
	final Audio451548 activity;
	final AudioItem item;

	Audio451548_MetadataListener(Audio451548 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack track) {
		this.activity.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String url, int status) {
		// Only the codes -3 and -1 (lasting failures) keep the stream URL as the bad one.
		if (status == -3 || status == -1) {
			this.activity.lastBadUrl = url;
		}
	}
}
