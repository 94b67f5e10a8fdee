/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Unlike the
 * success paths, it leaves metadataTask and pendingItem as they are.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.widget.Toast;

final class Audio452017_TrackInfoErrorRunnable implements Runnable {
    final Audio452017 activity;

    Audio452017_TrackInfoErrorRunnable(Audio452017 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
