/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it. The static
 * currentPlaylist carries state between intents, so EXPAND and SAVE act on whatever the last load,
 * expand or setCurrentPlaylist left there. Each step records a PlaylistStatus in memory and in
 * SharedPreferences, which lets the static readStatus helpers answer from any context. Results go
 * out as local broadcasts. Cancellation arrives through onStartCommand on the main thread and sets
 * volatile flags that the worker checks after loading or expanding.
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

public class Audio451548_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches these actions; CANCEL is acted on in onStartCommand instead, so it
     * can flag work that is already running on the worker thread.
     */
    private static final String ACTION_CANCEL = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.SAVE";

    /**
     * Resource ids of the four parallel string arrays used by EXPAND; each is read with a default
     * of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * These public extras also appear in outgoing broadcasts, so receivers use the same keys to
     * read filename, playlist id and status name.
     */
    public static final String EXTRA_FILENAME = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age in milliseconds for a loaded file; 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS";

    /**
     * Sent only through the LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; EXPAND reads it as the base playlist and SAVE
     * writes it out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the SharedPreferences file holding the persisted status under
     * PREFERENCES_STATUS_KEY.
     */
    private static final String PREFERENCES_KEY = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager";
    private static final String PREFERENCES_PREFIX = "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the last status set by this instance; onDestroy and the broadcasts read
     * it, while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio451548_PlaylistManager() {
        super("Audio451548_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, so the file loads whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio451548_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the
     * loader reports cancellation or failure, having set the matching status in every case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long ageMillisecs;
                // The time is taken before opening, so the age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!this.loader.isCancelled() && !loader.hasFailed()) {
                    ageMillisecs = now - loader.timestamp;
                    // Example: with a limit of 86400000 and a file stamped two days ago, the age
                    // is 172800000, which exceeds the limit, so the status becomes STALE and null
                    // is returned. A timestamp in the future gives a negative age and is also
                    // stale.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * These static checks read the persisted status, so callers do not need a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Yields UNKNOWN when the preferences file has no status entry yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(Audio451548_PlaylistManager.PREFERENCES_STATUS_KEY)) {
                String statusString = sp.getString(Audio451548_PlaylistManager.PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = (PlaylistStatus.valueOf(statusString));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPreferencesPrefix() {
        return PREFERENCES_PREFIX;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it falls straight to
     * ERROR_SAVING with an error broadcast, as an IOException during the save does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast below from following a
                // successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers all use this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running, so destroying the service does
        // not mark a save in progress as cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (86400 * 1000 ms); createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 86400 * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation flag wins over a successful load: the playlist is dropped
                    // and CANCELLED_LOADING is broadcast as an error.
                    if (!this.cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((this.expander == null) || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            handleActionLoadedPlaylist(filename, playlist);
                        } else {
                            handleActionLoadFailed(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist; if none is set, expansion fails with
                // ERROR_EXPANDING and an error broadcast carrying no ids.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename that is not the
                    // empty string.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the base playlist's id, title, folder, owner and
                            // modes, and adds one track per entry of the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(tracksTypesResId);
                                expander.folder = basePlaylist.folder;
                                expander.ownerClassName = basePlaylist.ownerClassName;
                                expander.expandMode = basePlaylist.expandMode;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence, even when a playlist was built.
                    if ((this.expander != null) &&
                            this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the broadcast and the optional save follow.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        handleActionExpandedPlaylist(filename, expandedPlaylist, saveAfterExpanding);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist when its inputs pass the check.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void handleActionLoadFailed(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart through the status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void handleActionLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes current before the broadcast, so a receiver calling
            // getCurrentPlaylist sees it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Makes the expanded playlist current, broadcasts it and saves it if requested.
     */
    private void handleActionExpandedPlaylist(String filename, Playlist playlist, boolean save) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the base playlist, so a later SAVE or EXPAND works on the expanded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
        if (save) {
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name reflects whatever setStatus recorded just before this call; filename and
        // playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, which lets CANCEL
        // reach a load or expansion already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and the later super call still queues the CANCEL
                // intent, which onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Updates the field and the persisted copy together, so in-process checks and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new status.
                editor.commit();
            }
        }
    }

}
