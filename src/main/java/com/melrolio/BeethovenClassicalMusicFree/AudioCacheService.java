/*
 * Keeps the audio cache map that is in use, starts the helper services that download files and
 * load, save or update stored cache files, and turns their results into the service's own local
 * broadcasts. Requests come in as intent actions through onStartCommand or as direct calls through
 * the binder from onBind. onCreate must run before any other method, since it sets up the
 * broadcast manager, the notification channel and four receivers, and onDestroy removes them
 * again. Starting a download raises a job count and puts the service in the foreground; finished,
 * cancelled or failed downloads lower it, and at zero the map is saved if it changed. Item status
 * changes stamp lastChangeTime, a completed save stamps lastSaveTime, and comparing the two
 * decides whether a save is due; a static name-to-map registry lets a map be found again by file
 * name after a switch.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered through LocalBroadcastManager run on the main thread, so the fields they
 * change are read and written from there, alongside the public methods that bound clients call.
 */
@SuppressWarnings({"WeakerAccess", "CatchMayIgnoreException", "unused"})
public class AudioCacheService extends Service implements AudioCacheObserver
{
    // Set in onCreate; every broadcast method and every receiver registration goes through it, so
    // none of them can run before onCreate.
    LocalBroadcastManager localBroadcastManager;
    // Name of the stored cache file the map in use belongs to; empty until selectCache picks one.
    // SAVE_CACHE and LOAD_CACHE fall back to it, downloads are tagged with it, and the downloader
    // receiver compares the tag against it to tell whether a result belongs to the map in use.
    private String currentFileName = "";
    // Name of the save in flight, or empty. startSaver skips a save for the same name while it is
    // set, and the saver receiver ignores results for any other name.
    private String savingFileName;
    // When non-empty, the saver receiver starts a load of this name once the current save ends;
    // startLoader and a LOADED result clear it once that name is being loaded.
    private String queuedFileName = "";
    // Name of the load in flight, or empty; startLoader skips a second load of the same name, and
    // the loader receiver only reports results for this name before clearing it.
    private String loadingFileName;
    // Wall-clock milliseconds of the latest item status change or loaded map.
    private long lastChangeTime;
    // Start time of the most recent save that completed, taken from the saver's TIMESTAMP extra.
    private long lastSaveTime;

    // Each receiver is null while unregistered; onCreate registers only null ones and onDestroy
    // unregisters and nulls them, so each is registered at most once per service lifetime.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Obtained in onCreate; used to create the channel and to post progress updates under the
    // foreground notification's id.
    private NotificationManager notificationManager;
    // Built lazily and reused, so progress updates change one notification instead of posting new
    // ones.
    private NotificationCompat.Builder notificationBuilder;
    // Count of downloads started by requestDownload that have not yet been released by a finish,
    // cancel or error result; clamped at zero and, on reaching zero, triggers a save check and
    // leaves the foreground.
    private int activeJobCount;
    // URIs with a download in flight; null rather than empty when nothing is pending, so code
    // reading it checks for null first.
    private Set<String> pendingUrls;
    // Given to every map this service creates or takes over, so deletions done by a map come back
    // as DELETED or ERROR broadcasts.
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener()
    {
        @Override
        public final void onDeleted(String fileUri, String localPath, boolean result)
        {
            // A successful deletion reports the URI with the local path; a failed one sends an
            // error carrying a localized message that names the path.
            if (result == true)
            {
                broadcastDeleted(fileUri, localPath);
            }
            else
            {
                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    // Built at construction with the default size; onCreate attaches the status callback, which
    // this initializer does not.
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
    // Callback attached to the map in use; it is where item changes become lastChangeTime stamps,
    // STATUS_CHANGE broadcasts and calls to the optional listener.
    private StatusCallback statusBroadcaster = new StatusCallback()
    {
        @Override
        public final void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status)
        {
            // Stamping first makes hasUnsavedChanges true from this change on: with lastSaveTime
            // at 1000 and a change at 1500, 1500 > 1000 marks the map unsaved.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileUri, status);
            // The broadcast is sent even when no listener is set.
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fileUri, status);
            }
        }
    };

    // Optional in-process listener, called after the broadcast for every status change.
    private StatusCallback statusListener;

    // Static, so it is shared by every instance and outlives a destroyed service in the same
    // process; registerCache creates it lazily as a ConcurrentHashMap.
    private static Map<String, AudioCacheMap> cachesByName;

    // Raises the job count before going foreground; repeated calls reuse the same notification id,
    // so several downloads show as one notification while the count tracks how many are running.
    private void startForegroundNotification(Notification notification)
    {
        activeJobCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Capacity passed to every new AudioCacheMap that this class creates.
    static int getDefaultCacheSize()
    {
        return (1024);
    }

    // Saves under currentFileName only when an item changed after the last completed save; with no
    // name selected startSaver does nothing, so an unnamed map is not saved here.
    private void saveIfChanged()
    {
        // Uses the timestamp comparison, not a dirty flag, so changes made during a running save
        // still count once that save completes.
        if (hasUnsavedChanges() == true)
        {
            startSaver(currentFileName, currentCache);
        }
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    // Returning true asks the system to call onRebind instead of onBind when clients bind again
    // after all have unbound.
    @Override
    public boolean onUnbind(Intent intent)
    {
        return (true);
    }

    // Clients get a binder wrapping this instance and call its public methods directly, on top of
    // the intent actions.
    @Override
    public IBinder onBind(Intent intent)
    {
        return (new ServiceBinder<AudioCacheService>(this));
    }

    // Step order matters: the broadcast manager must exist before any receiver is registered,
    // NetworkUtils needs a context before requestDownload checks the network, and the channel must
    // exist before a foreground notification is shown.
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Hands this context to NetworkUtils; requestDownload and deleteCache call
        // NetworkUtils.isAvailable with no context argument.
        NetworkUtils.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later a notification on a channel that was never created is not shown,
        // so this precedes any download.
        registerNotifications();
        // Replaces a missing map or the shared EMPTY instance with a fresh one, so later item
        // changes never go into the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
        }

        // Without this callback, item changes in the first map would neither broadcast nor stamp
        // lastChangeTime, and no save would be considered due.
        currentCache.statusCallback = statusBroadcaster;

        if (downloaderReceiver == null)
        {
            // Matches the five result actions of the downloader; all go to FileDownloaderReceiver,
            // which tells them apart by action.
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registers for the saver's three outcomes; each ends the save in flight if its file name
        // matches savingFileName.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // An empty name lets the first save of any file start, since startSaver compares
                // against it.
                savingFileName = "";
            }
        }

        // Registers for the loader's four outcomes, including FILE_NOT_FOUND, which loadAndMerge
        // relies on to mark names.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load is in flight, so startLoader accepts any name.
                loadingFileName = "";
            }
        }
        // Registers for the updater's results, which come back for downloads whose tag did not
        // match the map in use.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    // Teardown order: receivers go first so no result touches the map mid-teardown, then a last
    // save may start, then the map's callbacks are detached because it can stay registered in the
    // static registry after this service is gone.
    @Override
    public void onDestroy()
    {
        // LocalBroadcastManager is process-wide, so a receiver left registered would keep this
        // destroyed instance alive and still receive results.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFileName was reset, so the duplicate-save guard in startSaver does not
        // block this final save; its result is not received, since the saver receiver is already
        // gone.
        saveIfChanged();
        if (currentCache != null)
        {
            // Detached so a map kept in cachesByName no longer calls into this destroyed service.
            currentCache.statusCallback = null;
            currentCache.deletionListener = null;
        }
        // With no map, the public getters return empty or false defaults and the request methods
        // do nothing.
        currentCache = null;
        super.onDestroy();
    }

    // Dispatches on the intent action; every branch returns START_NOT_STICKY, so the system does
    // not recreate the service after killing it. START only gets the service running, and SET_ITEM
    // does nothing.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.START") == true)
        {
            return(START_NOT_STICKY);
        }
        else if (action.equals("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.SAVE_CACHE") == true)
        {
            String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // startSaver receives an empty name and starts nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // Defaults to false, so a save is forced unless the caller asks to save only when
            // something changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged == false || hasUnsavedChanges() == true)
            {
                startSaverCurrent(fileName);
            }
        }
        else if (action.equals("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.LOAD_CACHE") == true)
        {
            // Same fallback as for saving; with no usable name startLoader does nothing.
            String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // A load started here is only applied when its LOADED result names the current file,
            // so loading a name other than currentFileName has no effect on the map in use.
            startLoader(fileName);
        }
        else if (action.equals("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.SET_ITEM") == true)
        {
        }
        else if (action.equals("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD") == true)
        {
            // AUTOPLAY is passed on as autoResumePlayback, and the PendingIntent, if any, is sent
            // by a receiver once the download finishes.
            String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.OVERWRITE", false);
            boolean resume = intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT");
            requestDownload(fileUri, overwrite, resume, autoplayIntent);
        }
        else if (action.equals("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DELETE") == true)
        {
            // Returns nothing to the caller; the result arrives later as a DELETED or ERROR
            // broadcast, or not at all when deleteCache does nothing.
            String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
            deleteCache(fileUri);
        }
        return(START_NOT_STICKY);
    }

    // Saves the map in use under the given name, which may differ from currentFileName.
    private void startSaverCurrent(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    // Starts nothing for an empty name, a null map, or a name whose save is still running, so two
    // SAVE_CACHE requests for the same file start one save until its SAVED, CANCELLED or ERROR
    // result arrives.
    private void startSaver(String fileName, AudioCacheMap items)
    {
        if (fileName != null && fileName.length() > 0 && items != null && fileName.equals(savingFileName) == false)
        {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // Registering first means getCache returns this map for the name from the moment the
            // save starts.
            registerCache(fileName, items);
            saver.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME", fileName);
            // Changes made while the save runs come after this time and stay unsaved.
            saver.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before starting so a repeat request during the save is dropped by the guard
            // above.
            savingFileName = fileName;
            // ContextCompat starts it as a foreground service on Android 8 and later and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    // Starts a load unless the same name is already loading; the outcome arrives at
    // AudioCacheLoaderReceiver, which clears loadingFileName.
    final void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (fileName.equals(loadingFileName) == false)
            {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loader);
                // A load of the queued name has now started, so the saver receiver must not start
                // it again.
                if (fileName.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }

    // Three cases: the same name is a no-op; with no name selected yet the items gathered so far
    // are kept by merging them into the named cache; otherwise the current map is saved under its
    // old name before the switch, which then does not merge.
    public final void selectCache(String fileName)
    {
        // An empty name leaves everything unchanged.
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFileName) == true)
                {
                    // already in use
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    // no named cache in use yet, keep its items
                    switchCache(fileName, true);
                    return;
                }
                // save current items to a file
                saveCurrent();
            }
            // Also reached when there is no map at all, in which case nothing is saved first.
            switchCache(fileName, false);
        }
    }

    // If nothing is registered under the name, a new empty map is registered and a load is
    // started; when that load's LOADED result arrives, this runs again with merging on and takes
    // whatever map is then registered under the name.
    private void switchCache(String fileName, boolean mergeIfPresent)
    {
        // Looks in the static registry, so a map left behind by an earlier switch is reused rather
        // than reloaded.
        AudioCacheMap cache = getCache(fileName);
        // The map left behind stays registered, so it no longer reports to this service.
        if (currentCache != null && currentCache != cache)
        {
            currentCache.statusCallback = null;
            currentCache.deletionListener = null;
        }
        // The new map gets both callbacks and is registered before the load starts, so item
        // changes made while loading are kept in it.
        if (cache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
            currentCache.statusCallback = statusBroadcaster;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        }
        else
        {
            // Callbacks are attached again, because leaving this map earlier cleared them.
            cache.deletionListener = deletionListener;
            cache.statusCallback = statusBroadcaster;
            // merge is called on the registered map with the map in use as argument, and the
            // registered map then becomes current; a map is never merged with itself.
            if (mergeIfPresent == true && currentCache != null && cache != currentCache)
            {
                // merge the items of the previous cache
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set after the map switch; getCache above and saveCurrent before it still saw the old
        // name.
        currentFileName = fileName;
    }

    // Registers the map under its current name so a later switch back finds it through getCache,
    // then starts an asynchronous save while the switch goes on.
    private void saveCurrent()
    {
        registerCache(currentFileName, currentCache);
        startSaver(currentFileName, currentCache);
    }

    // Asks the loader for a stored cache file flagged for merging; names already marked not found
    // and the current name are skipped, and the result is handled by the merge branch of
    // AudioCacheLoaderReceiver.
    public final void loadAndMerge(String fileName)
    {
        // fileName must not be null. Once a file was merged or found missing it is marked in
        // preferences, so repeated calls for that name start nothing.
        if (fileName.length() > 0 && isMarkedNotFound(this, fileName) == false && fileName.equals(currentFileName) == false)
        {
            // load the stored cache so it can be merged into the current one and then deleted
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME", fileName);
            // This load does not set loadingFileName, so it can run alongside an ordinary load,
            // and the receiver tells the two apart by this flag.
            loader.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    // Example: a save that started at 1900 completes while a change happened at 2000; 2000 > 1900,
    // so the map still counts as unsaved.
    private boolean hasUnsavedChanges()
    {
        return(lastChangeTime > lastSaveTime);
    }

    // Creates the low-importance channel used by the download notification: no lights, vibration
    // or badge, and hidden on the lock screen.
    private void registerNotifications()
    {
        // Channels exist only from Android 8; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one passed to the builder below.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Values set on the shared builder stay set between builds, which is why requestDownload
    // clears the content text before building the first notification of a download.
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // setOnlyAlertOnce below keeps frequent progress updates from alerting again.
        if (notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return(notificationBuilder);
    }


    // Sent after a loaded file became, or was merged into, the map in use.
    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // The status travels as its enum constant name, so receivers can turn it back with valueOf.
    final void broadcastStatusChange(String fileUri, CacheItem.CacheItemStatus status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE holds the item's URI here, not a cache file name.
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.STATUS", status.name());
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sent when the downloader reports it has begun writing the URI to the local path.
    final void broadcastDownloading(String fileUri, String localFilePath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Sent for a finished download, whether reported by the downloader for the map in use or by
    // the updater for another cache file.
    final void broadcastDownloaded(String fileUri, String localFilePath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Confirms a completed save of the named cache file.
    final void broadcastMapSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Shared by cancelled saves and cancelled loads; FILENAME tells which file.
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Answer to a download request whose file is already on disk; no download job starts.
    final void broadcastAlreadyCached(String fileUri, String localFilePath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Used by both the map's deletion listener and deleteCache.
    final void broadcastDeleted(String fileUri, String localFilePath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", fileUri);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH", localFilePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Generic error with an empty FILE extra and no message; used when a save, load or download
    // fails without detail.
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Error tied to a file name but without a message.
    final void broadcastErrorForFile(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Error with the item's URI and a readable message.
    final void broadcastErrorMessage(String fileUri, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrolio.BeethovenClassicalMusicFree.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Creates the set on first use; adding a URI that is already there leaves the set unchanged.
    private void trackPending(String fileUri)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(fileUri);
    }

    // False for a null URI or while no set exists.
    final boolean isPending(String fileUri)
    {
        boolean result;

        if (pendingUrls == null || fileUri == null)
        {
            result = false;
        }
        else
        {
            result = pendingUrls.contains(fileUri);
        }
        return(result);
    }

    // Returns true if a download for the URI is already pending, the file is already on disk, or a
    // new download was started; false with no map, an empty URI, or no network. A started download
    // raises the job count and is tracked in pendingUrls until a receiver releases it.
    public final boolean requestDownload(String fileUri, boolean overwriteExisting, boolean autoResumePlayback, PendingIntent autoPlayIntent)
    {
        boolean result;
        boolean active;

        // A repeat request while the first is running returns true without starting a second job
        // or raising the count again.
        active = isPending(fileUri);
        if (active == true)
        {
            result = true;
        }
        else
        {
            if (currentCache == null || fileUri == null || fileUri.length() == 0)
            {
                result = false;
            }
            else
            {
                boolean alreadyCached = false;
                result = false;
                // With overwrite off, an item the map marks as cached is reused only if its file
                // still exists; a missing file falls through to a fresh download.
                if (overwriteExisting == false && currentCache.isCached(fileUri) == true)
                {
                    String localFilePath = currentCache.getFilePath(fileUri);
                    File cacheFile = new File(localFilePath);
                    if (cacheFile.exists() == true)
                    {
                        // Setting READY goes through statusBroadcaster, so lastChangeTime moves
                        // and the map will count as unsaved.
                        currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyCached(fileUri, localFilePath);
                        result = true;
                        alreadyCached = true;
                    }
                }
                if (alreadyCached == false)
                {
                    // Without a network the request fails without changing the item's status.
                    if (NetworkUtils.isAvailable() == false)
                    {
                        result = false;
                    }
                    else
                    {
                        // start downloading
                        currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.QUEUED);
                        // The folder is created before a path inside it is handed to the
                        // downloader; mkdirs returning false because the folder exists is
                        // harmless.
                        File cacheFolder = new File(currentCache.getFolderPath());
                        cacheFolder.mkdirs();
                        // The new path is stored in the map and read back for TO_PATH, so the map
                        // and the job agree on where the file goes.
                        String localFilePath = currentCache.createFilePath(fileUri);
                        currentCache.setFilePath(fileUri, localFilePath);
                        Intent fileDownloadJob = new Intent(this, FileDownloader.class);
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", fileUri);
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH", currentCache.getFilePath(fileUri));
                        // These two extras tell the downloader which content types to ask for and
                        // which to refuse.
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ACCEPT_HEADER", "audio/*");
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", autoResumePlayback);
                        // This tag is how the downloader receiver later decides whether a result
                        // belongs to the map in use or to another cache file.
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        // Taken when the job is built, so each request carries its own start time.
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null)
                        {
                            fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.OVERWRITE", false);
                        ArrayList<String> disallowedMimeTypes = new ArrayList<>();
                        disallowedMimeTypes.add("text/html");
                        fileDownloadJob.putStringArrayListExtra("com.melrolio.BeethovenClassicalMusicFree.extra.UNACCEPTABLE_MIME_TYPES", disallowedMimeTypes);

                        // Foreground starts only for a download that is started, so each raise of
                        // the job count has a finish path that lowers it.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // The count goes up before the job starts, so a result arriving for it
                        // finds a count to lower.
                        startForegroundNotification(notification);
                        startService(fileDownloadJob);
                        // Tracking after starting the job makes the next request for this URI
                        // return true at the isPending check.
                        trackPending(fileUri);

                        result = true;
                    }
                }
            }
        }
        return(result);
    }

    // Download that neither overwrites, resumes playback nor carries an autoplay intent.
    public final boolean download(String fileUri)
    {
        return(requestDownload(fileUri, false, false, null));
    }

    // Only QUEUED or DOWNLOADING items get a CANCEL job; the status change and job release happen
    // later when the downloader's CANCELLED broadcast arrives.
    public final void cancelDownload(String fileUri)
    {
        if (currentCache != null && fileUri != null && fileUri.length() > 0)
        {
            CacheItem.CacheItemStatus status = currentCache.getStatus(fileUri);
            // Items in any other state, including those not in the map, are left alone.
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
            {
                // The same tag as the download job, so the cancelled result can be matched to the
                // map in use.
                Intent fileDownloadJob = new Intent("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", fileUri);
                fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TIMESTAMP", System.currentTimeMillis());
                fileDownloadJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(fileDownloadJob);
            }
        }
    }

    // Item setters delegate to the map in use and do nothing while there is none; status changes
    // among them reach statusBroadcaster and so mark the map unsaved.
    public final void setItemPriority(String fileUri, int priority)
    {
        if (currentCache != null)
        {
            currentCache.setPriority(fileUri, priority);
        }
    }

    // Sets the map's cached flag directly; the file on disk is not touched.
    public final void setItemSaved(String fileUri, boolean saved)
    {
        if (currentCache != null)
        {
            currentCache.setCached(fileUri, saved);
        }
    }

    public final void setItemState(String fileUri, CacheItem.CacheItemStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fileUri, status);
        }
    }

    public final void updateItem(String fileUri, int priority, CacheItem.CacheItemStatus status)
    {
        if (currentCache != null)
        {
            currentCache.update(fileUri, priority, status);
        }
    }

    // Returns true when the map marks the URI cached and the network is available, even though
    // deletion of an existing file happens later on a FileDeleteTask; false otherwise, including
    // with no map.
    public final boolean deleteCache(final String fileUri)
    {
        boolean result = false;
        File file;
        final String localPath;
        // The callback keeps this map, since onDestroy clears currentCache.
        final AudioCacheMap cache = currentCache;

        // The map is captured above, so the callback updates the map that owned the file even if
        // the service switched maps in the meantime.
        if (currentCache != null && fileUri != null && fileUri.length() > 0)
        {
            if (NetworkUtils.isAvailable() == true && currentCache.isCached(fileUri) == true)
            {
                localPath = currentCache.getFilePath(fileUri);
                // With no stored path nothing is deleted, yet the method still returns true.
                if (localPath != null && localPath.length() > 0)
                {
                    file = new File(localPath);
                    // A file that is already gone is just marked uncached and READY, with no
                    // DELETED broadcast.
                    if (file.exists() == true)
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
                        {
                            @Override
                            public final void onComplete(boolean success)
                            {
                                if (success == true)
                                {
                                    // Only after a successful delete is the item marked uncached
                                    // and READY, then announced with its former path.
                                    cache.setCached(fileUri, false);
                                    cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fileUri, localPath);
                                }
                                else
                                {
                                    // On failure the item keeps its cached flag.
                                    broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        task.execute(localPath);
                    }
                    else
                    {
                        currentCache.setCached(fileUri, false);
                        currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                result = true;
            }
        }
        return(result);
    }

    // With no map an empty item is returned instead of null.
    public final CacheItem getCacheItem(String fileUri)
    {
        if (currentCache != null)
        {
            return(currentCache.getItem(fileUri));
        }
        else
        {
            return(CacheItem.createEmpty());
        }
    }

    // False with no map.
    public final boolean isItemPresent(String fileUri)
    {
        if (currentCache != null)
        {
            return(currentCache.contains(fileUri));
        }
        else
        {
            return(false);
        }
    }

    public final boolean isItemCached(String fileUri)
    {
        if (currentCache != null)
        {
            return(currentCache.isCached(fileUri));
        }
        else
        {
            return(false);
        }
    }

    // Folder of the map in use, or an empty string with no map.
    public final String getCurrentPath()
    {
        if (currentCache != null)
        {
            return (currentCache.getFolderPath());
        }
        return("");
    }

    // Takes the item's URI despite the parameter name; empty with no map.
    public final String getItemFilePath(String fileName)
    {
        if (currentCache != null)
        {
            return(currentCache.getFilePath(fileName));
        }
        else
        {
            return("");
        }
    }

    public final String getItemUri(String fileUri)
    {
        if (currentCache != null)
        {
            return(currentCache.getUri(fileUri));
        }
        else
        {
            return("");
        }
    }

    // Preference file and key prefix for names marked as not found; a file named songs is stored
    // under the key notfound_songs.
    private static final String PREFERENCE_STORAGE_ID = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    // False for an empty name or a name never marked.
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean result = false;
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_STORAGE_ID, MODE_PRIVATE);
            if (preferences != null)
            {
                result = preferences.getBoolean(NOTFOUND_PREFIX + fileName, false);
            }
        }
        return(result);
    }

    // Sets the name's not-found flag, which makes loadAndMerge skip it from then on.
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_STORAGE_ID, MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously, so an isMarkedNotFound call right after sees the mark.
                    editor.apply();
                }
            }
        }
    }

    // Empty or null names are ignored; a null map removes the entry instead, since
    // ConcurrentHashMap does not accept null values.
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cachesByName == null)
            {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null)
            {
                if (cache != null)
                {
                    cachesByName.put(fileName, cache);
                }
                else
                {
                    cachesByName.remove(fileName);
                }
            }
        }
    }

    // Null for an empty name, an unknown name, or before the first registerCache call.
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cachesByName != null)
        {
            return(cachesByName.get(fileName));
        }
        return(null);
    }


    // Applies downloader results to the map in use when the job's tag equals currentFileName or
    // the map already holds the URI; completed downloads tagged with another file name are passed
    // on to AudioCacheUpdater.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentCache;
            // A job without a tag is never treated as belonging to the current cache, though the
            // contains checks below can still match it.
            String cacheFileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName == null || cacheFileName.equals(currentFileName) == false)
            {
                isCurrentCache = false;
            }
            else
            {
                isCurrentCache = true;
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.DOWNLOADING".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
                // The URI is tracked again here, so a download reported as running counts as
                // pending even if this instance did not start it.
                if (fileUri != null && fileUri.length() > 0 && (isCurrentCache == true || currentCache.contains(fileUri) == true))
                {
                    String localPath = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH");
                    currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    trackPending(fileUri);
                    broadcastDownloading(fileUri, localPath);
                }
            }

            // On completion the item is marked cached and DOWNLOADED, autoplay runs if requested,
            // and the job is released when it was pending or carried the current tag.
            if ("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.DOWNLOADED".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (isCurrentCache == true || currentCache.contains(fileUri) == true)
                    {
                        String localPath = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH");
                        // Cached is set before the status, so listeners reacting to DOWNLOADED see
                        // the item as cached.
                        currentCache.setCached(fileUri, true);
                        currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // Runs the caller's autoplay intent once the file is in place; a cancelled
                        // intent is ignored.
                        if (intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false) == true)
                        {
                            PendingIntent autoplayIntent = intent.<PendingIntent> getParcelableExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException exception)
                                {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingUrls, because after
                        // removal isPending would be false and the job would not be released.
                        boolean releaseJob = (isCurrentCache == true || isPending(fileUri) == true);

                        // Emptied to null so isPending stays cheap and the null check stays the
                        // empty test.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty() == true)
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fileUri, localPath);
                        // Reaching zero means no download is running, so the map is saved if it
                        // changed and the foreground notification is removed.
                        if (releaseJob == true)
                        {
                            activeJobCount--;
                            if (activeJobCount <= 0)
                            {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the tag differs from currentFileName, also after the block
                    // above already updated the map in use because it held the URI.
                    if (isCurrentCache == false)
                    {
                        String localPath = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH");
                        // Needs a cache file name, a URI and a path; otherwise the result is
                        // dropped.
                        if (cacheFileName != null && cacheFileName.isEmpty() == false && fileUri != null && fileUri.isEmpty() == false && localPath != null && localPath.isEmpty() == false)
                        {
                            Intent fileUpdateJob = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All original extras are copied, including AUTOPLAY and its
                                // intent, so the updater result can trigger playback.
                                fileUpdateJob.putExtras(intent.getExtras());
                            }
                            // KEY and PATH are the names under which AudioCacheUpdaterReceiver
                            // reads the URI and path back.
                            fileUpdateJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            fileUpdateJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.KEY", fileUri);
                            fileUpdateJob.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PATH", localPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, fileUpdateJob);
                        }
                    }
                }
            }


            // Progress updates change the foreground notification in place: the text is the file
            // name after the last slash or backslash, so a path ending in /music/song.mp3 shows
            // song.mp3, and a path without separators shows in full.
            if ("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.PROGRESS".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (isCurrentCache == true || currentCache.contains(fileUri) == true)
                    {
                        // Both default to 0 when missing.
                        long progress = intent.getLongExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TOTAL_BYTES", 0);
                        String localPath = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TO_PATH");
                        String fileName = "";
                        if (localPath != null)
                        {
                            fileName = localPath;
                            int lastSeparator = localPath.lastIndexOf('/');
                            if (lastSeparator < 0)
                            {
                                lastSeparator = localPath.lastIndexOf('\\');
                            }
                            if (lastSeparator >= 0)
                            {
                                fileName = localPath.substring(lastSeparator + 1);
                            }
                        }
                        // Posting under the foreground notification's id replaces its content
                        // instead of adding a notification.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) size, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download is marked CANCELLED and its job released under the same
            // condition as a finished one.
            if ("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.CANCELLED".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (isCurrentCache == true || currentCache.contains(fileUri) == true)
                    {
                        currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.CANCELLED);
                        // Jobs that were neither pending nor tagged with the current name are not
                        // counted down.
                        if (isCurrentCache == true || isPending(fileUri) == true)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty() == true)
                                {
                                    pendingUrls = null;
                                }
                            }
                            activeJobCount--;
                            if (activeJobCount <= 0)
                            {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A failed download is marked ERROR, reported with the downloader's message when there
            // is one, and released like the other outcomes.
            if ("com.melrolio.BeethovenClassicalMusicFree.FileDownloader.broadcast.ERROR".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (isCurrentCache == true || currentCache.contains(fileUri) == true)
                    {
                        currentCache.setStatus(fileUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE");
                        // An empty message counts as none.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(fileUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (isCurrentCache == true || isPending(fileUri) == true)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fileUri);
                                if (pendingUrls.isEmpty() == true)
                                {
                                    pendingUrls = null;
                                }
                            }

                            activeJobCount--;
                            if (activeJobCount <= 0)
                            {
                                activeJobCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Handles saver outcomes only for the name in savingFileName; each outcome clears it so the
    // next save of that name can start and then begins any load queued behind the save.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                // A stale result is ignored. For a match, lastSaveTime takes the time the save
                // started, falling back to now; with a start time of 5000 and a change at 5200,
                // 5200 > 5000 keeps the map unsaved.
                if (fileName == null || fileName.equals(savingFileName) == false)
                {
                    // not for this cache anymore
                }
                else
                {
                    // Recording when the save started makes hasUnsavedChanges false until the next
                    // status change.
                    lastSaveTime = intent.getLongExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TIMESTAMP", System.currentTimeMillis());
                    broadcastMapSaved(fileName);
                    savingFileName = "";
                    // The queued load waited for the save so the stored file is complete before it
                    // is read.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // load the queued cache file
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the map stays unsaved if it was.
            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                if (fileName == null || fileName.equals(savingFileName) == false)
                {
                    // not for this cache anymore
                }
                else
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // load the queued cache file
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // A failed save is reported with the generic error and lastSaveTime unchanged.
            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                if (fileName == null || fileName.equals(savingFileName) == false)
                {
                    // not for this cache anymore
                }
                else
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // load the queued cache file
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // Handles loader outcomes; results flagged MERGE_AND_DELETE come from loadAndMerge, others
    // from startLoader and only count when they name the load in flight or the current file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is marked so loadAndMerge does not ask again; return
                // skips the rest, and loadingFileName stays untouched because merge loads never
                // set it.
                if (mergeAndDelete == true)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // An ordinary load of a missing file is reported as an error and ends the load in
                // flight.
                if (fileName != null && fileName.equals(loadingFileName) == true)
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                boolean mergeWithCurrent = intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.MERGE_AND_DELETE", false);
                // For a merge, the map registered under the loaded name takes over as current
                // after the map in use is merged into it; the stored file is then deleted, the
                // name is marked not found and removed from the registry, leaving the merged items
                // under currentFileName.
                if (mergeWithCurrent == true)
                {
                    boolean success = false;
                    // The current file is never merged into itself.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName) == false)
                    {
                        // With no map registered under the loaded name, success stays false and
                        // nothing is broadcast.
                        AudioCacheMap cache = getCache(fileName);
                        if (cache != null)
                        {
                            if (cache != null)
                            {
                                cache.deletionListener = deletionListener;
                                cache.statusCallback = statusBroadcaster;
                                // The same merge direction as switchCache: merge is called on the
                                // loaded map with the map in use as argument.
                                if (cache != currentCache && currentCache != null)
                                {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // Registering under currentFileName keeps the merged map reachable
                                // by the current name; with no name selected this does nothing.
                                registerCache(currentFileName, currentCache);
                            }
                            // The stored cache file lives in the app's private files directory
                            // under its bare name.
                            File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                            String cacheFilePath = cacheFile.getAbsolutePath();
                            // The deletion result is not acted on; the not-found mark below is set
                            // either way.
                            if (cacheFile.exists() == true)
                            {
                                FileDeleteTask.DeleteResultCallback deleteCallback = new FileDeleteTask.DeleteResultCallback()
                                {
                                    @Override
                                    public final void onComplete(boolean success)
                                    {

                                    }
                                };
                                FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                                deleteTask.execute(cacheFilePath);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            // Dropping the loaded name from the registry means a later getCache
                            // for it finds nothing, which matches its file having been deleted.
                            if (fileName.length() > 0 && cachesByName != null)
                            {
                                cachesByName.remove(fileName);
                            }
                            success = true;
                        }
                    }
                    if (success == true)
                    {
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // save check writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        return;
                    }
                }
                else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName) == true)
                {
                    // An ordinary load of the current file: switchCache with merging on takes the
                    // map registered under the name and merges the map in use into it when they
                    // differ.
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFileName))
                    {
                        queuedFileName = "";
                    }
                    // Marks the loaded content as changed, so the next save check writes it out.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }

            // A cancelled load is reported only when it is the load in flight.
            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName) == true)
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
            {
                String fileName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.MERGE_AND_DELETE", false);
                // Merge loads fail silently; ordinary loads of the name in flight report a generic
                // error.
                if (mergeAndDelete == false && fileName != null && fileName.equals(loadingFileName) == true)
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Handles results of AudioCacheUpdater jobs started for downloads tagged with another cache
    // file, releasing the job when the URI is still pending.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved update means the other cache file now records the download, so it is
            // announced as downloaded.
            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.broadcast.SAVED".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.KEY");
                if (fileUri != null && fileUri.length() > 0)
                {
                    String localFilePath = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PATH");
                    // The autoplay extras were copied from the original download result when the
                    // update job was built.
                    if (intent.getBooleanExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false) == true)
                    {
                        PendingIntent autoplayIntent = intent.<PendingIntent>getParcelableExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception)
                            {
                            }
                        }
                    }
                    // Only a pending URI lowers the job count, so a URI already released by the
                    // downloader receiver is not counted twice.
                    if (isPending(fileUri) == true)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty() == true)
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fileUri, localFilePath);
                        // At zero the map in use is saved if changed and the foreground
                        // notification is removed.
                        activeJobCount--;
                        if (activeJobCount <= 0)
                        {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Announced even when not pending, so listeners still learn the file is in
                        // place.
                        broadcastDownloaded(fileUri, localFilePath);
                    }
                }
            }

            // A cancelled update releases the job without marking any item or broadcasting.
            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.broadcast.CANCELLED".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.KEY");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (isPending(fileUri) == true)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty() == true)
                            {
                                pendingUrls = null;
                            }
                        }
                        activeJobCount--;
                        if (activeJobCount <= 0)
                        {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A failed update releases the job without an error broadcast.
            if ("com.melrolio.BeethovenClassicalMusicFree.AudioCacheUpdater.broadcast.ERROR".equals(action) == true)
            {
                String fileUri = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.KEY");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (isPending(fileUri) == true)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fileUri);
                            if (pendingUrls.isEmpty() == true)
                            {
                                pendingUrls = null;
                            }
                        }
                        activeJobCount--;
                        if (activeJobCount <= 0)
                        {
                            activeJobCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
