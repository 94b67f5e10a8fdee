package com.melrolio.BeethovenClassicalMusicFree;

import android.Manifest.permission;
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.melrolio.BeethovenClassicalMusicFree.CacheItem.CacheItemStatus;
import com.melrolio.BeethovenClassicalMusicFree.Playlist.RepeatMode;
import com.melrolio.BeethovenClassicalMusicFree.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen activity that is its own click listener for the transport buttons and its own row-click
 * and row-context-menu listener for the PlaylistAdapter built in refreshList, which receives this
 * object for both roles.
 */
public class Audio451996 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Holds the last toolbar swatch colour other than -1 handed to onToolbarSwatchReady, which
     * paints it onto the music controls background.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; nearly every
     * method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheServiceConnection connects. When it is null, the cache actions in
     * onContextItemSelected fall back to sending explicit intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no background cache pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, read from its scroll view on save and
     * reapplied after the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the content of the track-info dialog (id 2); showTrackInfo fills them,
     * onPrepareDialog shows them, and the instance state bundle keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for the progress dialog (id 3). A non-null value is
     * saved as "GettingTrackInfo" and on restore marks a fetch as in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen here. isNewMetadata treats a url equal
     * to it as already failed, which makes onPrepareDialog skip the stream metadata fetch.
     */
    volatile String lastBadMetadata;
    /**
     * True when the resource arrays describe a list the playlist manager can expand; gates loading
     * in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the list and service are both ready; consumed by
     * onServiceConnected or refreshList, whichever runs with both present.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null while the menu is not built or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-indicator start that arrived before the menu existed, so
     * onCreateOptionsMenu can start it later; kept in the instance state bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button or cancel, and used
     * in onCreate to pick a zero maximum age when reloading the list.
     */
    boolean showingTrackInfo;
    /**
     * List shown on screen. After assignPlaylistOwner or onServiceConnected it may be the very
     * object the service plays, so changes to it reach the service too.
     */
    private Playlist playlist;
    private AudioCacheObserver metadataFetcher;
    /**
     * These view references are looked up lazily on first use; seekBar and trackTitleView are
     * cleared in onStop so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app colour has not been resolved yet; onCreate looks it up once and the share
     * fallbacks pass it to ArtUtils.getAppTitle.
     */
    int appColor = -1;
    /**
     * Pending sound-setting request: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * permissionTrackIndex it carries the request across the write-settings and storage permission
     * round trips.
     */
    private int permissionRequestType = -1;

    /**
     * Row index of the track a pending sound request applies to, or -1 when nothing is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of stacking another toast.
     */
    private Toast toast = null;

    @ColorInt
    private int activeColor = -536870913;

    @ColorInt
    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time and onStop still unbinds.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context-menu entries onCreateRowContextMenu adds and which selected
     * actions onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Visibility the current-time label takes on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so work posted here from
     * fetch callbacks runs where views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the "AutoPlayTrack" intent extra; -1 means none. Whichever
     * of onServiceConnected or refreshList runs with list and service present uses it and resets
     * it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService; connecting reconciles this screen's list with the one the
     * service holds and then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder whose reference yields the service; a
            // null result is tolerated by the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Run first so the seek bar, times and buttons reflect the newly reachable service
            // before any playback is started below.
            refreshPlaybackUi();

            // A service paused on this same list makes the current time blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // An empty or missing service list receives ours. A service list with the same tracks
            // replaces ours, so screen and service share one object and its current index; the
            // adapter is pointed at it too.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }

                    // An explicit auto-play row wins over the generic pending start; both flags
                    // are cleared so the start happens only once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        startPlaybackPending = false;
                    } else if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }

            // Icons are refreshed here because the mode getters can fall back on the playlist or
            // the service, which may only now be set.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; it selects the shared cache and merges this screen's saved
     * cache data into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own file is merged, so the
            // merge lands in the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio451996_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cached fetcher goes with the cache service, because it cannot be used once the
            // service is gone.
            metadataFetcher = null;
        }
    };
    /**
     * Tick action for the blink timer. Each run shows or hides the current-time label and flips
     * blinkVisible; with no label looked up it returns without flipping.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            } else {
                return;
            }
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Moves the seek bar and the current-time label to the service's position, then schedules
     * itself again 1000 ms later only while the service is playing, so a pause or stop ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String positionString = null;

                // A position of -1 means the service has none to report; the label then reads
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionString = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(position);
                    positionString = "0:00";
                }
                setCurrentTimeText(positionString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text used when sharing a row. Title "Ode", artist "A", year "1824" and no album
     * give "Ode (A, 1824)"; title alone gives "Ode". A shareable item gets a space and its url
     * appended. With no title the url stands alone. The result is always wrapped in the
     * listening_to string, with an empty argument when the item is null or has neither title nor
     * url.
     */
    private String formatTrackLabel(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets are added only when at least one of artist, album or year is non-empty,
                // and the parts are comma-separated in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the sound-setting chain. The request is recorded first, then storage write
     * permission is checked. If missing, the system request uses the type (1 to 3) as request code
     * and the answer arrives in onRequestPermissionsResult; if granted, the sound is set at once
     * and the pending request is cleared.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user confirms first; only the OK
            // button goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request type as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio451996.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            }
                            default: {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale drops the pending request just like the cancel
                    // button.
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // Maps the request types 1, 2 and 3 to the RingtoneManager types; any other value sets
            // nothing, yet the pending request is still cleared below.
            switch (type) {
                case 1: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if
     * younger than the given age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.action.LOAD",
                null, this, Audio451996_PlaylistManager.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio451996_playlist.json");
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called when a track-info fetch finishes. It clears the task and pending item first, so saved
     * state no longer marks a fetch in flight, then posts to the main thread to replace the
     * progress dialog (id 3) with the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    String shoutcastString = "";
                    removeDialog(3);

                    // The empty result is compared by reference, so only the shared empty
                    // instance, or null, counts as having no stream details.
                    if (result != null && result != ResolvedTrack.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a non-empty description the title becomes the item title, two line
                        // separators and the description; otherwise it is the bare title.
                        trackInfoTitle = result.getDescription().length() > 0
                                ? (item.title + lineSeparator + lineSeparator + result
                                .getDescription()) : item.title;
                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line, each through its own format string.
                        shoutcastString = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator
                                + getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle button's drawable and tint for a mode. SEQUENTIAL resets the drawable and
     * uses the inactive tint; SHUFFLE keeps the current drawable and uses the active tint; any
     * other value resets it with the inactive tint. The mode must not be null, since switching on
     * a null enum throws NullPointerException.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Our list is reshuffled when shuffle is turned on. The service's list is shuffled separately
     * only when it does not share our play order.
     */
    private void applyShuffleMode(ShuffleMode mode, String message) {
        // The local list is reshuffled each time shuffle is applied, not only when it changes.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When this screen has no list, the service list is always reshuffled on SHUFFLE.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Saved under "PLAYLIST_MODE" so getShuffleMode returns it on every later call; commit
        // writes synchronously before the toast is shown.
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint. OFF shows the plain repeat icon in the
     * inactive tint; ONE_TRACK shows the repeat-one icon in the active tint; ALL_TRACKS shows the
     * plain icon in the active tint. The theme colorPrimary filter set for ALL_TRACKS is replaced
     * by the final active SRC_IN filter. A null mode throws NullPointerException.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, refreshes the icon, saves it under
     * "REPEAT_MODE" for getRepeatMode, and shows the message if one is given; menu callers pass
     * null for no toast.
     */
    private void applyRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds an OK and cancel dialog in which both buttons share one click listener, which tells
     * them apart by the button constant it receives; back or an outside touch goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        onButtonClickListener)
                .setNegativeButton(android.R.string.cancel,
                        onButtonClickListener)
                .setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * screen's list; otherwise the play button shows. Both views are looked up lazily and skipped
     * if absent from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playNotPause = false;

        // When playNotPause ends up true, pause is made visible and play is hidden.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playNotPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playNotPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playNotPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and the name is non-empty, and the path the cache
     * service maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemFilePath(path)).exists();
    }

    /**
     * Null is never new; any other url is new unless it equals lastBadMetadata.
     */
    private boolean isNewMetadata(String url) {
        return url != null && !url.equals(lastBadMetadata);
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created on first use with an empty
     * text and then gets each message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound-setting chain on devices that need the write-settings grant. It
     * stores the pending request; the cancel button and back both clear it.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        // The confirm button opens the system write-settings page for this package. The
        // result arrives in onActivityResult with code 50.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app on the system write-settings page.
                        intent.setData(Uri.parse("package:com.melrolio.BeethovenClassicalMusicFree"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Takes over the current index and player state of the service's playlist when it holds the same tracks.
    private void assignPlaylistOwner(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // checkState is called right before sameAs, which suggests sameAs depends on
                // it. Keep the two calls together and in this order.
                Playlist.checkState();
                // If the service list already equals the current list by sameAs, index matching is
                // skipped and only the player state and ownership are handed over.
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service list with different tracks is left in place: the method returns
                    // without giving newPlaylist to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is searched in the new list, by
                    // item and then by url. Example: current item at row 4 of the new list gives
                    // index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over whether the service is playing, paused or stopped, so
                // later UI checks on the list agree with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no list at all, in which case newPlaylist is
            // handed over with no index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Recolours the controls. -1 asks for the toolbar theme's text colour; with no toolbar theme
     * activeColor keeps its previous value. Any other value becomes activeColor directly. Shuffle
     * and repeat get the inactive tint here until their update methods recolour them.
     */
    private void applyToolbarTheme(@ColorInt int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                int highlightColor = ThemeUtils.getTextColor(themedContext);
                color = highlightColor;
                activeColor = highlightColor;
            }
        } else {
            activeColor = color;
        }


        // Inactive starts equal to active and becomes the theme's secondary shade of it only when
        // a toolbar theme is set.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid row, not a live
     * stream, and telephony present for ringtones. If all pass, SetRingtoneService gets the item,
     * list folder and type, and reports back through RINGTONE_SET or ERROR broadcasts.
     * ringtoneType must be a RingtoneManager type, since getSetTypeLabel throws on others.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still set on devices without phone service.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent srIntent = new Intent(this, SetRingtoneService.class);
                    srIntent.putExtra(
                            "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_ITEM", track);
                    srIntent.putExtra(
                            "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    srIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(srIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the total-time view up lazily and skips silently if the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row: the local list moves to the row, the service receives this list with auto-start
     * off, and a play intent carries the row as TRACK_INDEX. The item comes from the adapter, so
     * recyclerView must already be set. Without a service only the local index moves.
     */
    private void playTrack(int position) {
        AudioItem track = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next refreshPlaybackUi treat the title
                // as unset and replace it with the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    // serviceBindRequested keeps onStart from binding a second time.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Looks the current-time view up lazily; resetTitleBlink and the blink tick also depend on
     * this field being filled.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types, not the 1 to 3 request types. Any other value throws.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * statusText is stored before the view lookup so the text survives into onSaveInstanceState
     * even without a title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty list with the same id,
     * modes and owner is registered as the manager's current list first, then the EXPAND intent
     * carries the array ids, file name and a save flag. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the refresh indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio451996_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the fixed list built in onCreate.
        builder.id = "Audio451996/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio451996_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio451996_track_files);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451996_track_titles);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451996_track_descriptions);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451996_track_types);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                "Audio451996_playlist.json");
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Attaches the current list to the recycler view, creating the adapter on first use, and
     * restores the scroll position. Pending auto-play or pending start is handled only when the
     * service is present; otherwise the flags stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio451996);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Example: the service is paused on another list, so listsMatch is false and the
                // auto-play row starts.
                boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());

                // A pending start plays only when the player is stopped, or paused on a different
                // list. A paused player on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returns without clearing anything, since nothing is pending.
                if (!startPlaybackPending) {
                    return;
                }
                boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrack(0);
                }
            }
            // Cleared even when the player state kept playback from starting, so a pending start
            // is attempted once only.
            startPlaybackPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * separate per-activity file from getPreferences instead.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins and defaults to OFF when the key is absent, so the playlist,
     * service and OFF fallbacks are reached only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode =
                loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, defaulting to SEQUENTIAL, then the list, the
     * service, and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            String modeString =
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListState, or to row 0 when nothing
     * is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is, plus the list's player state name
     * and current index. The list's playerState must be non-null, because name() is called on it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares lists only: a service that is stopped or paused on the same list still returns
     * true.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    /**
     * Below API level 23 (M) there is no write-settings grant to ask for, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress; if the menu is not built yet, the start is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and drops any remembered start in every case.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up fresh each call.
     * With no service, or the service on another list, everything resets to an idle "0:00" and
     * no_track state. Otherwise the bar is enabled and sized to the duration, times and title are
     * filled, the progress loop starts if playing, and a seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // The rows are redrawn so the list matches the idle controls; recyclerView must be
                // non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            int position = 0;

            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when no view is cached, no text is set or it still
                // reads no_track, so a text set by a broadcast, such as an error message, stays.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService
                            .getNowPlayingText());
                }

                String timeText;

                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                duration = audioService.getDuration();
                // A duration of -1 means none is known; the total then reads "0:00". Example:
                // 185000 ms would be formatted by TimeFormat.
                if (duration != -1) {
                    timeText = TimeFormat.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    // Starts the once-a-second progress loop; it stops on its own when the service
                    // is no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the time
                    // label follows the drag in every case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat
                                .format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

        }
    }

    /**
     * Publishes the current list to the manager first, because the SAVE intent carries only the
     * file name; the PLAYLIST_SAVED answer triggers nothing in this screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.action.SAVE",
                null, this, Audio451996_PlaylistManager.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                "Audio451996_playlist.json");

        Audio451996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible. It does nothing, not even stopping the timer,
     * while currentTimeView has not been looked up.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Audio451996.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group is the action and whose item id is the row position, which
     * onContextItemSelected reads back as the track index: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Nothing is added for an invalid row, and the info entry needs a non-null
     * item.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu,
                                               int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneFromTrack.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451996_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" key, whether a parent screen can be
        // reached.
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings page. The result code is not used; the grant is
     * checked again, and if held with a pending request the chain moves on to the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        requestStoragePermissionThenSet(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport, shuffle and repeat buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View target) {
        if (target == null) {
            return;
        }

        int targetId = target.getId();

        if (targetId == R.id.play) {
            // Play hands this list to the service and sends a play intent for the list's current
            // index as the list reports it, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }

                intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", position);
                intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio451996.getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (targetId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (targetId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (targetId == R.id.prev) {
            // While the service plays this list it moves to the previous track itself; otherwise
            // only the local index moves and the rows redraw, with nothing played.
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (targetId == R.id.next) {
            // Same split as previous: the service advances when it plays this list, else only the
            // local list moves, as a manual advance.
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (targetId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and turns shuffle off.
            ShuffleMode shuffle = this.getShuffleMode();
            if (shuffle == ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }  else if (targetId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            RepeatMode repeat = this.getRepeatMode();
            switch (repeat) {
                case OFF: {
                    applyRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    applyRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    applyRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Runs row actions chosen by group; the item id is the row index set when the menu was built.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14 and
     * 15 play, 16 pauses, 17 stops, 18 rewinds or resets priority, 19 deletes the cached copy. Any
     * listed group returns true even if nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An id of -1 carries no row, so the item goes to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // The write-settings grant is checked before storage permission, so both are
                    // in hand before the sound is set; onActivityResult resumes the chain after
                    // the settings page.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, id);
                    } else {
                        requestWriteSettingsThenSet(1, id);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, id);
                    } else {
                        requestWriteSettingsThenSet(2, id);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, id);
                    } else {
                        requestWriteSettingsThenSet(3, id);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            // The share text is built by formatTrackLabel and sent as plain text
                            // through the system share chooser.
                            String nowPlaying = formatTrackLabel(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ArtUtils.getAppTitle(this, appColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Downloads only cacheable tracks that are not live streams; other rows
                        // are ignored.
                        if (track.isCacheable() && !track.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, because PendingIntents
                            // that differ only in extras would otherwise match and share one set
                            // of extras.
                            int requestCode = IdGenerator.next();
                            String title = track.title;
                            Intent playIntent = new Intent(
                                    "com.melrolio.BeethovenClassicalMusicFree.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", id);
                            playIntent.putExtra(
                                    "com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio451996_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.melrolio.BeethovenClassicalMusicFree.extra.TITLE", title);
                            }
                            String fileName = "Audio451996_playlist.json";
                            // A second PendingIntent, loading this playlist file through the
                            // manager, travels inside the play intent as an extra.
                            Intent loadIntent = Audio451996_PlaylistManager.createLoadIntent(this, fileName);

                            int flags = 0;
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags);
                            playIntent.putExtra(
                                    "com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_LOAD_INTENT",
                                    pendingIntent);

                            flags = 0;
                            pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download is requested
                                    // directly with the pending play intent; otherwise an explicit
                                    // DOWNLOAD intent asks for auto-play with the same intent.
                                    audioCacheService.requestDownload(track.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI",
                                            track.url);
                                    intent.putExtra(
                                            "com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                Audio451996.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (track.isCacheable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url);
                            } else {
                                // Plain download without auto-play, again falling back to an
                                // intent when the cache service is not bound.
                                Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
                                intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(id);
                Audio451996.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause applies only when this list is the service's list and the row is its
                    // current track; any other row does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    // Same guard as pause: only the service's current track of this list can be
                    // stopped from its row.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateList = false;

                    // For the playing row the service seeks to 0 and the cache priority is reset;
                    // for other rows only the priority is reset, which needs the cache service.
                    // The rows redraw only when something was done.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(
                                    playlist.getItemUri(id), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(
                                playlist.getItemUri(id), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly, or through a DELETE intent when
                            // the cache service is not bound.
                            audioCacheService.deleteCache(track.url);
                        } else {
                            Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the screen in order: music controls inflated from a stub, button listeners, recycler
     * view, app colour, restored instance state, the auto-play row from the intent, then the
     * playlist is loaded, awaited or built directly. The volume stream, ad, rotation and control
     * tint follow.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451996_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout. The lookups for play,
            // pause and the others below rely on that.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; a missing view would throw on this call.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app colour as not yet resolved. It is looked up once and reused by the share
        // fallbacks.
        if (appColor == -1) {
            appColor = ArtUtils.getAppColor(this);
        }

        boolean trackInfoTaskActive = false;
        if (state != null) {
            // Keys must match those written in onSaveInstanceState; absent booleans read as false
            // and absent strings as null.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadMetadata = state.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            trackInfoTaskActive = (pendingTrackItem != null);
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // A new load starts only when the manager is idle; if it is already loading or expanding,
        // this screen waits for its broadcast.
        if (!Audio451996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio451996_track_types, R.array.Audio451996_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 when the track-info dialog is shown or being fetched, otherwise 86400000
                // ms, which is 24 hours.
                final long expirationAge = ((showingTrackInfo || trackInfoTaskActive))
                        ? 0 : 86400000L;
                loadPlaylist(expirationAge);
            } else {
                // Fixed playlists are built straight from the resource arrays, and the id
                // string must match the one used in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio451996/playlist_3";
                builder = builder.fromResources(this,
                        R.array.Audio451996_track_files,
                        R.array.Audio451996_track_titles,
                        R.array.Audio451996_track_descriptions,
                        R.array.Audio451996_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandability is computed here; after recreation it was already
            // restored from the bundle.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio451996_track_types, R.array.Audio451996_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress if an expansion is already running when the screen is created.
            if (Audio451996_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the toolbar theme's text colour until
        // onToolbarSwatchReady supplies another.
        applyToolbarTheme(-1);
    }

    /**
     * Builds managed dialogs. Id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog; OK or cancel clears showingTrackInfo. Id 3 is the
     * indeterminate progress shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialogInterface, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling only acts while a task runs: the task is cancelled, the pending
                    // item dropped, and the dialog removed so it is built afresh next time.
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Pins the share action to the toolbar with its icon when sharing is enabled, else removes it.
     * The refresh item is kept only when needRefreshAction is set, and a remembered indicator
     * start is carried out once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean separators = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }
        return super.onCreateOptionsMenu(inflater, menu, separators);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding and receiver removal are
     * already done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu items; anything not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the rebuild so restoreListScroll can return to
                // it.
                saveListState();
                expandPlaylist();
                Audio451996.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a list; with none they fall through to the base class.
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With a prepared service, the text is listening_to with the now-playing text,
                // skipped when empty or no_track, plus the current url when shareable. Without
                // one, the list's current item goes through formatTrackLabel. If both yield
                // nothing, the app title is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatTrackLabel(playlist
                                .getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ArtUtils.getAppTitle(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                // Shuffle items return false here, so super.onOptionsItemSelected also receives
                // them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written on every pause, so restoreListScroll sees the latest
        // value.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 each section (artist, album, year,
     * listener statistics, description) shows its heading, line and text only when the text is
     * non-empty. For id 3 it starts the fetch that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string.
                        if (titleString == null || titleString.length() == 0) {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleString);
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out and the scroll range is known.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                AudioItem track = pendingTrackItem;

                // Live streams get a metadata fetch unless their url already failed, in which case
                // the info dialog opens with the empty result.
                if (track.source.isLiveStream()) {
                    if (isNewMetadata(track.url)) {
                        pendingTrackItem = track;

                        TrackDownloadListener listener = new TrackDownloadListener(
                                this, track);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.url});
                    } else {
                        showTrackInfo(track, ResolvedTrack.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    TrackInfoCallback callback = new TrackInfoResultCallback(
                            this, track);

                    // Bundled assets are read through an opened file descriptor; remote or file
                    // tracks have their url resolved by ResolveUrlTask instead.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetFile = track.url;
                            // Assets are opened as folder + "/" + url when a folder is set, for
                            // example "music/a.mp3". Otherwise the url is used
                            // alone.
                            String assetPath = assetFile;
                            if (assetFolder != null
                                    && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened the fetch is abandoned, its state
                            // cleared, and TrackInfoRunnable is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        ResolveUrlTask task = new ResolveUrlTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.url});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the error runnable is posted
                // instead.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeat = this.getRepeatMode();

                switch (repeat) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                    }
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result sets the sound for the stored track index; a denial sets nothing.
        switch (requestCode) {
            // Request codes 1 to 3 are the types from requestStoragePermissionThenSet.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted, denied or unrelated.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only for expandable lists: the ad refreshes, and the manager's saved status decides the
     * reload. EXPANDED rebuilds the list, SAVED loads the file with a 24-hour maximum age, and any
     * other status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio451996_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and title state that onCreate restores. The pending track is written only
     * when present, so a restore without it reads null and no fetch counts as active.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadMetadata);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the service once, registers the three local receivers if
     * not already registered, and updates the controls. onStop undoes the binding and
     * registrations, so each start sets them up again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind already requested by playTrack is not repeated while
        // its connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.melrolio.BeethovenClassicalMusicFree.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Runs before any service connection arrives, so the controls first show the idle state
        // when audioService is null.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, stops the blink, unbinds, unregisters all receivers, forgets cached views and
     * stops the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio451996_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        resetTitleBlink();
        // serviceBindRequested covers a bind still waiting for its connection, so unbindService
        // matches every bindService call.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour then drives
     * applyToolbarTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int swatchColor,
                                        @ColorInt int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Content layout that the base class's setup uses for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart and takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the screen's list with
     * the current modes, is offered to the service, redraws and updates icons; a list that could
     * not be loaded triggers an expansion; an expansion error stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // && binds tighter than ||, so matches ends false when the service is missing, or
                // holds a list that differs from the old screen list; a service without a list
                // still matches.
                boolean matches = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matches = false;
                }
                RepeatMode repeat = Audio451996.this.getRepeatMode();
                ShuffleMode shuffle = Audio451996.this.getShuffleMode();
                // This local shadows the field, which is why the field is reached through
                // Audio451996.this.
                final Playlist playlist = Audio451996_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio451996.this.playlist = playlist;
                    Audio451996.this.playlist.repeatMode = repeat;
                    Audio451996.this.playlist.shuffleMode = shuffle;
                    Audio451996.this.assignPlaylistOwner(Audio451996.this.playlist);
                    Audio451996.this.refreshList();
                    Audio451996.this.updateShuffleIcon(
                            Audio451996.this.getShuffleMode());
                    Audio451996.this.updateRepeatIcon(
                            Audio451996.this.getRepeatMode());
                    // The loaded list is written back through the manager straight after it is
                    // adopted.
                    Audio451996.this.savePlaylist();
                    if (matches) {
                        // matches is true only with a non-null service, so this dereference relies
                        // on the check above.
                        audioService.setPlaylist(Audio451996.this.playlist);
                        audioService.startIndex = 0;
                    }

                    Audio451996.this.refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio451996.this.expandPlaylist();
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean matches = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matches = false;
                }
                RepeatMode repeat = Audio451996.this.getRepeatMode();
                ShuffleMode shuffle = Audio451996.this.getShuffleMode();
                final Playlist playlist = Audio451996_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio451996.this.playlist = playlist;
                    Audio451996.this.playlist.repeatMode = repeat;
                    Audio451996.this.playlist.shuffleMode = shuffle;
                    Audio451996.this.assignPlaylistOwner(Audio451996.this.playlist);
                    Audio451996.this.refreshList();
                    Audio451996.this.updateShuffleIcon(
                            Audio451996.this.getShuffleMode());
                    Audio451996.this.updateRepeatIcon(
                            Audio451996.this.getRepeatMode());
                    if (matches) {
                        audioService.setPlaylist(Audio451996.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                Audio451996.this.stopRefreshIndicator();
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio451996.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio451996.this.stopRefreshIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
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
     * Mirrors service broadcasts onto the controls, but ignores every broadcast while the service
     * is not on this screen's list. STATE_CHANGED drives buttons, blink and title;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            AudioService.PlayerState state = null;
            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateString = intent
                        .getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.STATE");
                intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw, since valueOf rejects
                // both null and unknown names.
                state = AudioService.PlayerState
                        .valueOf(stateString);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }
                        // Passing true shows pause, since the list check at the top already holds.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A real title is cleared on stop, while the no_track placeholder is left
                        // showing.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio451996.this.refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows redraw after every state change; recyclerView must be set.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.melrolio.BeethovenClassicalMusicFree.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat
                            .format(position));
                }
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped a new text blanks a
                // real title, so a stopped player shows no track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService
                        .getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each list item's cache record with the files on disk and the
     * current playback, returning whether any record changed. activity must be assigned before
     * execute, since doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio451996 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Network state is read once per pass, so every item in this run is judged against
                // the same wifi and download answer.
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean allowMobile = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, the empty item makes sameTrack false
                    // for every row.
                    boolean isPlayingPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    itemsChanged = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String key = track.url;
                            boolean sameTrack = track.isSameAs(currentTrack);

                            if (activity.audioCacheService.isItemPresent(key)) {
                                CacheItem item = activity.audioCacheService
                                        .getCacheItem(key);

                                // A saved item stays saved only while on wifi with its file
                                // present; otherwise it is marked unsaved.
                                if (item.saved) {
                                    if (!(wifi && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemSaved(key, false);
                                        itemsChanged = true;
                                    }
                                } else if (item.status == CacheItemStatus.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key,
                                                CacheItemStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItemStatus status = item.status;
                                // Queued items are started only when downloads are allowed. Live
                                // streams and non-cacheable tracks are never downloaded.
                                if (allowMobile && status == CacheItemStatus.QUEUED) {
                                    if (track.isCacheable() && !track.source
                                            .isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((status == CacheItemStatus.PLAYING
                                        || status == CacheItemStatus.STREAMING)
                                        && (!isPlayingPlaylist || !sameTrack)) {
                                    activity.audioCacheService
                                            .setItemState(key, CacheItemStatus.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone.
                            if (isPlayingPlaylist && sameTrack) {
                                CacheItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemState(key, newStatus);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded reconciliation runs; rows
                    // that need no change skip the changed flag through continue.
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.url;

                            if (activity.audioCacheService.isItemPresent(key)) {
                                CacheItem item = activity.audioCacheService
                                        .getCacheItem(key);
                                if (item.saved) {
                                    if (wifi && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(key, false);
                                } else {
                                    if (item.status != CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key,
                                                CacheItemStatus.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only for an uncancelled pass that changed something and only while the
         * recycler view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
