package com.melrolio.BeethovenClassicalMusicFree;

/**
 * One record of the download cache: whether the track's file is kept, its download or playback
 * state, and the name of its file in the cache folder. AudioCacheMap holds one per track URI.
 */
public class CacheItem
{
    /**
     * One enum for both download states and playback states of a cached track.
     */
    public enum CacheItemStatus
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The item's file is kept in the cache. */
    public boolean saved;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** The file's name in the cache folder, or its full path when it lies elsewhere; "" if none. */
    public String fileName = "";
    /** Items of the lowest priority are the first to go when the cache is full. */
    int priority;

    /** The item given for a track no cache knows: not saved, no status, no file. */
    public static CacheItem createEmpty()
    {
        // A new object on every call, so changing it affects no other caller.
        return new CacheItem();
    }
}
