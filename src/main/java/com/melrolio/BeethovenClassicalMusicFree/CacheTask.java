package com.melrolio.BeethovenClassicalMusicFree;

/**
 * A piece of cache work that another thread can cancel; the work polls isCancelled() as it goes.
 */
public interface CacheTask
{
    /**
     * May be called from any thread; the work ends at its next isCancelled() poll, not at once.
     */
    void cancel();

    boolean isCancelled();
}
