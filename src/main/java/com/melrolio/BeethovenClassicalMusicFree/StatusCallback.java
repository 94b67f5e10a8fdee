package com.melrolio.BeethovenClassicalMusicFree;

/**
 * Told by an AudioCacheMap each time an item's status is set.
 */
public interface StatusCallback
{
    /**
     * Passed the item's uri and the status it has just been given.
     */
    void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status);
}
