package com.melrolio.BeethovenClassicalMusicFree;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio451996 outer;

    TrackInfoErrorRunnable(Audio451996 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
