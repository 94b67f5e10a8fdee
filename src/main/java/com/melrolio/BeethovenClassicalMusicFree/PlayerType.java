package com.melrolio.BeethovenClassicalMusicFree;

/**
 * How AudioService plays: STREAM plays each track from its source as it goes.
 */
public enum PlayerType
{
    /**
     * The only value; PodcastPreferences always returns it.
     */
    STREAM
}
