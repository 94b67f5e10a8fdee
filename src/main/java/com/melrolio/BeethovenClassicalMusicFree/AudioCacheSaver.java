package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map AudioCacheService registered under a file name to that file, as a
 * foreground service, and reports SAVED, CANCELLED (the service was stopped during the write) or
 * ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME";

    /**
     * The broadcast action is this prefix plus the result, e.g.
     * "com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.SAVED"; a subclass's
     * name changes the prefix.
     */
    private final String broadcastPrefix;
    /**
     * Each service passes its own id (2 here, 3 for AudioCacheUpdater), so their foreground
     * notifications stay separate.
     */
    private final int notificationId;
    /** The running write, for onDestroy to cancel. */
    CacheTask cacheTask;

    public AudioCacheSaver()
    {
        this("AudioCacheSaver", 2);
    }

    AudioCacheSaver(String name, int notificationId)
    {
        super(name);
        this.broadcastPrefix = "com.melrolio.BeethovenClassicalMusicFree." + name + ".broadcast.";
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so every start must bring up the notification.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // onDestroy runs on the main thread while the write runs on the worker thread. Cancelling
        // makes save stop and return false, which is reported as CANCELLED.
        if (cacheTask != null) {
            cacheTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent job)
    {
        if (job == null) {
            return;
        }
        // A new signal for each job, so an earlier cancel does not carry over.
        cacheTask = new CancelSignal();
        // Stays ERROR when there is no map or the write throws.
        String result = "ERROR";
        try {
            String fileName = getFileName(job);
            AudioCacheMap cache = getCache(job, fileName);
            if (cache != null) {
                result = cache.save(this, fileName, cacheTask) ? "SAVED" : "CANCELLED";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the broadcast to their request.
        broadcast.putExtras(job);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The name of the file to write. */
    String getFileName(Intent job)
    {
        return job.getStringExtra(EXTRA_FILENAME);
    }

    /** The map to write, or null when there is none. */
    AudioCacheMap getCache(Intent job, String fileName) throws IOException
    {
        return AudioCacheService.getCache(fileName);
    }
}
