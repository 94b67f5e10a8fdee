package com.melrolio.BeethovenClassicalMusicFree;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, named in a screen's track types array by its lower-case name.
     */
    public enum TrackType
    {
        /** A file bundled in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A finite file at an http(s) URL. */
        FILE,
        /** A live Shoutcast stream at an http(s) URL. */
        STREAM,
        /** An M3U list, bundled or at a URL, that expands into one track per entry. */
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        static TrackType fromToken(String token)
        {
            // Accepts any case and surrounding spaces, so " Stream " gives STREAM. A name that
            // matches no constant throws IllegalArgumentException, and a null token throws
            // NullPointerException.
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Its url is null, so isSameAs is false for it against every item, itself included; only
     * areSame's identity check matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    public AudioItem(String url, String title, String description, TrackType source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The "no item" marker: the same as no other item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Identity comes first, so two nulls, or EMPTY with itself, count as the same; otherwise
        // the items are compared by url.
        return a == b || a != null && a.isSameAs(b);
    }

    /** Whether both items are the same track, that is, they have the same address. */
    public boolean isSameAs(AudioItem other)
    {
        // A null url never matches, so two items without an address are never the same track.
        return other != null && url != null && url.equals(other.url);
    }

    /** Web items carry their address in the now-playing and share texts. */
    public boolean isShareable()
    {
        return source == TrackType.FILE || source == TrackType.STREAM;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable()
    {
        return source == TrackType.FILE;
    }

    public boolean isAsset()
    {
        return source == TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source must not be null here. The read order in createFromParcel has to match this
        // write order field for field.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Restores the name written by writeToParcel; a renamed constant would fail here for
            // parcels written before the rename.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
