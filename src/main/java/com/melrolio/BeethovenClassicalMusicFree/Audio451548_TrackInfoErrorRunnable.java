package com.melrolio.BeethovenClassicalMusicFree;

import android.widget.Toast;

// Display error if track info can't be found

final class Audio451548_TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ Audio451548 this$0;

	Audio451548_TrackInfoErrorRunnable(Audio451548 arg0) {
		this.this$0 = arg0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
