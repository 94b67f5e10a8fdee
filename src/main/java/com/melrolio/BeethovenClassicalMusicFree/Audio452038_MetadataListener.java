/*
 * Receives metadata lookup results for one AudioItem and passes them to the Audio452038 activity;
 * for error codes -1 and -3 it only records the failing url, and it ignores all other codes.
 */
package com.melrolio.BeethovenClassicalMusicFree;

final class Audio452038_MetadataListener implements MetadataTask.Listener {
final Audio452038     activity;
final AudioItem item;

Audio452038_MetadataListener (Audio452038 audio452038Activity, AudioItem item) {
    activity = audio452038Activity;
    this.item = item;
}

@Override
public final void onResolved(ResolvedTrack result) {
    activity.showTrackInfo(item, result);
}

@Override
public final void onError(String url, int statusCode) {
    switch (statusCode) {
        case -1:
        case -3:
            activity.lastInfoUrl = url;
            return;
    }

}
}
