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
 * Acts as the click listener for its own control buttons and, by passing itself to the
 * PlaylistAdapter built in refreshPlaylistAdapter, as the row click and row context-menu listener.
 * Row positions reported by the adapter are used directly as playlist indexes throughout.
 */
public class Audio451538
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one reachability checker is shared by every instance of this screen;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only cancelled and cleared in onStop here; while set, its activity field points back at this
     * screen so the background pass can read the playlist and services.
     */
    private PrefetchTask prefetchTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track-info dialog (id 2). They are written
     * before showDialog(2), read in onPrepareDialog, saved in onSaveInstanceState and restored in
     * onCreate, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to start the fetch; it is saved as "GettingTrackInfo" so a recreated activity
     * starts the fetch again, and cleared when a result arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata, asset or URL task; kept so cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the metadata task's error callback to the URL that failed and read by isNewMetadata;
     * once set, asking again for that URL skips the network and shows the dialog with empty stream
     * data. volatile makes the callback's write visible to whichever thread reads it next.
     */
    volatile String lastBadUrl;
    /**
     * True when the list is obtained through the playlist manager rather than built from
     * resources; it decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available;
     * onServiceConnected and refreshPlaylistAdapter consume it and set it back to false.
     */
    private boolean playFirstOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts it once the item is created, and the flag survives
     * recreation.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists get one.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; both dialog buttons clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheObserver pendingDownload;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app colour has not been read yet; onCreate fills it once and sharing uses it
     * for the fallback app title.
     */
    int appColor = -1;
    /**
     * pendingPermissionRequest holds the context-menu group code (1 ringtone, 2 notification, 3
     * alarm) and pendingItemIndex the row, carried across the confirm dialog, the system settings
     * screen and the runtime permission request. -1 in either means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused by showToast.
     */
    private Toast toast = null;
    private int colorPrimary = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceStarting is set when a bind is requested.
     * onStop unbinds if either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility for the blinking time label: true means the next tick shows it.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
     * once, as soon as both playlist and service are present, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connect the activity records the service, refreshes
     * the playback UI and reconciles its playlist with the one the service already holds before
     * any requested auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is reached through the binder's serviceReference; the result may still
            // be null, which the following checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whatever list the
            // service was already playing.
            refreshPlaybackUi();
            isLoggingEnabled();
            // Reconnecting to a service paused on this list resumes the blinking time that signals
            // the pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // With a local list and a service, three cases: the service holds a non-empty list
            // equal to ours, which is adopted; it holds a different non-empty list, which is left
            // playing untouched; or it holds none or an empty one, and ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance means index and state changes made
                        // by the service are seen directly by this screen and its adapter.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this screen's list with its
                    // start index reset.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // An explicit auto-play index wins over playFirstOnLoad; both are cleared so a
                // later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // The service may report modes when no saved preference exists, so the icons are
            // refreshed after connecting.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; onStart checks it together with serviceStarting
            // before binding again.
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService; cacheService is what the context-menu cache actions
     * and PrefetchTask use when present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and the entries stored for this screen are
            // then merged into it, so the merge has a target.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio451538_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // On disconnect the cache service is treated as gone and any pending download observer
            // is dropped with it.
            cacheBound = false;
            pendingDownload = null;
            isAudioCacheEnabled();
        }
    };
    /**
     * Toggles the current-time label on each timer tick. startBlinking starts it when playback
     * pauses; resetNowPlayingBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // Each tick alternates between visible and invisible. INVISIBLE keeps the
                // layout width, so the neighbouring views do not shift while the time blinks.
                if (blinkState) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and current time from the service, then reposts itself on the seek bar
     * one second later for as long as the service reports playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when no position is known, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item as "Title (Artist, Album, Year)" with only the non-empty
     * parts, plus the URL when the item is shareable, wrapped in the listening_to string. Example:
     * title "T", artist "A", no album, year "Y" gives "T (A, Y)", and if shareable "T (A, Y) "
     * followed by the URL. With no title the URL alone is used; a null item yields the wrapper
     * around an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the bare title is used without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a shareable item always gets a space before its URL.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // An item without a title falls back to its URL; if that is empty too, text stays
                // empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: storage write permission. Without it, either a rationale
     * dialog or the runtime request is shown and the work resumes in onRequestPermissionsResult;
     * with it, the sound is set at once and the pending state cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int itemIndex)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the request
        // after this method returns.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog gives OK and Cancel the same listener, so the button is told
                // apart by which.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            // Any button other than BUTTON_POSITIVE abandons the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused, so onRequestPermissionsResult
                                // maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio451538.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // pendingItemIndex stays set; onRequestPermissionsResult reads it and then clears both
            // pending fields.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Menu request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        // The same mapping appears in onRequestPermissionsResult and must stay in step with it.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, accepting it only if it is no
     * older than maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.action.LOAD",
                null, this, Audio451538_PlaylistManager.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                "Audio451538_playlist.json");
        // 0 is passed when a track-info dialog is being restored, as onCreate explains.
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info dialog fields for a live stream from resolved stream metadata. Artist,
     * album and year are cleared so onPrepareDialog hides those sections; only the title, the
     * stream summary and the item's own description can show.
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack info)
    {
        String summary;
        // ResolvedTrack.empty() is compared by identity, so it serves as the "no metadata" marker
        // passed on errors.
        if (info != null && info != ResolvedTrack.empty()) {
            // Blank-line separation: a stream description "D" under title "T" becomes T, two line
            // breaks, then D.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + separator + separator + info.getDescription() : item.title;
            // Builds a five-line summary: online or offline status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each from a string resource.
            summary = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            // No metadata: the title is the item's own and the summary is empty, so the stream
            // section is hidden.
            trackInfoTitle = item.title;
            summary = "";
        }
        trackInfoShoutcast = summary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a live-stream info request: the task bookkeeping is cleared at once, and the
     * dialog swap is posted to the main-thread handler, since the metadata callback may arrive on
     * another thread.
     */
    private void showShoutcastTrackInfo(final AudioItem item, final ResolvedTrack info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the activity no
                    // longer manages or restores it.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A fresh result starts at the top of the scroll view; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary tint; shuffle mode keeps the current
     * drawable and colours it with the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = colorPrimary;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, refreshes the icon,
     * persists the mode and optionally shows a toast. Shuffling the local list comes first so the
     * service's list can be compared against the new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if it does not share its order with the local
            // one, so a list adopted in onServiceConnected, being the same instance, is not
            // shuffled twice in a row.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant name; getSavedShuffleMode reads it back with
                // valueOf, so renaming a constant makes an existing stored value throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorPrimary;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = colorPrimary;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local list, refreshes the icon,
     * persists the mode under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and receives the pressed button; the cancel
     * listener covers dismissal by the back key or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The play and pause buttons are mutually exclusive: exactly one of them is visible once both
     * views are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only for this playlist's own playback. Another screen's playback leaves
        // the play button visible here.
        boolean showPause = playing && isPlayingThisPlaylist();
        // View lookups are cached; onStop does not clear these two, so they are reused across
        // restarts.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Always on in this build; the result is not used by the callers.
    private static boolean isPlaybackUiEnabled()
    {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache service's
     * path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that is not the last one whose metadata request failed; null gives
     * false.
     */
    private boolean isNewMetadata(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatTime(int millis)
    {
        return TimeFormat.format(millis);
    }

    /**
     * First step of setting a sound on devices that need the write-settings grant. OK opens the
     * system screen for this package with request code 50; onActivityResult then continues with
     * the storage permission step. Any other button or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.melrolio.BeethovenClassicalMusicFree"));
                        // Request code 50 is what onActivityResult checks to resume the flow.
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Brings a newly loaded or expanded list in line with the service before handing it over. The
     * service's current track is carried into the new list, and the service's player state is
     * copied onto it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Only a service list that differs from the current local one but matches the new
                // list needs its index carried across; if it matches neither, this method returns
                // and the service keeps its own list.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays an item it holds at index 4, and the reloaded
                    // list has it at index 6. If the service list's index is -1 or points at a
                    // different item, the item is looked up in the new list, by identity first and
                    // then by URL, giving 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the service list already equals the local one, so
                // saveListIndex writes the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // This runs even when the service had no playlist, so a freshly bound service always
            // ends up holding the loaded list. Resetting startIndex makes the next play start
            // at the beginning rather than at an offset left over from the previous list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so successive messages update a single toast instead of queueing a new one
     * each time; empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Always off in this build; the result is not used by the callers.
    private static boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * Derives the primary and tint colours for the control bar and applies them. -1 means no
     * colour was supplied, and the toolbar theme's text colour is used instead; if that theme is
     * also missing, colorPrimary keeps its previous value.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                colorPrimary = color;
            }
        } else {
            colorPrimary = color;
        }
        // The tint starts equal to the primary colour and is replaced by the theme's secondary
        // colour derived from it when a toolbar theme exists.
        tintColor = colorPrimary;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), colorPrimary);
        }
        // Play, pause, previous, next, title and times take the primary colour; shuffle and repeat
        // take the tint, which updateShuffleIcon and updateRepeatIcon then override per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorPrimary);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(colorPrimary);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(colorPrimary);
        }
    }

    /**
     * Final step of setting a sound, run only after permissions are settled. Checks run in order:
     * external storage mounted, playlist present, row index valid, item not a live stream, and
     * telephony present for ringtones. Each failure shows its own long toast.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is delegated to SetRingtoneService with the item, the playlist
                    // folder and the RingtoneManager type; it reports through RINGTONE_SET or
                    // ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and the call does nothing if the layout has no such view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Always on in this build; the result is not used by the callers.
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Plays a row: the local list's current index is moved first, then, if the adapter has an item
     * at that index and the service is known, the service gets this list and a play command with
     * the index. Without a service only the local index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-start is turned off because the explicit play intent below starts playback.
            audioService.setAutoStart(false);
            // The command goes through startService even while bound, so the service is started as
            // well as bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi see it as null and reload the
            // title from the service.
            titleView = null;
            // Binding here covers a play issued before onStart's bind took effect; serviceStarting
            // lets onStop release it.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Always off in this build; the result is not used by the callers.
    private static boolean isAudioCacheEnabled()
    {
        return false;
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int labelRes;
        // The ringtone, notification and alarm types are the only valid ones. Any
        // other value throws.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * statusText is kept even when the view is missing, since it is what onSaveInstanceState saves
     * and what the now-playing checks compare with the no_track placeholder.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the bundled resource arrays and save it
     * afterwards, and starts the refresh animation. Completion arrives as PLAYLIST_EXPANDED, or
     * ERROR with status ERROR_EXPANDING, both of which stop the animation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio451538_PlaylistManager.class);
        // The builder supplies the list's id, modes and owner; the tracks themselves are named by
        // the resource ids put into the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio451538/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this playlist through its static current-playlist slot, so it must be
        // set before the service is started.
        Audio451538_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio451538_track_files);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451538_track_titles);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451538_track_descriptions);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451538_track_types);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                "Audio451538_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so the EXPANDED branch of
        // the receiver does not save it again.
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the scroll position,
     * and then handles any pending auto-play once both list and service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio451538));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts if the service is stopped, or paused
                // on a different list. A service paused on this same list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play index or playFirstOnLoad nothing more happens, and
                // playFirstOnLoad stays false.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * A fixed preferences name holds the repeat and shuffle modes, unlike getPreferences, which is
     * keyed by this activity's class and holds the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns null only when no preferences object
     * is available, since the stored lookup defaults to OFF, so the playlist and service fallbacks
     * apply only then.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, wins whenever
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws on a stored string that is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListIndex, or row 0 if nothing was saved.
     */
    private void restoreListIndex()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
     * the list's player state and current track when a list exists.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared the cached reference.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service holds a list equal to this screen's list, whether or not it is
     * playing; it gates most playback UI updates and the AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no user-granted write-settings permission, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as a device without telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager is treated as having telephony, so the
        // ringtone option stays available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view is expanded and refreshing stays false; without
     * it, refreshing is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshing = pending;
    }

    /**
     * Clears the deferred flag too, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Rebuilds the playback controls. When the service holds this list it shows duration, position
     * and title, installs the seek listener and starts the progress loop while playing; otherwise
     * it disables and zeroes the controls, shows the no_track title and redraws the rows.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared no duration exists, so only the progress is
                // zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is known, or the placeholder is showing; an error or now-playing text
                    // already displayed is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each refresh; drags seek the service only while
                // it still holds this list, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Another list or no service: the controls are disabled and reset, and any pause blink
            // is stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetNowPlayingBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager's static slot and asks it to write the JSON file; the
     * slot must be filled before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.action.SAVE",
                null, this, Audio451538_PlaylistManager.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                "Audio451538_playlist.json");
        Audio451538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons use the saved preference first, then the playlist, then the service.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stopping the timer alone could leave the label hidden mid-blink, so it is made visible
     * afterwards.
     */
    private void resetNowPlayingBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored.
     */
    @Override
    public final void onRowClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row position, which onContextItemSelected
     * decodes.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered for a row with an item; the header falls back to a
                // generic title otherwise.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio451538_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant now holds and a
     * request is pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the current list to the service and plays its current
     * index; pause and stop forward to the service; previous and next go to the service while it
     * holds this list, and otherwise only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this screen's list to the service before playing, so play always plays
                    // this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is the list's current index, so a track chosen with the local
                    // previous and next buttons is the one that starts.
                    intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the effective mode, which comes from preferences, not from the
                // button icon.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a row menu choice. The item id is the row index, and -1 goes to the superclass;
     * group 6 opens the track-info progress dialog, and the numbered groups handle sound, share,
     * cache and playback actions. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Write-settings permission is asked first;
                            // checkPermissionAndSetRingtone then handles storage permission. The
                            // same two-step order applies to groups 2 and 3.
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            // The share chooser starts only when an item was found; each failure
                            // shows its own toast.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getNowPlayingText(audioItem);
                                    // Falls back to the listening_to text with the app title when
                                    // the item text is empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ArtUtils.getAppTitle(this, appColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Group 11 downloads a cacheable, non-live item and has the cache service fire
                    // a pending play intent when done. The play intent carries the row, the
                    // playlist id, the manager action prefix, the title and a pending load intent
                    // for the saved list.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                // Each PendingIntent takes a fresh request code from IdGenerator,
                                // because PendingIntents that differ only in extras would
                                // otherwise be matched to one existing PendingIntent and carry the
                                // wrong extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio451538_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio451538_PlaylistManager.createLoadIntent(this, "Audio451538_playlist.json");
                                playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same URL and auto-play intent
                                    // starts the service.
                                    if (cacheService != null) {
                                        cacheService.requestDownload(audioItem.url, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads a cacheable, non-live item without auto-play, directly or
                    // by intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.download(audioItem.url);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download only through a bound cache service.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Groups 16 and 17 pause or stop only when the row is the current track of the
                    // list the service holds, with auto-start turned off first.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Group 18 restarts the current track from 0 when it is playing this list, and
                    // resets the row's cache priority to 0 through a bound cache service; the rows
                    // are redrawn only if something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the row's cached file, directly or by a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI",
                                            audioItem.url);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteCache(audioItem.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6: the item is stored and the progress dialog shown; onPrepareDialog(3)
                // then starts the fetch for it.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state, reads the auto-play extra, chooses how
     * the playlist is obtained and applies default colours. Service binding and receivers wait
     * until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used in onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio451538_activity_title);
        // Inflates the control bar into the stub; a stub that yields nothing is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the stub's id on the inflated layout, so
            // that findViewById(R.id.music_controls) still finds the controls later, as
            // onToolbarSwatchReady relies on.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional: a layout without a button simply gets no listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = ArtUtils.getAppColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was still
        // pending, and selects the 0 age in loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once so the bar is not blank until the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may ask for a track to start; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only an auto-play index or a later change can start playback after
        // loading.
        playFirstOnLoad = false;
        // Unless the playlist manager is already loading or expanding, the list is either loaded
        // through the manager (when it is expandable) or built synchronously from the bundled
        // resource arrays.
        if (!Audio451538_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the bundled type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio451538_track_types, R.array.Audio451538_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age of 24 hours drops to 0 while a
                // track-info dialog is being restored, so that the load request carries no age
                // limit in that case.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio451538_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable: the list is built synchronously with the saved modes and shown
                // at once; the service receives it when it connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio451538/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio451538_track_files,
                        R.array.Audio451538_track_titles,
                        R.array.Audio451538_track_descriptions,
                        R.array.Audio451538_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy and there is no saved state, expandable is still computed
            // so the refresh item appears; recreated activities have it from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio451538_track_types,
                        R.array.Audio451538_track_files);
            }
            // An expansion already running keeps its refresh animation after recreation.
            if (Audio451538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 applies the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Two managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress
     * dialog shown while info is fetched. Both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs cancels that task and removes the dialog so it is
                // not restored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins the share action to the toolbar when enabled and keeps the refresh item only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The stored item lets later refresh-animation calls expand or collapse its action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before this item existed.
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task; audioService is nulled so later callbacks on this instance
     * skip service work.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu: go-to-current, refresh, explicit repeat and shuffle modes, share and stop.
     * Repeat items are handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, so refreshPlaylistAdapter can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service when it has a prepared track, with the URL
            // appended if shareable; otherwise from the local list's current item; and finally
            // from the app title.
            case R.id.share:
            {
                String text = "";
                // The service's now-playing text is used unless empty or the no_track placeholder.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Local fallback: the list's current item, formatted by getNowPlayingText.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ArtUtils.getAppTitle(this, appColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle choices apply the mode and report false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListIndex();
        // Reset here so it stays true only across a configuration-change restart.
        configChanging = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields on every show, or, for the progress
     * dialog, starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog is refilled on every show, because the dialog instance is reused
            // across tracks. Each section is hidden when its text is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one pattern:
                // heading, divider and text are shown together with the text when it is non-empty,
                // and hidden together otherwise.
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
                        // The saved offset is applied in a post so it runs after the dialog has
                        // laid out its content, when scrolling can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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
            // Three routes, chosen by the item: a live stream asks for stream metadata, an asset
            // is read from a file descriptor, and anything else has its URL resolved. All end by
            // removing dialog 3 and showing dialog 2.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A URL whose metadata failed before is not retried; the dialog opens at once
                    // with no stream data.
                    if (isNewMetadata(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onResolved(ResolvedTrack info)
                            {
                                showShoutcastTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Records the failure so the next request for this URL takes the
                                // no-retry path; no dialog is shown from here.
                                lastBadUrl = url;
                            }
                        };
                        // Stored before execute, so a cancel arriving at any point finds the task.
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.url});
                        return;
                    }
                    showShoutcastTrackInfo(item, ResolvedTrack.empty());
                    return;
                }
                // Shared callback for the asset and URL routes: it clears the request, then on the
                // main thread fills the fields from the result, using the item's title when the
                // result has none and empty values when the result is null.
                pendingTrackInfoItem = item;
                // The callback thread is not fixed, so all view and dialog work is posted to the
                // main-thread handler.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                            ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.url;
                        // Assets are opened relative to the playlist folder: folder "f" and file
                        // "a" give "f/a"; a null or empty folder uses the file name alone.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An unreadable asset still opens the info dialog, filled by setTrackInfo
                        // with no metadata, so the user gets the title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-live items go through URL resolution.
                ResolveUrlTask resolveTask = new ResolveUrlTask(trackInfoListener);
                trackInfoTask = resolveTask;
                resolveTask.execute(new String[] {item.url});
                return;
            }
            // No item to fetch, as after a recreation whose item was not saved, so the progress
            // dialog is posted for removal.
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before each
     * display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default checked entry; only ONE_TRACK and ALL_TRACKS change it.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
     * Result of the storage permission request started in checkPermissionAndSetRingtone. Codes 1
     * to 3 set the matching sound type only when the first result is a grant; an empty result
     * array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes not raised here go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, so a denied request is not resumed later.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on restart, based on the manager's last recorded
        // status.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio451538_PlaylistManager.readStatus(this);
            // An EXPANDED but unsaved list is expanded again. A SAVED list is reloaded only if it
            // is younger than 24 hours.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio451538_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a restart for a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and the refresh and title flags under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the restored dialog opens where
        // the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service, registers the three local receivers and refreshes the controls. onStop
     * undoes each part, so a stop and start cycle rebinds and re-registers cleanly.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Read on every start so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting prevents a second bind while the first is still pending. onStop resets
        // it when it unbinds.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action binds without asking for playback; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are nulled in onStop, so each start registers a fresh instance exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects too; without a service the controls show the stopped
        // state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already writing or expanding it, cancels the
     * prefetch pass, unbinds, unregisters the receivers, and clears cached view references that
     * belong to this visible period.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio451538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
        resetNowPlayingBlink();
        // A bind still pending when onStop runs is released as well.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next refresh look the views up again.
        titleView = null;
        seekBar = null;
        // Also clears the deferred flag, so a stop mid-refresh does not restart the animation on
        // the next menu creation.
        stopRefreshAnimation();
    }

    /**
     * -1 as background means no swatch colour; the control bar then keeps its background while the
     * foreground colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new list with the
     * saved modes, sync it with the service and redraw; NOT_LOADED falls back to expansion; ERROR
     * with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // updateService decides whether the service is handed the new list at the end of a
            // LOADED or EXPANDED branch.
            boolean updateService = true;
            // The service is not updated when there is no service or it holds a different list; a
            // service holding no list is updated.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist field is replaced, and come from preferences
                // whenever they are available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio451538_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the local one only when the manager supplied one; a
                    // null result leaves everything unchanged.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Writes the loaded list back through the manager with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiEnabled();
                    refreshPlaybackUi();
                    isLoggingEnabled();
                    // A service paused on the newly installed list resumes the pause blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            // A failed load rebuilds the list by expansion, which saves it afterwards.
            if ("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same installation as LOADED but without a save, since the expand request already
            // asked the manager to save, and the refresh animation ends here.
            if ("com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio451538_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAudioCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only an ERROR broadcast is inspected.
            if (!"com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melrolio.BeethovenClassicalMusicFree.Audio451538.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheEnabled();
        }
    }

    /**
     * Applies AudioService state broadcasts to the controls, but only while the service holds this
     * screen's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.STATE");
                intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; a missing extra makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button early and the new title, and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetNowPlayingBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and clears the title, leaving the no_track
                    // placeholder in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetNowPlayingBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole control bar, which also restarts the progress
                    // loop.
                    case Playing:
                        isPlaybackUiEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetNowPlayingBlink();
                        break;
                    // Paused keeps the position and starts the blink to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so per-row state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the seek bar and time label to the reported position, default
            // 0.
            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            // An empty text shows the placeholder; a non-empty text arriving while the service is
            // stopped blanks the title instead, unless the placeholder is showing.
            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // ERROR shows the service's message in the title line; TRACK_CHANGED needs no action
            // here.
            if (!"com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for every row with the files on disk, the
     * Wi-Fi state and the player, then tells onPostExecute whether to redraw. The activity field
     * must be set before execute, since every read goes through it.
     */
    final class PrefetchTask
            extends AsyncTask
    {
        Audio451538 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a background thread and reads the activity's fields directly, so it depends
            // on them not being replaced during the pass.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Wi-Fi governs whether downloaded and saved entries keep their saved mark;
                // download permission governs whether queued items are fetched.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isDownloadAllowed();
                // With a service, rows also get playback states; without one, the else branch
                // below only reconciles saved and downloaded entries.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // A "saved" entry whose file is gone (or any, while Wi-Fi is not
                                    // connected) loses its saved mark.
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A downloaded entry becomes saved if Wi-Fi is connected and
                                    // its file exists, and falls back to NONE otherwise; both
                                    // count as a change.
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // A queued entry is downloaded only when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (online && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track is set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the list the service holds takes the player's
                            // state: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state, and the row is skipped.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                service.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service the same saved and downloaded rules apply, and any entry
                    // they touch counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean for onPostExecute; false when there is no playlist or no cache
            // service.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the pass finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
