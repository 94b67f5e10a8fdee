package com.melrolio.BeethovenClassicalMusicFree;

import android.widget.Toast;

/**
 * Takes down dialog 3 and reports that track information could not be fetched; no info dialog is
 * shown.
 */
final class Audio452017_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio452017 this$0;

    Audio452017_TrackInfoErrorRunnable(Audio452017 infoInternet) {
        this.this$0 = infoInternet;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
