package com.melrolio.BeethovenClassicalMusicFree;

/**
 * A CacheTask that is only a flag: set on one thread, read on another.
 */
public class CancelSignal implements CacheTask
{
    /**
     * Volatile so the worker thread sees a cancel set on another thread. Once set, it is never
     * cleared.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
