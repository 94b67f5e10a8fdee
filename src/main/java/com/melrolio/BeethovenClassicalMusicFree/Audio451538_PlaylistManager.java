/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the Intent action, and reports each outcome through local broadcasts. Each step
 * records its PlaylistStatus twice: in a volatile field and in private shared preferences. The
 * static helpers such as isExpanding read the preferences copy from any Context, even when no
 * instance is running. A loaded or expanded playlist is kept in a static field, which EXPAND uses
 * as its source and SAVE writes out. Cancellation arrives through onStartCommand. That method sets
 * a flag and marks the active loader or builder cancelled, and the worker checks these after its
 * long steps.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melrolio.BeethovenClassicalMusicFree.Playlist.PlaylistBuilder;
import com.melrolio.BeethovenClassicalMusicFree.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread.
 */
public class Audio451538_PlaylistManager extends IntentService {
    /**
     * Static, so it survives between service instances. It is set by a successful load or expand
     * and by setCurrentPlaylist. It is null until one of those runs, and EXPAND then ends in
     * ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;
        // status of most-recent loading, expanding, or saving request
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // object used to load and save the playlist
    private volatile PlaylistLoader loader;
        // object used to expand (generate) a playlist
    private volatile PlaylistBuilder expander;
    /**
     * Set only by onStartCommand on a CANCEL intent and never reset. From then on, every load in
     * this instance reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX =
      "com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.";

    /**
     * Extra Intent parameters for actions {@link #ACTION_PLAYLIST_LOAD} or
     * {@link #ACTION_PLAYLIST_EXPAND}
     */
    private static final String EXTRA_PREFIX =
      "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.";

    // Name of the playlist file.
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // Maximum age of the saved playlist file; zero or less means no limit.
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS. createLoadIntent always puts 0
     * there, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 86400000 ms = 24 hours

    /**
     * Drops the trailing dot of ACTION_PREFIX to form the preferences file name that readStatus
     * and putStatus share.
     */
    static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Preference key under which setStatus stores the status name for readStatus to read back.
     */
    private static final String KEY_STATUS = "STATUS";

    // Available playlist data string array resources.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Whether to save Playlist after expanding it.
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() on the NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Id of the playlist.
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Intent action to load playlist data in a worker thread. Must also pass
     * EXTRA_FILENAME and may pass EXTRA_MAX_AGE_MILLISECS.
     */
    private final static String ACTION_PLAYLIST_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * Builds a new playlist from currentPlaylist and four string-array resource ids. With
     * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING set, it also saves the result.
     */
    private final static String ACTION_PLAYLIST_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_PLAYLIST_SAVE =
            ACTION_PREFIX + "action.SAVE";

    // Cancels loading or expanding.
    static final String ACTION_PLAYLIST_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent broadcast when a playlist has been fully loaded
     */
    private final static String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading returns no playlist without being cancelled. EXTRA_STATUS holds the status
     * loadPlaylist left, such as STALE or NOT_FOUND.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after a successful expand, carrying the new playlist's id.
     */
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Sent when a playlist has been saved.
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Sent when an operation fails.
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Helper factory method to create the intent that loads an existing playlist
     * without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
          new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio451538_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check, overriding the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the source for a later EXPAND or SAVE without running a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Reads the last status stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without the key the result stays UNKNOWN. Otherwise the enum name written by setStatus
        // is turned back into its constant.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf
              (prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public Audio451538_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio451538_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Ensure any executing loader (unless it is saving) or builder is aborted.
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The loader is cancelled by writing its state field directly, while the
                    // builder goes through cancel(). The load and expand branches then see either
                    // one through isCancelled().
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once with ERROR_LOADING, before any file is
                // opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves STALE, NOT_FOUND, ERROR_LOADING or FRESH as the status. It
                // returns a playlist only on the FRESH path.
                Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // if the activity asked us to terminate, just end
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation takes priority even when a playlist was read. That playlist is
                    // dropped, and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (resultPlaylist != null) {
                    if (resultPlaylist != null) {
                        Intent guiIntent = new Intent();
                        guiIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        guiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = resultPlaylist;
                        guiIntent.putExtra(EXTRA_FILENAME, filename);
                        guiIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(guiIntent);
                    }
                } else { // file missing, stale or unreadable
                    Intent guiIntent = new Intent();
                    guiIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    guiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status is whatever loadPlaylist left, for example STALE for a file older
                    // than the limit or NOT_FOUND when no file exists.
                    guiIntent.putExtra(EXTRA_STATUS, status.name());
                    guiIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(guiIntent);
                }
                return;
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                Playlist resultPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expand works from one source even if the
                // static field is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id names a string array resource, and the four arrays are passed
                    // together to addTracks.
                    int filesResId =
                      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name does not, and savePlaylist then
                    // ends in ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a CANCEL that arrived earlier skips the resource
                    // reads and the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res;
                        if ((res = getResources()) != null) {
                            // A new builder is made for every request, seeded with the source id
                            // and title. The fields copied below carry the folder, owner and three
                            // modes over to the result.
                            expander = new PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = sourcePlaylist.folder;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                expander.expandMode = sourcePlaylist.expandMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                resultPlaylist = expander.addTracks
                                        (fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // onStartCommand or onDestroy may cancel the builder while addTracks runs.
                    // That outcome takes priority over any playlist build() returned.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (resultPlaylist != null) {
                        // Order: EXPANDED is stored, AudioService is told, then currentPlaylist is
                        // replaced and the broadcast sent, all before any save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            Intent guiIntent = new Intent();
                            guiIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            guiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            guiIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(guiIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save sets SAVING and then SAVED or ERROR_SAVING, so the last
                            // stored status comes from the save, not EXPANDED.
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when currentPlaylist was null, so there is no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                String filename;
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds. A null playlist or a missing or empty
                // name ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues each intent for the worker from here, on the main thread. So CANCEL
        // takes effect while a load or expand is still running on the worker.
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the requested playlist from its persist file, unless the file is older than
     * maxAgeMillisecs (no age limit when maxAgeMillisecs is zero or less).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the age is measured from the
                // start of this request.
                long currentTimeMs = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                // nothing is read if the loader was cancelled or interrupted
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsedMs = currentTimeMs - loader.timestamp;
                    // Example: with the 86400000 ms default, a file stamped 90000000 ms earlier is
                    // STALE. A timestamp in the future, which gives a negative elapsed time, is
                    // STALE too. A limit of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (elapsedMs < 0 || elapsedMs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set and AudioService notified here, before onHandleIntent
                        // checks for cancellation.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /*
     * Writes a complete Playlist to its persist file on disk
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Cleared only after save() returns, so bad arguments and an IOException both end in
        // ERROR_SAVING and an error broadcast.
        boolean cannotSave = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving loader. While status is SAVING, onDestroy
            // leaves this loader running.
            if ((loader = new PlaylistLoader(playlist)) == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                cannotSave = false;
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (cannotSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the stored status, so this is true from the start of an expand until it finishes,
     * fails or is cancelled.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcasts the current error status together with the file name and playlist id,
     * when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so each caller sets the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // After a playlist has been saved, send a notice
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is stored before the next
     * step or broadcast runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // this private local function encapsulates accesses to "status" so that it is also
    // stored in the shared preferences
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts. The preferences copy serves readStatus and
        // the static is* checks.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    /**
     * Returns null until a load, expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Same stored status as isExpanding. SAVING also covers a save that follows an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
