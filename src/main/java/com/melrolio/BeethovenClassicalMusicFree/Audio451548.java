/*
 * Runs a screen that lists a set of audio tracks and controls their playback through a bound
 * AudioService, keeping the activity's Playlist and the service's Playlist in step. The playlist
 * is either built directly from resource arrays or, when Playlist.isExpandable says so, handed to
 * Audio451548_PlaylistManager, which loads, expands or saves it in a service and answers with
 * local broadcasts that PlaylistManagerReceiver applies. onStart binds the player service and
 * registers three local receivers, and onStop saves the playlist, unbinds the service and
 * unregisters the receivers. Row context menus carry the action in the group id and the track
 * position in the item id. Ringtone, notification and alarm requests pass through a WRITE_SETTINGS
 * step and a storage permission step, tracked in pendingRequestCode and pendingRequestTrack,
 * before SetRingtoneService is started. Shuffle and repeat modes are stored in a named
 * SharedPreferences file and copied onto every playlist that arrives.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener, the row click listener and the row context menu
 * listener, so refreshList passes this same instance to PlaylistAdapter for all three roles.
 */
public class Audio451548
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	/**
	 * Id given to every playlist this activity builds, both the resource-built one in onCreate and
	 * the skeleton that expandPlaylist hands to the playlist manager.
	 */
	private static final String PLAYLIST_NAME = "Audio451548/playlist_2";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age of the
	 * saved playlist file when onCreate or onRestart asks the playlist manager to load it.
	 */
	private static final long CACHE_MAX_AGE = 86400000L;
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances and asked by isParentReachable whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so after onStop it
	 * can still refer to the service even though serviceBound is false.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection; wherever audioCacheService is null the code falls back
	 * to starting AudioCacheService with a DOWNLOAD or DELETE intent instead of calling it
	 * directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so its loop over the playlist stops checking items once the
	 * screen is no longer visible.
	 */
	private Audio451548.TrackCacheTask trackCacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState, restored
	 * in onCreate and applied by onPrepareDialog; showTrackInfo resets it to 0 for fresh info.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2: showTrackInfo fills them,
	 * onPrepareDialog shows each non-empty one in its own section, and onSaveInstanceState carries
	 * them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; a non-null value saved under
	 * "GettingTrackInfo" makes onCreate treat track info as pending.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running info fetch; cancelled when dialog 3 is cancelled and in onDestroy, and cleared
	 * by showTrackInfo when a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile guarantees that a value written on one thread is seen by the next read on another;
	 * isNewTrackInfo compares stream URLs against it before starting a metadata fetch.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist is handled by the playlist manager; it gates saving in onStop and the
	 * reload or re-expand in onRestart, and is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view shows progress; null until onCreateOptionsMenu runs,
	 * and also null when needRefreshAction is false and the item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * the refresh action once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; the dialog's OK and cancel listeners set it
	 * back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; it may be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private AudioCacheObserver activeLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate then fetches the app colour once, and share text falls back
	 * to a title derived with it.
	 */
	int appColor = -1;
	/**
	 * -1 in both pending fields means no ringtone, notification or alarm request is waiting on a
	 * permission or settings answer.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the toast
	 * already on screen instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Initial colours stay in place only until applyToolbarColors runs at the end of onCreate and
	 * sets both fields.
	 */
	private int highlightColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * serviceBinding marks a bindService call already made, so onStart and playTrackAt do not bind
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both which context menu rows are added and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the current
	 * time label.
	 */
	private boolean blinkState = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, the main
	 * thread, so Runnables posted through it can touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is reset to -1 once it has been played or skipped.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Connection for the player service; it is bound in onStart with the START action or in
	 * playTrackAt with the play intent, and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder, otherwise the cast throws ClassCastException;
			// serviceReference.get() yields the service instance itself.
			Audio451548.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio451548.this.serviceBound = true;
			// The playback UI is refreshed before the playlists are reconciled, so it reflects
			// whatever the service is playing at the moment of connection.
			Audio451548.this.refreshPlaybackUi();
			if (Audio451548.this.audioService != null && Audio451548.this.isPlayingThisPlaylist()
					&& Audio451548.this.audioService.getState() == AudioService.PlayerState.Paused) {
				Audio451548.this.startBlink();
			}

			// Reconciliation needs both sides: with no playlist yet, for example while the manager
			// is still loading, PlaylistManagerReceiver does this work later through
			// syncServicePlaylist.
			if (Audio451548.this.playlist != null && Audio451548.this.audioService != null) {
				Playlist servicePlaylist = Audio451548.this.audioService.getPlaylist();
				// A null or empty service playlist means the service has nothing to play, so this
				// activity's playlist is handed over; a different non-empty playlist is left alone
				// so other playback is not interrupted.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds this playlist: adopt its instance.
					if (Audio451548.this.playlist.isSameAs(servicePlaylist)) {
						Audio451548.this.playlist = servicePlaylist;
						// Every hand-over in this class resets startIndex to 0 and turns auto
						// start off in this same way.
						Audio451548.this.audioService.startIndex = 0;
						Audio451548.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio451548.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service takes the activity's playlist when it has none of its own.
					Audio451548.this.audioService.setPlaylist(Audio451548.this.playlist);
					Audio451548.this.audioService.startIndex = 0;
					Audio451548.this.audioService.setAutoStart(false);
				}

				// An explicit track index from the intent takes precedence over autoPlayPending;
				// both flags are cleared so the automatic start happens only once per launch.
				if (Audio451548.this.autoPlayTrackIndex >= 0) {
					Audio451548.this.playTrackAt(Audio451548.this.autoPlayTrackIndex);
					Audio451548.this.autoPlayTrackIndex = -1;
					Audio451548.this.autoPlayPending = false;
				} else if (Audio451548.this.autoPlayPending) {
					Audio451548.this.playTrackAt(0);
					Audio451548.this.autoPlayPending = false;
				}
			}

			// Indicators are updated last because getShuffleMode and getRepeatMode may fall back
			// to the playlist or the service that was just settled.
			Audio451548.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio451548.this.serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service; on connect it selects "audio_cache.dat" first and then
	 * loads and merges "Audio451548_cache.dat" into it, so the order of those two calls matters.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio451548.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio451548.this.cacheServiceBound = true;
			Audio451548.this.audioCacheService.selectCache("audio_cache.dat");
			Audio451548.this.audioCacheService.loadAndMerge("Audio451548_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio451548.this.cacheServiceBound = false;
			// activeLoader is dropped together with the cache service it belonged to.
			Audio451548.this.activeLoader = null;
		}
	};
	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// With blinkState false at first, the first tick hides the label and the second shows
			// it again, so two ticks make one full blink; stopBlink forces the label back to
			// visible.
			if (Audio451548.this.currentTimeView != null) {
				if (Audio451548.this.blinkState) {
					Audio451548.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio451548.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio451548.this.blinkState = !Audio451548.this.blinkState;
			}
		}
	});
	/**
	 * Progress poller for the seek bar: it reads the service position, updates the bar and label,
	 * and schedules itself again every 1000 ms.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio451548.this.audioService != null) {
				if (Audio451548.this.seekBar != null) {
					int position = Audio451548.this.audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, and the label then
					// shows "0:00".
					if (position != -1) {
						Audio451548.this.seekBar.setProgress(position);
						Audio451548.this.setCurrentTime(TimeFormat.format(position));
					} else {
						Audio451548.this.seekBar.setProgress(position);
						Audio451548.this.setCurrentTime("0:00");
					}

					// The next run is posted only while the service is playing, so a pause or stop
					// ends the chain; refreshPlaybackUi starts it again.
					if (Audio451548.this.audioService.isPlaying()) {
						Audio451548.this.seekBar.postDelayed(Audio451548.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for a track by wrapping it in the listening_to string. A non-empty title
	 * gets the non-empty artist, album and year in parentheses, comma separated, and shareable
	 * items get a space and their URL appended. A missing title falls back to the URL alone, and
	 * with neither an empty string is passed to the format.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasYear;
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}

				// Examples: title "Sonata", artist "A", no album, year "1801" gives "Sonata (A,
				// 1801)"; with only the year it gives "Sonata (1801)"; with album "Op 2" and year
				// "1801" but no artist it gives "Sonata (Op 2, 1801)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							StringBuilder builder = new StringBuilder();
							builder.append(details);
							builder.append(", ");
							builder.append(year);
							details = builder.toString();
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							StringBuilder builder = new StringBuilder();
							builder.append(details);
							builder.append(year);
							details = builder.toString();
						}
					} else {
						details = details + album;
						if (hasYear) {
							StringBuilder builder = new StringBuilder();
							builder.append(details);
							builder.append(", ");
							builder.append(year);
							details = builder.toString();
						}
					}

					title = details + ")";
				}

				if (item.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else {
				// Untitled item: the URL becomes the whole text, and when it is also empty the
				// text stays empty.
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Saves a track as a ringtone, notification or alarm sound once external storage write
	 * permission is held. requestCode 1, 2 or 3 maps to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The request and
	 * track are kept in the pending fields so the permission callback can finish the job.
	 */
	private void saveWithPermission(int requestCode, int track) {
		// The pending fields are set before anything else because the rationale dialog and
		// onRequestPermissionsResult finish the request from them, not from the arguments.
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = track;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the user is asked first, and only OK goes on to
			// request the permission; Cancel, other buttons and back-dismissal all clear the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Audio451548.this.pendingRequestCode = -1;
										Audio451548.this.pendingRequestTrack = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code, 1, 2 or 3, is reused as the
										// permission request code, so the matching case in
										// onRequestPermissionsResult picks the ringtone type.
										ActivityCompat.requestPermissions(Audio451548.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio451548.this.pendingRequestCode);
										return;
									default:
										Audio451548.this.pendingRequestCode = -1;
										Audio451548.this.pendingRequestTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio451548.this.pendingRequestCode = -1;
								Audio451548.this.pendingRequestTrack = -1;
							}
						}
				);
				return;
			}

			// No rationale needed: the permission is requested directly and the answer arrives in
			// onRequestPermissionsResult under the same request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Permission is already held, so the save runs at once; any request code other than 1 to 3
		// does nothing but still clears the pending fields below.
		switch (requestCode) {
			case 1:
				this.setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is not older than
	 * maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.LOAD", null, this, Audio451548_PlaylistManager.class);
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio451548_playlist.json");
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Finishes a track info fetch: it clears the task and pending item at once, then on the UI
	 * thread closes progress dialog 3 and opens dialog 2 with the item and any stream metadata.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack metadata) {
		this.metadataTask = null;
		this.pendingAudioItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(
					new Runnable() {
						@Override
						public final void run() {
							// The progress dialog is removed, not just dismissed, so
							// onPrepareDialog starts a fresh fetch the next time dialog 3 is
							// shown.
							Audio451548.this.removeDialog(3);
							String shoutcastInfo;
							// The shared empty() instance means no data, and it is handled
							// the same way as null.
							if (metadata != null && metadata != ResolvedTrack.empty()) {
								String newline = System.getProperty("line.separator");
								// A non-empty stream description goes under the title after a
								// blank line, for example "Radio" and "Live" give "Radio", an
								// empty line, then "Live".
								if (metadata.getDescription().length() > 0) {
									Audio451548.this.trackInfoTitle = item.title + newline + newline + metadata.getDescription();
								} else {
									Audio451548.this.trackInfoTitle = item.title;
								}

								// A non-zero status selects the online text; the listener counts
								// and bitrate follow, one per line, from the metadata fields.
								shoutcastInfo = Audio451548.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ newline + Audio451548.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
										+ newline + Audio451548.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
										+ newline + Audio451548.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
										+ newline + Audio451548.this.getString(R.string.metadata_bitrate, metadata.bitrate);
							} else {
								Audio451548.this.trackInfoTitle = item.title;
								shoutcastInfo = "";
							}

							Audio451548.this.trackInfoShoutcast = shoutcastInfo;
							// Artist, album and year are emptied so onPrepareDialog hides those
							// sections, rather than showing values from an earlier track.
							Audio451548.this.trackInfoArtist = "";
							Audio451548.this.trackInfoAlbum = "";
							Audio451548.this.trackInfoYear = "";
							Audio451548.this.trackInfoDescription = item.description;
							Audio451548.this.trackInfoScrollY = 0;
							// showingTrackInfo is set before showDialog so onPrepareDialog, which
							// checks it, fills the views.
							Audio451548.this.showingTrackInfo = true;
							Audio451548.this.showDialog(2);
							Audio451548.this.isNewTrackInfo(item.url);
						}
					}
			);
		}

	}

	/**
	 * Sequential mode shows the shuffle icon dimmed and shuffle mode shows it in the highlight
	 * colour; any other mode falls to the default branch, which also dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.dimColor;
					break;
				case SHUFFLE:
					color = this.highlightColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * icon, stores the mode name under "PLAYLIST_MODE" and shows the optional message. Turning
	 * shuffle on reshuffles the order right away.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is not shuffled again when sharesOrderWith reports it
				// shares order with the activity's playlist, which was already shuffled above;
				// otherwise it gets its own shuffle.
				boolean expandedFromOwn;
				if (this.playlist != null) {
					expandedFromOwn = servicePlaylist.sharesOrderWith(this.playlist);
				} else {
					expandedFromOwn = false;
				}

				if (!expandedFromOwn) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		// commit writes synchronously, so the mode is on disk before getShuffleMode next reads it
		// back through loadShuffleMode.
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Off shows the repeat icon dimmed, one track shows the repeat-one icon highlighted and all
	 * tracks shows the repeat icon highlighted; the final setColorFilter after the switch decides
	 * the colour in the first three cases.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.dimColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.highlightColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.highlightColor;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the activity's playlist, updates the icon, stores
	 * the mode name under "REPEAT_MODE" with a synchronous commit and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * The same click listener serves both OK and Cancel, so each caller tells them apart by the
	 * which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal by
	 * back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * on this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingThisPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		// The button views are looked up lazily and cached, because this can run from service
		// callbacks before onCreate has found them.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only when the cache service is connected, the file name is non-empty and the file at
	 * the cache service's path for it exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getItemFilePath(fileName)).exists();
	}

	/**
	 * Returns false for a null URL or for the URL stored in lastBadUrl, and in that case no
	 * metadata fetch is started.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	/**
	 * Used when the app cannot yet write system settings: after the user confirms, the system
	 * settings screen opens, and its return is caught by onActivityResult under request code 50,
	 * which resumes from the pending fields.
	 */
	private void requestWriteSettingsThenSave(int requestCode, int track) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestTrack = track;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio451548.this.pendingRequestCode = -1;
								Audio451548.this.pendingRequestTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI makes the settings screen open directly on this
								// app's write settings toggle.
								intent.setData(Uri.parse("package:com.melrolio.BeethovenClassicalMusicFree"));
								Audio451548.this.startActivityForResult(intent, 50);
								return;
							default:
								Audio451548.this.pendingRequestCode = -1;
								Audio451548.this.pendingRequestTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio451548.this.pendingRequestCode = -1;
						Audio451548.this.pendingRequestTrack = -1;
					}
				}
		);
	}

	// Aligns a freshly loaded playlist with the one the service is playing and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over when the service is missing or the new playlist is null. With a
		// service playlist present, the new playlist is first compared with it so playback is not
		// cut off.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service is already on the activity's current playlist, no index alignment
				// is needed; otherwise the service's playlist must match the new one, or the
				// service is left untouched.
				if (!servicePlaylist.sameAs(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it points at the item the service is
					// really playing; otherwise the playing item is searched in the new playlist,
					// first as the same item and then by URL, giving -1 when it is absent.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}

					// An invalid index, such as -1 from a failed search, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's player state, so rows show the state
				// of what is actually playing.
				newPlaylist.playerState = this.audioService.getState();
			}

			// When the service had no playlist at all, this hand-over is all that happens.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Colours the playback controls. A colour of -1 means none was given and the toolbar theme's
	 * text colour is used instead; without a toolbar theme the earlier highlightColor stays.
	 * dimColor is the theme's secondary colour for the highlight, or the highlight itself without
	 * a theme.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				this.highlightColor = color;
			}
		} else {
			this.highlightColor = color;
		}

		this.dimColor = this.highlightColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.highlightColor);
		}

		// Controls and the two time labels take the highlight colour, while the shuffle and repeat
		// indicators start dimmed until their own update methods set them.
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.highlightColor);
		}

		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.highlightColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.highlightColor);
		}

	}

	/**
	 * type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as getTypeName throws for any other value. The checks run in
	 * this order: storage mounted, playlist present, valid index, not a live stream, and a phone
	 * radio for ringtones. Each failure shows a long toast.
	 */
	private void setRingtoneFor(int track, int type) {
		// For example, a ringtone request on a tablet with no phone radio passes the storage,
		// playlist, index and live-stream checks, then stops at the radio check with the Wi-Fi
		// message.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(track)) {
					item = this.playlist.getItem(track);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist's asset folder and the ringtone type go to
					// SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
					// broadcasts registered in onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached in totalTimeView; text is silently dropped when the
	 * view does not exist.
	 */
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * Starts playback of one row: it moves the playlist's current index, hands the playlist to the
	 * service and sends the play action with the index. Nothing is sent when the adapter has no
	 * item at that position or the service is not connected.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter rather than the playlist, so recyclerView must
		// already exist, which onCreate ensures.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi replace the title with the
			// service's now-playing text.
			this.trackTitleView = null;
			// The play intent is also used to bind when not yet bound, and onServiceConnected then
			// refreshes the UI; an already bound service is refreshed at once.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display names and throws
	 * IllegalArgumentException for anything else, so callers must pass one of those three.
	 */
	private String getTypeName(int type) {
		int nameRes;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}

		return this.getString(nameRes);
	}

	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
	 * refreshPlaybackUi and the service receiver compare it with the no_track text.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. The skeleton with id, modes and owner class is published through
	 * setCurrentPlaylist before the service is started. The result is read back in
	 * PlaylistManagerReceiver on PLAYLIST_EXPANDED, and the refresh action shows progress until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio451548_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_NAME;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio451548_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451548_track_files);
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451548_track_titles);
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451548_track_descriptions);
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451548_track_types);
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio451548_playlist.json");
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Puts the current playlist into the list: the adapter is created on first use and reused
	 * after that, then the saved scroll position is restored and any automatic start is handled.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio451548));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if (this.playlist != null && this.audioService != null) {
			// An explicit auto-play index is honoured only when the service is stopped, or paused
			// on a different playlist; it is cleared either way so it is tried only once.
			if (this.autoPlayTrackIndex >= 0) {
				boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				// The condition reads isStopped() || (isPaused() && !sameAsService): a service
				// paused on this same playlist is left paused, while one paused on another
				// playlist is taken over.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
					this.playTrackAt(this.autoPlayTrackIndex);
				}

				this.autoPlayTrackIndex = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}

				boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
					this.playTrackAt(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * The named file "...AudioActivity" holds the shuffle and repeat modes, unlike the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored mode wins; the playlist's and then the service's mode are used only when
	 * preferences cannot be read, and OFF is used when neither exists.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Returns OFF when nothing is stored, and null only when no preferences object is returned;
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException for a
	 * stored name that matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row index stored under "listIndex" in the activity-private preferences, or to
	 * row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0. With a
	 * playlist present it also stores the player state name and the current track index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist isSameAs
	 * this one; most playback controls and the service receiver depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23, M) writing system settings needs no runtime grant, so the answer
	 * is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * getPhoneType returns PHONE_TYPE_NONE on devices without a phone radio, such as Wi-Fi-only
	 * tablets.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as having a radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares with Environment.MEDIA_MOUNTED ("mounted"); read-only or missing storage fails the
	 * check.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress. When the menu is not built yet,
	 * startProgressWhenReady is set instead so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.startProgressWhenReady = pending;
	}

	/**
	 * Collapses the progress view and drops any deferred request, so a menu built later does not
	 * start it again.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the seek bar, time labels, title and play/pause buttons from the service's state.
	 * The seek bar is looked up again each time because onStop clears it. Without a service on
	 * this playlist everything is reset to "no track" and blinking stops.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only if no title view is cached yet, no
					// text is stored, or the stored text is the no_track placeholder, so a title
					// already set by a broadcast is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					this.setCurrentTime(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the once-per-second progressUpdater chain while the service is
					// playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only changes made by the user's drag, where fromUser is true, seek the service,
				// so the bar's own progress updates do not seek.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio451548.this.audioService != null) {
							if (Audio451548.this.isPlayingThisPlaylist()) {
								Audio451548.this.audioService.seekTo(progress);
							}

							Audio451548.this.setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			// The bar is disabled because seeking would act on a playlist other than the one
			// shown.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlink();
			// The list is redrawn so rows drop any playing state.
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist through setCurrentPlaylist and asks the manager to write it
	 * to "Audio451548_playlist.json"; PLAYLIST_SAVED arrives later through
	 * PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.action.SAVE", null, this, Audio451548_PlaylistManager.class);
		intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio451548_playlist.json");
		Audio451548_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Called after a new playlist or service arrives, since either one can change what
	 * getShuffleMode and getRepeatMode return.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * The label is made visible again so a stop in the middle of a blink does not leave the time
	 * hidden; nothing happens if the label has never been found.
	 */
	private void stopBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as the adapter's no-position value, are ignored.
	 */
	@Override
	public final void onRowClick(int position) {
		if (position < 0) {
			return;
		}

		this.playTrackAt(position);
		eventKey();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each row menu entry carries the action in its group id (6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share) and the row position in its item id, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in setRingtoneFor.
			if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio451548_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write settings screen opened by requestWriteSettingsThenSave. If the
	 * grant was given and a request is pending, the save continues with the storage permission
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
					this.saveWithPermission(this.pendingRequestCode, this.pendingRequestTrack);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play sends the current index to the service, while prev and
	 * next either drive the service or, when another playlist is playing, only move this
	 * playlist's cursor. The shuffle and repeat indicators cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands the activity's playlist to the service even when the service was
					// on another playlist, taking playback over.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Without a playlist, index 0 is sent.
					intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					eventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else {
				// When the service is on this playlist, prev is sent to it; otherwise only this
				// playlist's current index moves back and the list is redrawn to show it.
				if (id == R.id.prev) {
					if (this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
						return;
					}

					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;
				}

				// Same as prev, but the playlist advances with AdvanceReason.MANUAL.
				if (id == R.id.next) {
					if (this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
						return;
					}

					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;
				}

				if (id == R.id.indicator_shuffle) {
					// Two states only: sequential becomes shuffle, and anything else becomes
					// sequential.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
						return;
					}

					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					return;
				}

				// Each click moves one step round the cycle OFF to ONE_TRACK to ALL_TRACKS to OFF,
				// with a toast naming the new mode.
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode mode = this.getRepeatMode();
					switch (mode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Decodes row menu entries: the group id picks the action and the item id is the row position.
	 * Unknown groups and items with id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Track info: the item is parked in pendingAudioItem and showing dialog 3 makes
		// onPrepareDialog start the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					this.pendingAudioItem = track;
					this.showDialog(3);
				}
			}

			return true;
		}

		switch (groupId) {
			// Each of 1, 2 and 3 needs the write settings grant first; without it the user is sent
			// to the settings screen and the request resumes in onActivityResult.
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.saveWithPermission(1, itemId);
					} else {
						this.requestWriteSettingsThenSave(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.saveWithPermission(2, itemId);
					} else {
						this.requestWriteSettingsThenSave(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.saveWithPermission(3, itemId);
					} else {
						this.requestWriteSettingsThenSave(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(itemId);
						if (track != null) {
							String text = this.describeTrack(track);
							// Falls back to a listening_to text built from the app title when
							// describeTrack gives an empty string.
							String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ArtUtils.getAppTitle(this, this.appColor)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download the track and start playing it once cached.
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
						// Each PendingIntent gets a fresh request code because PendingIntents that
						// differ only in extras are treated as the same one, and the track index
						// and title in the extras must not be overwritten by an earlier request.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = track.title;
						// The play request is prepared now and wrapped in a PendingIntent, so the
						// cache service can fire it once the download is done.
						Intent playIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_MANAGER_PREFIX", Audio451548_PlaylistManager.getPreferencesPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TITLE", title);
						}

						Intent loadIntent = Audio451548_PlaylistManager.createLoadIntent(this, "Audio451548_playlist.json");
						// The load intent for the playlist file goes along too, so the saved
						// playlist can be loaded when the play intent fires.
						playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Uses the connected cache service when there is one, and otherwise starts
						// AudioCacheService with a DOWNLOAD intent that carries the same autoplay
						// PendingIntent.
						if (service != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.requestDownload(track.url, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT", service);
								this.startService(downloadIntent);
							}

							eventKey();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with autoplay off; live streams and non-cacheable items are skipped.
			case 12:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
						if (this.audioCacheService == null) {
							Intent downloadIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
							downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.audioCacheService.download(track.url);
						}
					}
				}
				break;
			// Cancel needs a connected cache service; without one nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						this.audioCacheService.cancelDownload(track.url);
					}
				}
				break;
			// Both groups simply play the row.
			case 14:
			case 15:
				this.playTrackAt(itemId);
				eventKey();
				this.getActivityTitleForAnalytics();
				break;
			// Pause is sent only when the row is the current item of the playlist the service is
			// playing, so pausing a row that is not playing does nothing.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// For the playing row this seeks to the start and sets the cache priority to 0; for
			// any other row only the priority is set, and that needs the cache service. The list
			// redraws only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemPriority(this.playlist.getItemUri(itemId), 0);
						}

						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemPriority(this.playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, either through the connected cache service or by starting
			// it with a DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						if (this.audioCacheService == null) {
							Intent deleteIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
							this.startService(deleteIntent);
						} else {
							this.audioCacheService.deleteCache(track.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the auto-play index and starts
	 * getting a playlist, either from resource arrays or through the playlist manager, unless the
	 * manager is already loading or expanding one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio451548_activity_title);
		// The music controls are inflated from a ViewStub; if inflation returns null the stub is
		// hidden.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated layout, so R.id.music_controls
			// finds it later.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since later code calls into recyclerView without
		// a null check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appColor == -1) {
			this.appColor = ArtUtils.getAppColor(this);
		}

		boolean trackInfoPending;
		// Restores the track info dialog, the error URL, the status line and the refresh action
		// flags after recreation.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as pending info, which affects the load
			// age chosen below.
			if (this.pendingAudioItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no track was asked for; a value of 0 or more is played once the playlist
			// and service are both ready.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// Only one load or expand may run at a time, so a fresh request is made only when the
		// manager is idle.
		if (!Audio451548_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451548_track_types, R.array.Audio451548_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// With no track info showing or pending, the file may be up to one day old
				// (86,400,000 ms); otherwise 0 is passed as the maximum age.
				this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? CACHE_MAX_AGE : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_NAME;
				builder = builder.fromResources(this, R.array.Audio451548_track_files, R.array.Audio451548_track_titles, R.array.Audio451548_track_descriptions, R.array.Audio451548_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			// The manager is already busy: on a fresh start the expandable flag is recomputed, and
			// if it is expanding the refresh progress is shown until PLAYLIST_EXPANDED or an error
			// arrives.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451548_track_types, R.array.Audio451548_track_files);
			}

			if (Audio451548_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the toolbar theme's text colour.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
	 * fetched; cancelling dialog 3 stops the running task and removes the dialog so the next show
	 * starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio451548.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio451548.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								if (Audio451548.this.metadataTask != null) {
									Audio451548.this.metadataTask.cancel(true);
									Audio451548.this.metadataTask = null;
									Audio451548.this.pendingAudioItem = null;
									Audio451548.this.removeDialog(3);
								}

							}
						}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and starts a
	 * refresh progress that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running fetch is cancelled and the service reference dropped so neither outlives the
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingAudioItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Options that are handled return true directly; any other result also goes to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This item always shows the no current track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				eventKey();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					// Repeat items act only with a playlist; without one they fall through to the
					// superclass.
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String text = "";
				// With a prepared service, the share text is its now-playing title plus the
				// playing item's URL when it is shareable; otherwise the playlist's current item
				// is described, and if the text is still empty an app title line is shared.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}

					AudioItem current = this.audioService.getCurrentItem();
					if (current != null && current.isShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + current.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeTrack(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ArtUtils.getAppTitle(this, this.appColor)) : text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// Shuffle items leave handled false, so super.onOptionsItemSelected also runs after
			// the mode is set.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved each time the screen leaves the foreground, for
	 * restoreListPosition to use.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills dialog 2 with the stored info, hiding each section whose text is empty, and for dialog
	 * 3 starts the right info fetch for the pending item each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the track_has_no_title text.
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text of each section are shown or hidden together; the same
				// pattern repeats for album, year, stream info and description.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position saved with the instance state.
							scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, Audio451548.this.trackInfoScrollY);
										}
									}
							);
						}

						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == 3) {
			// Three fetch paths: live streams query stream metadata, assets are read from the APK,
			// and anything else has its URL resolved; each result goes through a listener bound to
			// this activity and the item.
			AudioItem item = this.pendingAudioItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// A new URL starts a MetadataTask; one that equals lastBadUrl is shown at once
					// without metadata.
					if (this.isNewTrackInfo(item.url)) {
						this.pendingAudioItem = item;
						MetadataTask.Listener listener = new Audio451548_MetadataListener(this, item);
						MetadataTask task = new MetadataTask(listener);
						this.metadataTask = task;
						task.execute(new String[]{item.url});
						return;
					}

					// A stream whose URL is already in lastBadUrl is shown without metadata.
					this.showTrackInfo(item, ResolvedTrack.empty());
					return;
				}

				this.pendingAudioItem = item;
				TrackInfoCallback listener = new Audio451548_TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.metadataTask = task;

					try {
						String url = item.url;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingAudioItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Audio451548_TrackInfoRunnable(this, item));
						}

						return;
					}
				}

				ResolveUrlTask task = new ResolveUrlTask(listener);
				this.metadataTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			// No pending item, as when the dialog is shown again after its item was cleared, posts
			// the error runnable.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Audio451548_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the sub-menu entries that match the current shuffle and repeat modes; repeat OFF and
	 * any unmatched mode check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty grantResults array, which Android uses when the request was interrupted, counts as
	 * a refusal; unknown request codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The pending fields are cleared below after any
				// outcome.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFor(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFor(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFor(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingRequestTrack = -1;
	}

	/**
	 * When the screen comes back, an expanded playlist is expanded again and a saved one is
	 * reloaded with the one-day age limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio451548_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(CACHE_MAX_AGE);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the pending item, the error URL, the status line and the
	 * refresh action flags, so onCreate can rebuild the dialogs and the toolbar progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored trackInfoScrollY is not updated.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player service unless already bound or binding, registers the three local
	 * receivers if missing, then refreshes the playback UI.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// START with player type 0 connects to the service without asking it to play anything.
			Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver listens only on LocalBroadcastManager, so it hears broadcasts sent inside
		// this app and is unregistered again in onStop.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio451548.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new Audio451548.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio451548.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: it saves an expandable playlist, cancels the cache task, stops blinking,
	 * unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes do not overlap.
		if (this.playlistExpandable && !Audio451548_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.trackCacheTask != null) {
			this.trackCacheTask.cancel(true);
			this.trackCacheTask = null;
		}

		this.stopBlink();
		// Unbinding is also done when only a bind was requested, since bindService was called in
		// that case too.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The title view and seek bar are dropped so the next refreshPlaybackUi looks them up
		// again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * A background colour of -1 leaves the controls' background alone; the foreground colour goes
	 * to applyToolbarColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
	 * playlist, takes the stored modes, is synced with the service and shown. A failed load
	 * triggers an expand, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before the playlist is replaced: it stays true only
				// when a service exists and its playlist is null or isSameAs the old one, so the
				// later audioService call cannot hit null.
				if (Audio451548.this.audioService == null
						|| Audio451548.this.audioService.getPlaylist() != null && !Audio451548.this.audioService.getPlaylist().isSameAs(Audio451548.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio451548.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio451548.this.getShuffleMode();
				Playlist loaded = Audio451548_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio451548.this.playlist = loaded;
					// The stored shuffle and repeat modes override whatever the loaded file
					// contains.
					Audio451548.this.playlist.repeatMode = repeatMode;
					Audio451548.this.playlist.shuffleMode = shuffleMode;
					Audio451548.this.syncServicePlaylist(Audio451548.this.playlist);
					Audio451548.this.refreshList();
					Audio451548.this.updateModeIndicators();
					// A loaded playlist is saved straight back through the manager.
					Audio451548.this.savePlaylist();
					if (updateService) {
						Audio451548.this.audioService.setPlaylist(Audio451548.this.playlist);
						Audio451548.this.audioService.startIndex = 0;
					}

					Audio451548.this.refreshPlaybackUi();
					// Blinking resumes when the service is paused on the reloaded playlist.
					if (Audio451548.this.audioService != null && Audio451548.this.isPlayingThisPlaylist()
							&& Audio451548.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Audio451548.this.startBlink();
					}
				}

				return;
			}

			// No usable saved file: expansion from the resource arrays follows, and its result
			// arrives as PLAYLIST_EXPANDED.
			if ("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio451548.this.expandPlaylist();
				return;
			}

			if ("com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio451548.this.audioService == null
						|| Audio451548.this.audioService.getPlaylist() != null && !Audio451548.this.audioService.getPlaylist().isSameAs(Audio451548.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio451548.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio451548.this.getShuffleMode();
				Playlist expanded = Audio451548_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio451548.this.playlist = expanded;
					Audio451548.this.playlist.repeatMode = repeatMode;
					Audio451548.this.playlist.shuffleMode = shuffleMode;
					Audio451548.this.syncServicePlaylist(Audio451548.this.playlist);
					Audio451548.this.refreshList();
					Audio451548.this.updateModeIndicators();
					if (updateService) {
						Audio451548.this.audioService.setPlaylist(Audio451548.this.playlist);
						Audio451548.this.audioService.startIndex = 0;
					}
				}

				// The refresh progress is hidden even when getCurrentPlaylist returned null.
				Audio451548.this.hideRefreshAction();
				return;
			}

			if (!"com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melrolio.BeethovenClassicalMusicFree.Audio451548.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus; only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Audio451548.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts into the controls and list; every broadcast is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio451548.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.STATE");
				intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and a zeroed position, Stopped resets
				// everything, Playing rebuilds the whole UI and Paused starts blinking; the list
				// redraws after any state.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (Audio451548.this.audioService != null) {
							Audio451548.this.setTrackTitle(Audio451548.this.audioService.getNowPlayingText());
						}

						Audio451548.this.updatePlayPauseButtons(true);
						Audio451548.this.stopBlink();
						if (Audio451548.this.seekBar != null) {
							Audio451548.this.seekBar.setProgress(0);
						}

						Audio451548.this.setCurrentTime("0:00");
						break;
					// The seek bar is looked up again here because onStop may have cleared it.
					case Stopped:
						if (Audio451548.this.seekBar == null) {
							Audio451548.this.seekBar = (SeekBar) Audio451548.this.findViewById(R.id.seekbar);
						}

						if (Audio451548.this.seekBar != null) {
							Audio451548.this.seekBar.setProgress(0);
						}

						Audio451548.this.setCurrentTime("0:00");
						Audio451548.this.updatePlayPauseButtons(false);
						Audio451548.this.stopBlink();
						// A real title is cleared to "" on stop, while the no_track placeholder is
						// kept.
						if (Audio451548.this.statusText != null && !Audio451548.this.statusText.equals(Audio451548.this.getString(R.string.no_track))) {
							Audio451548.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio451548.this.refreshPlaybackUi();
						Audio451548.this.updatePlayPauseButtons(true);
						Audio451548.this.stopBlink();
						break;
					case Paused:
						Audio451548.this.updatePlayPauseButtons(false);
						Audio451548.this.startBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio451548.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The position extra defaults to 0 when missing.
			if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio451548.this.seekBar != null) {
					int position = intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.SEEK_POSITION", 0);
					Audio451548.this.seekBar.setProgress(position);
					Audio451548.this.setCurrentTime(TimeFormat.format(position));
				}

				return;
			}

			// An empty text shows the no_track placeholder; a text that arrives while the service
			// is stopped and a real title is shown is blanked instead.
			if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (Audio451548.this.audioService != null && Audio451548.this.audioService.getState() == AudioService.PlayerState.Stopped
							&& Audio451548.this.statusText != null
							&& !Audio451548.this.statusText.equals(Audio451548.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio451548.this.getString(R.string.no_track);
				}

				Audio451548.this.setTrackTitle(text);
				return;
			}

			// Only ERROR has an effect: its message, if present, replaces the title line;
			// TRACK_CHANGED does nothing here.
			if (!"com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio451548.this.setTrackTitle(message);
				}
			}
		}
	}

	// Reconciles the cache service's item states with the playlist and the player.
	final class TrackCacheTask extends AsyncTask {
		/**
		 * The activity whose playlist and services the task reads; it must be set before execute,
		 * since doInBackground dereferences it at once.
		 */
		Audio451548 activity;

		/**
		 * Returns whether any cache item was changed. The loop over the playlist stops early once
		 * the task is cancelled, and onPostExecute redraws the list only when the result is true.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					boolean sameAsService = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row counts as current.
					AudioItem currentItem = sameAsService ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String url = track.url;
							boolean isCurrent = track.isSameAs(currentItem);
							if (this.activity.audioCacheService.isItemPresent(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								// A saved item stays saved only on Wi-Fi with its file present; a
								// downloaded item that is not saved becomes saved under the same
								// condition and is reset to NONE otherwise.
								if (cacheItem.saved) {
									if (!(wifiConnected && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (wifiConnected && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemSaved(url, true);
									} else {
										this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheItemStatus status = cacheItem.status;
								// Queued items start downloading when downloads are allowed,
								// except live streams and non-cacheable items.
								if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
									if (track.isCacheable() && !track.source.isLiveStream()) {
										this.activity.audioCacheService.download(track.url);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!sameAsService || !isCurrent)) {
									this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change when the service
							// is neither.
							if (sameAsService && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheItemStatus newStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newStatus = CacheItem.CacheItemStatus.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}

									service = this.activity.audioCacheService;
									newStatus = CacheItem.CacheItemStatus.PAUSED;
								}

								service.setItemState(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the saved and downloaded states are
					// reconciled, using the same Wi-Fi and file checks as above.
					int size = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !this.isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String url = track.url;
							if (this.activity.audioCacheService.isItemPresent(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
								if (cacheItem.saved) {
									if (wifiConnected && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									this.activity.audioCacheService.setItemSaved(url, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}

									if (wifiConnected && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemSaved(url, true);
									} else {
										this.activity.audioCacheService.setItemState(url, CacheItem.CacheItemStatus.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task or an unchanged cache leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
