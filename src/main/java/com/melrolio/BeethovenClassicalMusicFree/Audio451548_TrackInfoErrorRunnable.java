/*
 * Runs against the activity it holds. Dialog 3 is removed first, then a long toast with the
 * unable_to_get_track_info string is shown.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.widget.Toast;

// Display error if track info can't be found

final class Audio451548_TrackInfoErrorRunnable implements Runnable {
	final Audio451548 activity;

	Audio451548_TrackInfoErrorRunnable(Audio451548 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
