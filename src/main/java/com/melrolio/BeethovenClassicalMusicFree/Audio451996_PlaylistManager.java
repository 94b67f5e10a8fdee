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
 * This service provides the ability to load, save and expand playlists.
 */
public class Audio451996_PlaylistManager extends IntentService {

	/**
	 * An intent action specifying that the PlaylistManager service should load a playlist file.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

	/**
	 * An intent action specifying that the PlaylistManager service should expand the current playlist.
	 */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	/**
	 * An intent action specifying that the PlaylistManager service should save the current playlist to a file.
	 */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	/**
	 * An intent action specifying that the PlaylistManager service should cancel loading, saving, or expanding the playlist.
	 */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * A broadcast action specifying that the PlaylistManager service has loaded a playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * A broadcast action specifying that the PlaylistManager service was not able to load the playlist.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast action specifying that the PlaylistManager service has expanded a playlist.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A broadcast action specifying that the PlaylistManager service has saved a playlist.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * A broadcast action specifying that the PlaylistManager service encountered an error.
	 */
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * An extra specifying the filename of a playlist file.
	 */
	private static final String EXTRA_FILENAME = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME";

	/**
	 * An extra for ACTION_LOAD intents specifying the maximum age (in milliseconds) of playlist files that should be used.
	 * If a playlist file is older than the specified number of milliseconds, it will not be used and is reported as stale.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An extra for ACTION_EXPAND intents specifying the resource ID of an array of files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An extra for ACTION_EXPAND intents specifying the resource ID of an array of titles.
	 * Each title is associated with a file in the EXTRA_FILES_RES_ID array.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An extra for ACTION_EXPAND intents specifying the resource ID of an array of descriptions.
	 * Each description is associated with a file in the EXTRA_FILES_RES_ID array.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra for ACTION_EXPAND intents specifying the resource ID of an array of track types.
	 * Each track type is associated with a file in the EXTRA_FILES_RES_ID array.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An extra for ACTION_EXPAND intents that, when true, will cause the live playlist to be saved to a file
	 * after the playlist has been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An extra for all playlist ids.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An extra for broadcasts passing the status of the PlaylistManager.
	 */
	private static final String EXTRA_STATUS = "com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS";

	/**
	 * SharedPreferences key for maintaining load, saving, and expanding status of the PlaylistManager.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * The current playlist maintained by this service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written from the worker thread during a load or save and read from onDestroy and
	 * onStartCommand on the main thread, so it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by an ACTION_CANCEL intent in onStartCommand, which runs on the main thread and so
	 * can cancel while onHandleIntent is still busy on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Default constructor for the PlaylistManager class.
	 */
	public Audio451996_PlaylistManager() {
		// The name labels the worker thread; intents are handled one at a time in arrival order.
		super("Audio451996_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist file.
	 *
	 * @param context the context used to create the intent
	 * @param filename the filename of the playlist file to load
	 * @return  an intent used to define a service that loads playlist files
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio451996_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so intents built here
		// accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale or cancelled; the reason is left in
	 * status and the shared preferences.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading so a slow read does not make the file look
				// older than it was when the load began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, counts as stale unless
					// the age check is disabled by a maxAgeMillis of 0 or less. For example, with
					// maxAgeMillis 86400000, a file written 90000000 ms ago is stale.
					if (maxAgeMillis <= 0L || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets the current playlist and
						// sends its broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else
						setStatus(PlaylistStatus.STALE);
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * this service. A stored name that matches no PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS))
			ps = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ps;
	}

	public static String getPrefix() {
		return "com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null or empty playlist or filename skips writing and falls through to ERROR_SAVING.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus ps) {
		status = ps;
		// The status is kept in memory for this instance and also written to preferences for the
		// static readers.
		persistStatus(PREFS_KEY_STATUS, ps);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String prefsKey, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(prefsKey, value.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value; this runs on the worker thread for intent handling.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a playlist file is not left half written; loads
		// are marked canceling.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a 24-hour limit, while createLoadIntent always
				// supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// 24 hours by default
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes priority over a loaded playlist, so a playlist read just
				// before cancel is discarded and not made current.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null)	{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING,
					// set inside loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist livePlaylist = null;
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					// Each resource array supplies one entry per track, matched by index with the
					// files array; a missing extra yields 0, which is not a valid resource ID.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null && (res = getResources()) != null) {
						expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
						if (expander != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] tracktypes;
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							tracktypes = res.getStringArray(trackTypesResId);
							// The folder, owner and modes are copied from the current playlist so the
							// expanded playlist keeps them.
							expander.folder = pl.folder;
							expander.ownerClassName = pl.ownerClassName;
							expander.expandMode = pl.expandMode;
							expander.shuffleMode = pl.shuffleMode;
							expander.repeatMode = pl.repeatMode;
							livePlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (livePlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(livePlaylist);
						if (livePlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(livePlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, livePlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast, so listeners see EXPANDED and then
						// SAVING and SAVED, or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(livePlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, not in onHandleIntent, because the worker thread handles intents
		// in sequence and would reach a cancel intent only after the running job ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// Every intent, cancel included, is still passed to the queue; onHandleIntent does nothing
		// for a cancel intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
