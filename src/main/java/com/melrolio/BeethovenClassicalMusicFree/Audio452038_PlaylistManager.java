/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records its progress through
 * setStatus, which keeps the status in a field and also writes it to shared preferences, so the
 * static helpers such as isLoadingOrExpanding can read it without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and expand and save both read it, so
 * they need a prior load or a call to setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the current loader or builder while a job runs.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} to load, expand and save {@link Playlist}
 */
public class Audio452038_PlaylistManager extends IntentService {

    /**
     * Also prefixes the action names, while the extras use EXTRA_PREFIX, which lacks the
     * Audio452038 segment, so extra keys must be taken from these constants and not rebuilt from
     * the broadcast prefix.
     */
    private static final String BROADCAST_PREFIX = "com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.";
    /**
     * Shared-preferences file that holds the persisted status under KEY_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which an IntentService tears down
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Volatile because the worker replaces it for each job, while onStartCommand and onDestroy
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and never cleared here, so after a cancel every later job in
     * this instance sees it as true.
     */
    private volatile boolean cancelled;

    private static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private volatile Playlist.PlaylistBuilder expander;

    private static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";

    public Audio452038_PlaylistManager() {
        super("Audio452038_PlaylistManager");
    }

    /**
     * Passes 0L, which turns off the age check in loadPlaylist; the one-day default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio452038_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the {@link Playlist} copy stored in storage.
     *
     * @param maxAgeMilliseconds the maximum age of the stored file; 0L or less disables the check
     * @return the {@link Playlist} if it was loaded, otherwise null
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new loader for each call, stored in the field so a cancel that arrives during open
        // reaches this job.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so deltaTime is the file's age at the moment loading started.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long deltaTime = currentTime - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms in the past,
                    // deltaTime 90000000 is greater than maxAge, so the status becomes STALE and
                    // null is returned; a negative delta means the timestamp lies in the future.
                    if (maxAgeMilliseconds > 0L && (deltaTime < 0L || deltaTime > maxAgeMilliseconds)) {
                        // Data is either stale or dated from beyond the current date/time
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist, and AudioService is told about it
                        // before onHandleIntent broadcasts.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; reversing the order would
                // make NOT_FOUND unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored; the stored value always comes from saveStatus via
     * name(), so valueOf gets back a valid constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPrefix() {
        return BROADCAST_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // First, save
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field; because status is SAVING at this point, onDestroy
            // leaves this loader running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Second, broadcast
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change goes to both the field and the preferences, so in-process callers and the static
     * helpers agree.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must run setStatus before this to give receivers
     * the right failure reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * Context can ask about the job state.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is running, so shutting down does not cut a save
        // short; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // cancel loading
        }
        if (expander != null &&
            (expander.isRunning() || expander.isPending()))
            expander.cancel();    // cancel expanding
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name still moves
                // the status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms, one day, when the intent does not set a max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns, so a cancel wins even when a playlist was
                    // read; AudioService has already been told of it, but currentPlaylist is left
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null){
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status attached here is whatever loadPlaylist set: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        final Intent altIntent = new Intent();
                        altIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        altIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        altIntent.putExtra(EXTRA_STATUS, status.name());
                        altIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(altIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; without one the job ends with
                // ERROR_EXPANDING and an error carrying no id.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // Each of the four extras must name a string-array resource, because 0 is not
                    // a resource id that getStringArray can resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfter can be true;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and title, and the lines below copy
                            // folder, owner and modes, so the expanded playlist replaces the old
                            // one under the same id.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = oldPlaylist.folder;
                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                expander.expandMode = oldPlaylist.expandMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                // The four arrays are passed in parallel, in the order files,
                                // titles, descriptions, track types.
                                newPlaylist =
                                    expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may have been cancelled by onStartCommand or onDestroy while it
                    // was building, in which case the new playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the new playlist before currentPlaylist changes
                            // and before the broadcast goes out.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                // broadcast
                                final Intent expIntent = new Intent();
                                expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                expIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(expIntent);
                            }
                            // With saving, the status moves from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, each with its own broadcast.
                            if (saveAfter) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; if no playlist was loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
        return;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect during the
        // running job instead of waiting its turn in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel ongoing job
                cancelled = true;
                // Sets the state directly; loadPlaylist and onHandleIntent see it through
                // isCancelled.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Cancel intents are queued here too and reach onHandleIntent, where the cancel branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
