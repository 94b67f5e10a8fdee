package com.melrolio.BeethovenClassicalMusicFree;

/**
 * The tags of a bundled or remote file, as AssetInfoTask and ResolveUrlTask read them; a tag the
 * file does not have is null.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Arguments are stored as given; a missing tag stays null here.
     */
    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
