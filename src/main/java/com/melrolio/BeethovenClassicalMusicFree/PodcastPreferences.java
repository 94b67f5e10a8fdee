package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences
{
    /**
     * Holds only static methods and is never instantiated.
     */
    private PodcastPreferences() {}

    /** The player type; this app has only STREAM. */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
