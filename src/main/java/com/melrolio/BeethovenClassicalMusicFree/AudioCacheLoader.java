package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "broadcast.CANCELLED",
        BROADCAST_LOADED = BROADCAST_PREFIX + "broadcast.LOADED",
        BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "broadcast.FILE_NOT_FOUND",
        BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";

    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // intent is dereferenced here, so the later null checks on intent never take effect.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
            // Held in a field so onStartCommand and onDestroy can cancel the load from the main
            // thread; onDestroy clears the field, so this thread keeps its own reference.
            final CacheTask task = cacheTask = new CancelSignal();
            try {
                // Create cache map.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Load the cache from the file; the task allows cancelling.
                cache.load(this, filename, task);
                // If this is cancelled, send a BROADCAST_CANCELLED.
                if (task.isCancelled()) {
                    final Intent bIntent = new Intent ();
                    bIntent.setAction(BROADCAST_CANCELLED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        bIntent.putExtras(intent.getExtras());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bIntent);
                    return;
                }
                // When done, register the cache and send a BROADCAST_LOADED.
                AudioCacheService.registerCache(filename, cache);
                final Intent bIntent = new Intent ();
                bIntent.setAction(BROADCAST_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    bIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(bIntent);
                return;
            } catch (FileNotFoundException e) {
                // The file does not exist. Send a BROADCAST_FILE_NOT_FOUND.
                final Intent bIntent = new Intent ();
                bIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    bIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(bIntent);
                return;
            } catch (IOException e) {
                // Log the error; a BROADCAST_ERROR is sent below.
                e.printStackTrace();
            }
        }
        // Something went wrong with the load, so send a cache error intent.
        final Intent bIntent = new Intent ();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bIntent);
        return;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here and not queued, so it takes effect during a running load
            // instead of after it.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
