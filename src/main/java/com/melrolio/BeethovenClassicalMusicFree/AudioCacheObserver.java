package com.melrolio.BeethovenClassicalMusicFree;

/**
 * The type under which the screens hold the download cache service (AudioCacheService).
 */
public interface AudioCacheObserver
{
}
