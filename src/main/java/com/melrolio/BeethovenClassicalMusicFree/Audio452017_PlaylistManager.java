/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The result is kept in the static currentPlaylist, which other classes read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in the status field and in private
 * shared preferences, so static helpers such as isLoading can check progress from any context.
 * Outcomes go out as local broadcasts carrying the file name, the playlist id or the failure
 * status. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * loader or builder through volatile fields while onHandleIntent is still working.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is responsible for managing the current playlist.
 * Basic management is loading a saved playlist and saving the
 * current playlist.
 */
public class Audio452017_PlaylistManager extends IntentService
{
    /**
     * Intent actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent through broadcastManager; receivers of ERROR and
     * PLAYLIST_NOT_LOADED read EXTRA_STATUS to learn which status ended the request.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the incoming request intents and the outgoing broadcasts;
     * EXTRA_FILENAME is used in both directions.
     */
    private static final String EXTRA_FILENAME = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file holding the last status under PREFS_STATUS, stored as the enum name so
     * readStatus can rebuild it with valueOf.
     */
    private static final String PREFS_NAME = "com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast in this class goes through it, so none can be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Static, so it is shared across instances and threads: set by a finished load or expand and
     * by setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy use them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel request; nothing in this class resets it, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelRequested;

    public Audio452017_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio452017_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, which loadPlaylist treats as no age limit, so a saved
     * playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio452017_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Opens the saved file and reads it only when its stored timestamp is recent enough, recording
     * why in the status and returning null otherwise. Example: with maxAgeMillis 86,400,000 and a
     * file saved 90,000,000 ms ago, the age is above the limit, so the status becomes STALE and
     * null is returned. A timestamp in the future gives a negative age, which is also stale unless
     * maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus setStatus = null;
        long age;
        long currentTime;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                currentTime = System.currentTimeMillis();
                loader.open(this, fileName);
                // A loader cancelled from another thread, or one that failed while opening, ends
                // here as ERROR_LOADING; onHandleIntent checks isCancelled afterwards to report
                // the cancel.
                if (! (loader.isCancelled() || loader.hasFailed()))
                {
                    age = currentTime - loader.timestamp;
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (IOException exc)
            {
                // A missing file is reported as NOT_FOUND without a stack trace; other IO errors
                // print one and become ERROR_LOADING.
                if (exc instanceof FileNotFoundException)
                {
                    setStatus = PlaylistStatus.NOT_FOUND;
                }
                else
                {
                    exc.printStackTrace();
                    setStatus = PlaylistStatus.ERROR_LOADING;
                }
                setStatus(setStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it answers from any context, whether or not this service is
     * running; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper packageContext)
    {
        String statusName = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = packageContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                statusName = prefs.getString(PREFS_STATUS, statusName);
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Appends a dot to PREFS_NAME; the result differs from the name passed to getSharedPreferences
     * in this class.
     */
    public static String getPrefsName()
    {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName through a PlaylistLoader, moving the status from SAVING to
     * SAVED and broadcasting PLAYLIST_SAVED. A null playlist, a null or empty name, or an
     * IOException instead ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean error = false;
        if (playlist == null)
        {
            error = true;
        }
        else if ((fileName == null) || ("".equals(fileName)))
        {
            error = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy sees this save and, because the
            // status is SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {

                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException exc)
                {
                    exc.printStackTrace();
                    error = true;
                }
            }
        }

        // The status is set before broadcastError because the broadcast copies the current status
        // name.
        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    /**
     * Updates the in-memory status and persists it, so readStatus callers in other components see
     * each step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(PREFS_STATUS, status);
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step or broadcast runs on this thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status along with whichever of the file name and playlist id are known;
     * null values are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so they reflect the last step written by any
     * instance; isLoading also counts EXPANDING, and isSavingOrExpanding counts SAVING or
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since onHandleIntent broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a running or pending load is marked
        // cancelled and a running or pending builder is cancelled, so work on the worker thread
        // can stop.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread, dispatching on the action; each branch
     * sets a starting status, does its work, then sets a final status and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the limit is one day; createLoadIntent sends 0, which
                // means no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist result = loadPlaylist(fileName, maxAge);
                    Intent broadcastIntent;
                    // A cancel from onStartCommand can arrive during loadPlaylist, so the flags
                    // are checked after it returns and override any loaded result.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (result == null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            if (result != null)
                            {
                                // send the broadcast after we have finished setting things up, so listeners have the complete playlist
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before sendBroadcast, so a receiver
                                // calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion rebuilds the current playlist from four string-array resources named
                // in the intent, keeping its id and title.
                setStatus(PlaylistStatus.EXPANDING);
                // intent should specify the resource ids of the string arrays
                // to use to expand this playlist
                Playlist fromPlaylist = currentPlaylist;
                Playlist playlist = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String fileName = null;
                // Without a current playlist there is nothing to expand, so the error broadcast
                // carries neither a name nor an id.
                if (fromPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test, since only an empty string is excluded; if the
                    // flag is true, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    if (!("".equals(fileName)))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (fromPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                builder = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.title);
                                if (builder != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesString = resources.getStringArray(trackTypesResId);
                                    // The folder, owner and modes are copied so the expanded
                                    // playlist keeps them.
                                    builder.folder = fromPlaylist.folder;
                                    builder.repeatMode = fromPlaylist.repeatMode;
                                    builder.shuffleMode = fromPlaylist.shuffleMode;
                                    builder.ownerClassName = fromPlaylist.ownerClassName;
                                    builder.expandMode = fromPlaylist.expandMode;
                                    // addTracks takes the arrays in this order: files, titles,
                                    // descriptions, then track types.
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypesString).build();
                                }
                            }
                        }
                    }
                }

                // The builder may be cancelled from onStartCommand or onDestroy during the build,
                // and a cancel takes priority over a built playlist.
                if ((builder != null) && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                }
                else
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion first; the save then sends its own SAVED or error broadcast.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                    }

                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // ACTION_CANCEL is handled in onStartCommand, so
                // nothing remains to do here
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // in case already loading
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which repeats these cancellations for anything
                // still running or pending.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }




}
