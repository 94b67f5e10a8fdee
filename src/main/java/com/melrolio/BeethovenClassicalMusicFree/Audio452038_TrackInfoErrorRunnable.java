/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast over the activity.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.widget.Toast;

final class Audio452038_TrackInfoErrorRunnable implements Runnable {

final Audio452038     activity;

Audio452038_TrackInfoErrorRunnable (Audio452038 audio452038Activity) {
    activity = audio452038Activity;
}

@Override
public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
