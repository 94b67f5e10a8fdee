package com.melrolio.BeethovenClassicalMusicFree;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, such as the blink of
 * the elapsed time while playback is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public BlinkTimer(final Runnable tick)
    {
        repeat = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                // Reschedules itself after each tick, so ticks go on until stop().
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start()
    {
        // Removed first, so calling start() again restarts a single chain instead of doubling the
        // rate.
        handler.removeCallbacks(repeat);
        // The first tick comes after 500 ms, not at once.
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(repeat);
    }
}
