package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one (action
 * SET_DOWNLOADED): marks the track downloaded and kept in that cache's map, the registered one or
 * else the one stored in its file, and writes the map back to the file. Like AudioCacheSaver it
 * runs in the foreground and reports SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melrolio.BeethovenClassicalMusicFree.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.melrolio.BeethovenClassicalMusicFree.extra.KEY";
    static final String EXTRA_PATH = "com.melrolio.BeethovenClassicalMusicFree.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", 3);
    }

    @Override
    String getFileName(Intent job)
    {
        return job.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    }

    @Override
    AudioCacheMap getCache(Intent job, String fileName) throws IOException
    {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            // A map made here has no deletion listener, so no one is told of a file it evicts.
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                // A cancel during loading leaves a partial map; the save that follows then reports
                // CANCELLED.
                cache.load(this, fileName, cacheTask);
            } catch (FileNotFoundException e) {
                // No file yet: the map starts with this download.
            }
        }
        String key = job.getStringExtra(EXTRA_KEY);
        // The path is recorded before the track is marked kept. Status comes last, so observers
        // see DOWNLOADED only once the record is complete.
        cache.setFilePath(key, job.getStringExtra(EXTRA_PATH));
        cache.setCached(key, true);
        cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        return cache;
    }
}
