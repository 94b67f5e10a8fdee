/*
 * Runs a playlist screen that lists audio tracks, drives a bound playback service, and lets a row
 * be played, shared, inspected, cached or set as a ringtone, notification or alarm sound. The
 * playlist is either built straight from resource arrays or, when expandable, loaded and expanded
 * by Audio452017_PlaylistManager, whose result arrives as a local broadcast, replaces the
 * activity's playlist and is then handed to AudioService. Playback news flows the other way:
 * AudioService broadcasts state, position and title changes that AudioServiceReceiver turns into
 * seek bar, title and play/pause updates. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so code that touches the service
 * must cope with a null audioService. Setting a sound chains a write-settings check, a storage
 * permission request and a start of SetRingtoneService, with the pending request held in two
 * fields while the system screens are up.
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row click and row
 * context-menu listener passed into PlaylistAdapter, so all three routes end in methods of this
 * class that share the playlist and audioService fields.
 */
public class Audio452017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Dialog id for the finished track-info dialog; onCreateDialog builds it and onPrepareDialog
     * fills it from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts the metadata
     * lookup for pendingItem.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Static data
    private static boolean defaultFlag = true;
    /**
     * Static, so one reachability helper is shared by every instance of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Background color from the toolbar swatch, applied to the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put in the title view by setTrackTitle; it survives recreation
     * through the "StatusText" bundle key and is compared with the no_track string to tell a
     * placeholder from a real title.
     */
    private String statusText;
    /**
     * Set from the binder when the connection comes up and cleared in onDestroy; most methods
     * check it for null because the activity can run before the binding connects.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered with the local broadcast manager, between onStart and onStop;
     * the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache service connection comes up and cleared when it drops.
     */
    private boolean cacheBound;
    /**
     * When null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from the playlist manager; the playlist field
     * is replaced from here.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate; every receiver registration and removal goes through it, so the
     * broadcasts it handles stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private SyncCacheTask syncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track-info dialog, saved and restored so the dialog
     * reopens at the same place; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track-info dialog; setTrackInfo may append the resolved description after
     * a blank line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status text built by setTrackInfo from a resolved stream; empty hides its section
     * in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending, and it is saved as a
     * parcelable so a recreated activity can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Background task for the current lookup, kept so it can be cancelled from the progress dialog
     * or onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it may be read and written from different threads; hasNewHtml compares a
     * stream URL with it, and a match makes the live-stream lookup skip the network and show empty
     * info.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources describe a list that the playlist manager must expand; it
     * decides between manager-driven loading and building from resources, and whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, track 0 starts as soon as both the service
     * and the playlist are ready; cleared once acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed from it;
     * showRefreshSpinner defers through refreshSpinnerActive while this is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request that arrived before the menu item existed, so onCreateOptionsMenu
     * can start it later; it is also saved across recreation.
     */
    private boolean refreshSpinnerActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists
     * only.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved so a recreated activity refills it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; it may be swapped for the service's instance on connect or for
     * the manager's result on load or expand.
     */
    private Playlist playlist;
    private AudioCacheObserver cacheObserver;
    /**
     * The view fields below are found lazily by their setters and re-found when null; onStop
     * clears titleView and seekBar so stale views are not reused.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once from ArtUtils and it is later passed to
     * getAppTitle for the share text.
     */
    int appColor = -1;
    /**
     * Request code of the sound action waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, or -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, holds the playlist position of the row waiting on a permission, or -1;
     * read back in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick mode toggles replace the text of the visible toast.
     */
    private Toast toast = null;
    /**
     * ARGB with alpha 0xdf (223 of 255) over white; kept when the toolbar theme gives no
     * attribute, and otherwise replaced in applyToolbarTheme.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Secondary color for the shuffle and repeat indicators in their inactive states; same default
     * as accentColor.
     */
    private int tintColor = 0xdfffffff;
    /**
     * True only while the audio connection is up; flipped false by onServiceDisconnected and by
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
     * second time while a connection is still pending; onStop unbinds if either flag is set.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags gate both the row context-menu entries and the actions taken when those
     * entries are chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; track-info
     * callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; consumed once by whichever of
     * onServiceConnected or refreshPlaylistAdapter reaches it first with both the service and the
     * playlist in hand.
     */
    private int autoPlayTrack = -1;

    // Handle service events
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binding connects: it stores the service, refreshes the
        // controls, reconciles the two playlists and then performs any requested auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference is dereferenced to reach the
            // AudioService instance directly, which works because the service lives in this
            // process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Only this flag changes here; serviceStarting stays set until onStop.
            serviceBound = true;

            // Set up our screen widgets
            refreshControls();

            // Update our start/stop button
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                // Restores the blinking time when the activity comes back to a paused track of its
                // own playlist.
                startBlink();
            }

            // Update the play list if necessary
            if ((playlist != null) && (audioService != null)) {
                // The service's list can have moved on while this activity was unbound, so it is
                // compared with the local one before either side is changed.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a different non-empty list is left alone: neither branch below
                // runs and the local playlist stays unconnected to playback.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Get the playlist from the service, in case something changed while the activity was not bound
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and shuffle
                        // order, so the list and the controls agree with what is actually playing.
                        playlist = servicePlaylist;
                        // Every place that hands a playlist to the service resets startIndex to 0
                        // and, in most places, turns auto-start off in the same way.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter must be pointed at the adopted instance too, or rows would
                        // keep highlighting from the old object.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service list is simply replaced by the local one, so play
                    // commands have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Start playing the selected track, if requested
                if (autoPlayTrack >= 0) {
                    // An explicit track takes precedence over autoPlayPending; both flags are
                    // cleared so a later reconnect does not start playback again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no explicit track but a pending request, playback starts from the first
                    // row.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Make sure the shuffle and repeat indicators are showing correctly
            updateModeIcons();
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Handle cacher events
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding connects; the cache files are loaded here because
        // the service object is only usable from this point.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load the cached files
            audioCacheService.selectCache("audio_cache.dat");
            // Order matters: the shared cache file is selected first and this activity's own cache
            // file is then merged into it.
            audioCacheService.loadAndMerge("Audio452017_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the observer together with the flag keeps no cache callback pointing at a
            // service that has gone.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blink tick and toggles the current-time view between visible and invisible;
        // the phase only advances when the view exists, so the first tick after it appears hides
        // it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // Pulls the position from the service and re-posts itself one second later only while the
        // service reports playing, so a pause or stop ends the loop until refreshControls starts
        // it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 marks an unknown position; the time then reads 0:00 instead of a
                    // formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view; onStop clears
                        // seekBar, so a later refresh posts on the newly found view.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label of this screen type passed to the base class analytics.
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent activity can be reached from this one.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls ViewStub, the recycler and the contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and listeners, restores saved dialog and playlist state, then either asks the
     * playlist manager for the list or builds it from resources, before wiring volume keys, ads
     * and toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio452017_activity_title);

        // Inflate music controls ViewStub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The layout may lack the stub, so inflation is guarded.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from the music_controls layout itself
            // instead of taking an id from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            // If inflation gave nothing, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                // Inflating failed
                viewStub.setVisibility(View.GONE);
            }
        }

        // Find the music control buttons
        if (playButton == null) {
            // The buttons may already be cached, so each is only looked up when still null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each button sends its clicks to onClick, which tells them apart by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A linear manager gives a vertical list whose scroll position saveListPosition and
        // restoreListPosition can read and set.
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the app color used for the share text
        if (appColor == -1) {
            // Resolved once per instance; -1 is the unresolved marker.
            appColor = ArtUtils.getAppColor(this);
        }

        // Restore settings from the saved instance state
        boolean gettingMetadata = false;
        // A non-null bundle means the activity is being recreated, so dialog, status and playlist
        // flags come back from it under the same keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must stay identical to the one used in onSaveInstanceState or the
            // last rejected URL is lost on rotation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a metadata lookup was in progress when the old
            // instance went away.
            gettingMetadata = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back in the view without waiting for the service to connect.
                setTrackTitle(statusText);
            }
            // A spinner request that was still waiting for the menu item is carried over.
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extract our saved settings from the calling intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Build the play list
        autoPlayPending = false;
        // If the manager is already loading, starting another load is skipped and the result is
        // picked up by the playlist receiver registered in onStart.
        if (!Audio452017_PlaylistManager.isLoading(this)) {
            // Expandability is derived from the track type and file arrays; it selects between
            // manager loading and building directly from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452017_track_types, R.array.Audio452017_track_files);

            if (playlistExpandable) {
                // Load the play list
                // If the playlist was saved through a configuration change, we need to update it immediately
                // If the activity is starting fresh, then let the playlist manager decide if the list needs to be updated
                refreshNeeded = true;
                // A maximum age of 0 forces a fresh load when the activity is being recreated with
                // the track info dialog open or a metadata lookup pending; otherwise a saved
                // playlist up to one day old is reused.
                loadPlaylist(showingTrackInfo || gettingMetadata ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create the playlist from our app resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Same id as the placeholder list built in expandPlaylist, so both routes produce
                // a playlist under one id.
                playlistBuilder.id = "Audio452017/playlist_4";
                // Builds items from four parallel resource arrays: files, titles, descriptions and
                // track types.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio452017_track_files, R.array.Audio452017_track_titles, R.array.Audio452017_track_descriptions, R.array.Audio452017_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from saved preferences first, so the user's last shuffle and repeat
                // choice applies to the new list.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner class name records which activity created this playlist.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // With the list built synchronously, the adapter can be set up right away instead
                // of waiting for a broadcast.
                refreshPlaylistAdapter();
            }
        } else {
            // Without a bundle the flags are recomputed; with one they were already restored above
            // and are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio452017_track_types, R.array.Audio452017_track_files);
            }
            // An expansion started earlier still shows its spinner; since the menu is not yet
            // created, this only sets refreshSpinnerActive.
            if (Audio452017_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Adjust the volume controls to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add an ad if this is the free version
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track the display orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded for the life of this instance; a missing display leaves it at
            // -1.
            displayRotation = display.getRotation();
        }

        // Try to match the action bar icon makeup with the current theme
        applyToolbarTheme(-1);
    }

    /**
     * Colors the music controls from the toolbar theme. Pass -1 to derive the accent from the
     * theme's text color; any other value is used as the accent directly, for example the
     * highlight from onToolbarSwatchReady. If the theme attribute is 0, the accent keeps its
     * previous value, at first 0xdfffffff.
     */
    private void applyToolbarTheme(int color) {
        // Get our main accent color
        if (color != -1) {
            // An explicit highlight color wins over the theme.
            accentColor = color;
        } else {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // The accent is the text color of a context themed with the toolbar theme.
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }

        // Set our secondary accent color
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint is a secondary color derived from the same themed context and the accent
            // just chosen.
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Set the colors of the music controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next and the time and title texts take the accent; the two mode
        // indicators take the tint, and updateShuffleIcon and updateRepeatIcon recolor those by
        // mode later.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Builds share text for an item and wraps it in the listening_to string. Example: title
     * "Song", artist "Band", empty album, year "1999", shareable with URL u gives "Song (Band,
     * 1999) u". A blank title falls back to the URL alone; a null item wraps an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses, separated by commas
                    StringBuilder details = new StringBuilder(title).append(" (");
                    // The separator starts empty and becomes ", " after the first detail, so there
                    // is no leading comma whatever subset is present.
                    String separator = "";
                    if (hasArtist) {
                        details.append(item.artist);
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        details.append(separator).append(item.album);
                        separator = ", ";
                    }
                    if (hasYear) {
                        details.append(separator).append(item.year);
                    }
                    title = details.append(")").toString();
                }
                // Shareable items get their URL appended after a space; others give the title text
                // alone.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else if ((item.url != null) && (item.url.length() > 0)) {
                text = item.url;
            }
        }
        // Every path returns through the listening_to format string, including the empty-text
        // case.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the sound request, then either runs it at once when storage permission is granted or
     * asks the system. requestCode 1, 2 and 3 select ringtone, notification and alarm; position is
     * the playlist row. A system request finishes in onRequestPermissionsResult, which reads the
     * stored position back.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        // Stored first so that the dialog callbacks and the permission result can still see the
        // request after this method returns.
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the app's own dialog is shown first and
            // the request only follows a press of OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Reads the field rather than the parameter, since the click happens
                            // later.
                            ActivityCompat.requestPermissions(Audio452017.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        } else {
                            // Cancelling or any other button drops the pending request so a stale
                            // position cannot be acted on.
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            // A direct request; the answer arrives in onRequestPermissionsResult under the same
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held, so the mapped sound type is set immediately and the pending
        // fields are cleared.
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains the need to change system settings and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult handles that code by re-checking and
     * continuing into checkStoragePermissionAndSet.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI sends the settings screen straight to this app's entry.
                    intent.setData(Uri.parse("package:com.melrolio.BeethovenClassicalMusicFree"));
                    // 50 is the code onActivityResult looks for when the user comes back.
                    startActivityForResult(intent, 50);
                } else {
                    // Any other button clears the pending request.
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, so callers tell OK from Cancel by the which argument;
     * backing out of the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that storage is mounted, the playlist exists, the position holds an item,
     * the item is not a live stream and, for ringtones, that the device has a phone; each failure
     * shows a long toast and stops. A Wi-Fi-only tablet can therefore set a notification sound but
     * not a ringtone.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName puts the sound type into the message, so type must be one of the
            // three RingtoneManager constants it accepts.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Out-of-range positions become null and take the same error path as a missing item.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work runs in SetRingtoneService; its completion or error comes back as a local
        // broadcast caught by SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_ITEM", item);
        // The playlist folder travels with the item so the service can find it.
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager sound types to display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Example: type 99 throws with the message "Invalid type: 99".
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to load the saved list from Audio452017_playlist.json; maxAge is
     * the oldest saved copy in milliseconds it may reuse, and 0 forces a fresh load. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.LOAD", null, this, Audio452017_PlaylistManager.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio452017_playlist.json");
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Loading happens in the service; nothing here waits for it.
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries only the id, modes and owner, then
     * asks it to expand the four resource arrays into it and save the result. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // The application context is used so the intent does not hold this activity.
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452017_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio452017/playlist_4";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The manager reads the playlist from this static slot rather than from the intent, so it
        // must be set before startService.
        Audio452017_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452017_track_files);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452017_track_titles);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452017_track_descriptions);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452017_track_types);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio452017_playlist.json");
        // Asks for the expanded list to be saved, so a later load can reuse it without expanding
        // again.
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Writes the activity's playlist to the playlist file through the manager's static slot, which
     * is set before the service is started for the same reason as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.action.SAVE", null, this, Audio452017_PlaylistManager.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME", "Audio452017_playlist.json");
        Audio452017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current selection when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected and a new list exists; otherwise the new
        // list always ends up in the service unless the early return below is taken.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs the Playlist state check before the two lists are compared.
                Playlist.checkState();
                // When the service list differs from the activity's old list, its selection is
                // carried into the new list, but only if the new list counts as the same playlist;
                // a different playlist in the service makes this method leave the service
                // untouched.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int selectedPosition = servicePlaylist.getCurrentIndex();
                    // The service's recorded index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is searched in the new list by
                    // identity and then by URL. Example: index 3 but the playing item now sits at
                    // row 5 gives 5.
                    if ((selectedPosition == -1) || !AudioItem.areSame(servicePlaylist.getItem(selectedPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedPosition = newPlaylist.indexOf(currentItem);
                            if (selectedPosition == -1) {
                                selectedPosition = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            selectedPosition = -1;
                        }
                    }
                    // A position of -1 or one past the end leaves the new list's own selection in
                    // place.
                    if (newPlaylist.isValidIndex(selectedPosition)) {
                        newPlaylist.setCurrentIndex(selectedPosition);
                    }
                }
                // Copying the player state lets rows in the new list show play or pause correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Replaces the service's list and resets its start index.
            audioService.startIndex = 0;
        }
    }

    /**
     * Called by the metadata and track-info callback classes; the UI work is posted to the
     * main-thread handler so it can touch dialogs. The task and pending item are cleared at once
     * so a save in the meantime does not restart the lookup.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds and prepares it again, which restarts a lookup.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, track);
                    // New info always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Called after the dialog is shown; its result is not used.
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. A non-empty resolved track gives the item title plus its
     * description after a blank line, and a five-line block of online state, current and unique
     * listeners, peak, maximum and bitrate. Otherwise only the title shows. Artist, album and year
     * are set empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack track) {
        String shoutcast;
        // Compares by reference with ResolvedTrack.empty(), so only that exact object counts as no
        // result.
        if ((track != null) && (track != ResolvedTrack.empty())) {
            String separator = System.getProperty("line.separator");
            // With an empty description the title is used alone, with no trailing separators.
            trackInfoTitle = track.getDescription().length() > 0 ? item.title + separator + separator + track.getDescription() : item.title;
            // Status 0 reads as offline and any other value as online; the listener counts are
            // boxed for the format strings.
            shoutcast = new StringBuilder()
                    .append(getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description always fills the description section, whatever the track
        // resolved to.
        trackInfoDescription = item.description;
    }

    /**
     * True when the URI is non-null and differs from lastBadUrl; with lastBadUrl null, any
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadUrl);
    }

    /**
     * Sequential mode shows the shuffle icon in the muted tint, shuffle mode in the accent color;
     * any other mode falls back to the plain icon in the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                // Shuffle keeps the current drawable and only changes its color.
                case SHUFFLE:
                    color = accentColor;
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
     * Repeat off shows the plain icon in the tint, one-track mode the repeat-one icon in the
     * accent, and all-tracks mode the plain icon in the accent; other values reset to the plain
     * icon in the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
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
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Set last, so this filter decides the final color for the three named modes.
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through the preference-first getters and updates both indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, updates the icon,
     * saves the mode under PLAYLIST_MODE and toasts the message if one is given. Menu selections
     * pass null and stay silent; the indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local list immediately.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when it does not already share its order with
            // the local list; with no local list it is always reshuffled.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before any later
                // getShuffleMode call reads it.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, local list, icon, saved REPEAT_MODE
     * preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told through its own setter rather than through its playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * holds this activity's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded even when the view is missing, so the text is still saved with the instance
        // state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the row, hands the list to the service and sends a play command with the row index.
     * Nothing is sent unless the adapter has an item at that position and the service is
     * connected. If not yet bound, a bind with the same intent is started and the controls refresh
     * when it connects.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The selection is updated even when nothing can be played, so the row still shows as
            // current.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup doubles as a bounds check on the position.
        if (((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action name comes from the service, so the command matches that service's own
            // play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next refreshControls treat the title as
            // stale and fetch the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Bound for the first time with the play intent; onServiceConnected then refreshes
                // the controls.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the seek bar and buttons are updated at once.
            refreshControls();
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then handles a pending auto-play once the service is
     * connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as its context, row click listener and row
            // context-menu listener, plus the row layout for this list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452017));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // An explicit track is started only if the service is stopped, or paused on a
            // different list; either way the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending flag there is nothing to start, and
                // autoPlayPending is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on this same list, so nothing restarts and the
                // user's paused track is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            // Reached only when a request was handled, whether or not it actually played.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike the activity-private one used for the list position; it
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode. Because the saved lookup defaults to OFF when nothing was stored,
     * the fallbacks to the playlist, the service or OFF run only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored name matches no constant;
        // setRepeatMode only stores enum names.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        // Missing keys read as SEQUENTIAL, so a first run starts with shuffle off.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first visible row saved by saveListPosition, or to row 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        // getPreferences gives a file private to this activity class, separate from the mode
        // preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, along with the playlist's player state and current index,
     * when the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row was fully visible, for example an empty list, so 0 is stored
            // instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager is treated as a phone, so ringtone entries stay available in
     * that case.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the mounted state counts; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show the spinner; with no item yet, the request is
     * stored and onCreateOptionsMenu starts it once the menu exists.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The request has been carried out, so it is not saved for later.
            refreshSpinnerActive = false;
        } else {
            // Start the spinner once the menu item exists
            refreshSpinnerActive = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always drops any stored request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Synchronizes the seek bar, times, title and play/pause buttons with the service. When the
     * service holds this list the bar is enabled and, once prepared, filled from its duration and
     * position; otherwise everything resets to 0:00 and the no_track title.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration in the same units as getCurrentPosition,
                    // so progress and position line up.
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the view is uncached, no text is stored, or
                    // the stored text is the placeholder, so an error message already shown is
                    // kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 from the service means no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Restarts the one-second position loop; it stops on its own when playback
                        // stops.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    // Not prepared yet, so the bar starts at zero until a state broadcast arrives.
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags seek, and only while the
                // service still holds this list; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returns early so the reset branch below does not run.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Another list or no service: the controls are cleared and disabled so they cannot
            // seek someone else's track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Ensures the time label is visible and not frozen in the hidden phase of a blink.
            stopBlink();
            // Rows are redrawn so none of them keeps a playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the timer that toggles the current-time view; used while playback is paused.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Does nothing if the time view was never found, since there is no view to make visible
        // again.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            // Forces the label visible, because the blink may have stopped in its hidden phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds nothing to the superclass; the saved values are read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so the next restoreListPosition can return to
        // it.
        super.onPause();
        // Save the current list position
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    /**
     * Writes the dialog, title and playlist flags under the keys onCreate reads back; keep both
     * sides in step when adding a key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the activity state
        super.onSaveInstanceState(savedInstanceState);

        // Set our saved instance values if we are recreating the view
        if (pendingItem != null) {
            // Only written when a lookup is pending, so onCreate sees null otherwise and does not
            // restart one.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner request still waiting for its menu item survives recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change before delegating.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu, forces the share item into the action bar or removes it, and
     * keeps the refresh item only when refreshNeeded; a stored spinner request is started here
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share menu item
        if (shareInActionBar) {
            // Share is always shown as an action with its own icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without sharing in the action bar the share item is dropped from the menu.
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // The item is cached so showRefreshSpinner and hideRefreshSpinner can expand and
            // collapse it later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                // Starts the spinner that was requested before the menu existed.
                showRefreshSpinner();
            }
        } else {
            // The refresh item will not be active
            refreshItem = null;
            // Remove the menu item
            menu.removeItem(R.id.refresh);
        }

        // Return default options menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each current mode just before the menu opens, so the
     * radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare the shuffle mode submenu
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Only two entries exist: off for SEQUENTIAL and on for any other shuffle mode.
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = modeMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Prepare the repeat mode submenu
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Select the appropriate current menu item
                int itemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = modeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Pass through to super
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu; handled entries return true, and anything else, including the
     * shuffle entries after they run, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle selected menu item
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so it can be restored after the expanded list
                // replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always answers with a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Sends the service's own stop action; without a connection it does nothing but is
                // still handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries change the mode silently but leave handled false, so the
            // superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Starts empty so the fallback below can tell whether anything was found.
                String message = "";
                // Shares the service's now-playing text while it is prepared, otherwise the
                // selected list item, and finally the app's label when both give
                // nothing.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder title is not shared; only real now-playing text is.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    // Only shareable items add their URL, after a space when a title came first.
                    if ((selectedItem != null) && selectedItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += selectedItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    // Not prepared: the selected row is described by formatNowPlaying instead.
                    message = formatNowPlaying(selectedItem);
                }
                if (message.length() == 0) {
                    // When neither source gave text, the app title is shared instead.
                    message = getString(R.string.listening_to, ArtUtils.getAppTitle(this, appColor));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(emailIntent);
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the superclass.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Reads the player type, binds the audio service unless a bind is already up or pending,
     * registers the three local receivers, then refreshes the controls.
     */
    @Override
    public void onStart() {
        // Establish a connection to the audio service
        super.onStart();

        // Read on every start so a preference change made elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the music service
        if (!serviceBound && !serviceStarting) {
            // Set before binding so a second onStart cannot bind again before the connection
            // callback arrives.
            serviceStarting = true;
            // The START action is sent with the bind intent; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent serviceIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.START", null, this, AudioService.class);
            // Player type 0 is passed explicitly, the same value used for the play intents.
            serviceIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for status updates from the audio service
        if (audioReceiver == null) {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter intentFilter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registration through the local manager means only broadcasts sent in this
                // process reach the receiver.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register the receiver for status updates from the SetRingtoneService class
        if (ringtoneReceiver == null) {
            // Listens for the set-ringtone service's success and error results.
            IntentFilter intentFilter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register the receiver for status updates from the PlaylistManager class
        if (playlistReceiver == null) {
            // Listens for loaded, not-loaded, saved, expanded and error results from the playlist
            // manager.
            IntentFilter intentFilter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs before the binding connects, so with no service yet it shows the stopped layout;
        // onServiceConnected refreshes again.
        refreshControls();
    }

    /**
     * Tears down in order: save the playlist, cancel the sync task, stop the blink, unbind,
     * unregister receivers, drop cached views and hide the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the play list
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writers
            // do not race on the playlist file.
            if (!Audio452017_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the sync task, if it is running
        if (syncTask != null) {
            // cancel(true) may interrupt the background pass; onPostExecute then skips the redraw.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Runs before the views are dropped so the time label is left visible.
        stopBlink();
        // Disconnect from the background audio service
        if (serviceBound || serviceStarting) {
            // Unbinding is also done when only a bind is pending, because bindService already
            // registered the connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered and nulled so onStart registers a fresh one next time.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI references
        titleView = null;
        // Cleared so the next refresh finds the views again instead of reusing old references.
        seekBar = null;

        // Stop the play list spinner
        hideRefreshSpinner();
    }

    /**
     * For expandable lists, refreshes the ad and resumes the manager's work from its stored
     * status: an expanded list is expanded again and a saved one is reloaded with a one-day age
     * limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestart();

        if (playlistExpandable) {
            // Ad refresh is tied to expandable playlists here.
            AdManager.refresh();
            // Get the playlist status
            PlaylistStatus status = Audio452017_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop the metadata update thread
        if (metadataTask != null) {
            // Cancelling stops the callback from later reaching a destroyed activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Cleared so nothing tries to restart the lookup.
        pendingItem = null;

        // Clean up references
        audioService = null;

        // Pass through to superclass
        super.onDestroy();
    }

    /**
     * Receives toolbar swatch colors from the base class. A background of -1 leaves the controls
     * bar as it is; the highlight goes to applyToolbarTheme, where -1 again means derive from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int highlight) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The inflated controls bar kept the music_controls id, which is why it is found by
            // that id here.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(highlight);
    }

    /**
     * Refreshes a dialog each time it is shown. For track info it copies the fields into the view;
     * for the progress dialog it starts the lookup for pendingItem, which is why a lookup resumes
     * when the dialog is restored after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped if the dialog is being prepared while no info is meant to be shown.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set the title
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the track_has_no_title string.
                            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Set the artist if available
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        // Each section is a heading, a divider line and a text; all three are
                        // shown together when the value is non-empty and hidden with GONE
                        // otherwise, so empty sections take no space.
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // setTrackInfo always leaves artist, album and year empty, so these three
                        // sections stay hidden for info built there.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the album if available
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the year if available
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the SHOUTcast if available
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Set the description if available
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Scroll to our previous position once the view has been drawn
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling right away could be clamped to the old content
                                // height.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Chooses how to fetch info: live streams use MetadataTask unless the URL is the last
            // rejected one, asset items read their file descriptor through AssetInfoTask, and
            // other items use ResolveUrlTask. Each task is stored in metadataTask so it can be
            // cancelled.
            case DIALOG_GET_TRACK_INFO:
                // Start reconstruction of the metadata thread, if we still need it
                final AudioItem item = pendingItem;
                // A null item means the request was lost, which is reported through the error
                // runnable below.
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // The track is a live stream
                        if (hasNewHtml(item.url)) {
                            // pendingItem stays set while the task runs so a save in the meantime
                            // keeps the request.
                            pendingItem = item;

                            // The listener keeps the item so the result can be shown for it
                            // through showTrackInfo.
                            MetadataTask.Listener listener = new Audio452017_MetadataListener(this, item);

                            MetadataTask trackInfoTask = new MetadataTask(listener);
                            metadataTask = trackInfoTask;
                            // The stream URL is the task's only input.
                            trackInfoTask.execute(new String[]{item.url});
                        } else {
                            // The track is bad, so nothing else to do
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    } else {
                        // Tracks that are not live streams all report through the
                        // TrackInfoCallback interface, whichever task runs.
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio452017_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when set. Example: folder
                                // "music" and URL "a.mp3" open "music/a.mp3" in the assets.
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // Opening can fail, for example for a missing or compressed asset;
                                // the catch below handles that.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Couldn't load the asset file for some reason
                                metadataTask = null;
                                // On failure the pending state is cleared first so the posted
                                // runnable does not find a lookup still in progress.
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio452017_TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Otherwise resolve the track from its URI
                            ResolveUrlTask resolveUrlTask = new ResolveUrlTask(listener);
                            metadataTask = resolveUrlTask;
                            // Items that are neither live streams nor assets are resolved from
                            // their URL.
                            resolveUrlTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted rather than run directly, so it happens after the dialog
                        // preparation finishes.
                        handler.post(new Audio452017_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the two dialogs by id; any other id is left to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog supplies its own container; the view
                // is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Pressing OK or cancelling both clear the flag, so a later save will
                            // not reopen the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate because the lookup gives no progress figures.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out cancels the running task and removes the dialog so the next
                    // request rebuilds it; with no task running, nothing happens.
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Finishes a storage permission request. Codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound for the stored row when permission was granted; a denial does nothing, other
     * codes go to the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Individual permission result
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the row stored before the request, since the result carries no
                    // position.
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Individual permission result
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Individual permission result
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other permission
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the work so the stored row cannot be reused by a later result.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed, the
     * stored request continues into the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a dialog cancelled in the meantime will have
                // cleared them.
                if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        // Every result, including code 50, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again once the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        // Add an ad if this is the free version
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title taken from the same string resource as the toolbar title.
        return getString(R.string.Audio452017_activity_title);
    }

    /**
     * Plays the clicked row; negative positions, such as a row that is no longer bound, are
     * ignored.
     */
    @Override
    public final void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The item id carries the row position and the group id picks the
     * action; Menu.FIRST is 1, so ringtone is group 1, notification 2, alarm 3, share 4 and track
     * info 6, matching onContextItemSelected.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Invalid positions give no entries at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // With an item, the header is its title and the track-info entry is offered;
                // without one, a generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // Ringtone is only offered on devices with a phone, matching the check in
                // setRingtoneOrSound.
                if (isPhoneCapable()) {
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a row context-menu entry: the item id is the row position and the group id selects
     * the action. Handled groups return true even when a guard skipped the work; unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position comes from the item id set in onCreateRowContextMenu.
        int position = menuItem.getItemId();

        // Since the position of the list item could have changed since the context menu was created, make sure the position is still valid
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 check write-settings access first: with it the storage check runs
                // at once, without it the settings screen is opened first.
                case 1:
                    // Check write permissions and, if we don't already have them, request them
                    if (ringtoneAllowed) {
                        // The matching request code, 1, 2 or 3, is passed on so later steps know
                        // which sound to set.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's formatted text, falling back to the app title when it is
                    // empty; missing playlist or item gives an error toast instead.
                    if (shareAllowed) {
                        Intent emailIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlaying = formatNowPlaying(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ArtUtils.getAppTitle(this, appColor));
                                }
                                emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (emailIntent != null) {
                            startActivity(emailIntent);
                        }
                    }
                    break;
                case 6: {
                    // Show track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            // Preparing this dialog starts the lookup for pendingItem, so the item
                            // must be set before showDialog.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Start downloading the selected track and play when the download completes
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded.
                        if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                            // This intent will be called from a PendingIntent in an AudioCacheService after the cached track has been downloaded
                            int requestCode = IdGenerator.next();
                            // A pending intent is built that starts AudioService with this row
                            // once the cache service finishes the download.
                            Playlist thisPlaylist = playlist;

                            // Create the intent
                            String itemTitle = item.title;
                            // The intent carries the row index, player type 0, the playlist id and
                            // the manager's preferences name so the service can locate the list
                            // when it fires.
                            Intent playIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_MANAGER_PREFIX", Audio452017_PlaylistManager.getPrefsName());
                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TITLE", itemTitle);
                            }
                            // Create a pending intent to load the playlist before playing the track
                            Intent savedPlaylistIntent = Audio452017_PlaylistManager.createLoadIntent(this, "Audio452017_playlist.json");
                            // A nested pending intent asks the manager to load the saved playlist,
                            // since the activity may be gone by the time the download ends; a
                            // fresh request code keeps it distinct from other pending intents.
                            playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), savedPlaylistIntent, 0));

                            // Place the intent into a pending intent for the AudioCacheService to execute when the track is downloaded
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With the cache service bound it is asked directly; otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY true and the
                            // pending play intent attached.
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // The two boolean arguments come before the pending intent
                                    // that plays the track when the download ends.
                                    audioCacheService.requestDownload(item.url, false, true, pendingPlayIntent);
                                } else {
                                    // The application context keeps the intent free of this
                                    // activity.
                                    Intent downloadIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                eventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Downloads without playing, directly through the bound service or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        // Add the selected track to the cache
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url);
                            } else {
                                Intent downloadIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Stop downloading the selected track if it is in progress or queued
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }
                case 14:
                // Both groups simply play the row.
                case 15: {
                    playTrackAt(position);
                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause this track if it is selected in the playing list
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                        // Pauses only when this row is the current track of the list the service
                        // holds; otherwise the entry does nothing.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop this track if it is selected in the playing list
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                        // Same guard as the pause entry: only the service's current row of this
                        // list can be stopped here.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Needs both the service and the playlist; without either, the entry does
                    // nothing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean notify = false;
                        // The row's cache priority is reset whether or not this row is the one
                        // playing, but the playing track is also rewound to 0 first.
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // The playing row is rewound to the start before its cache priority is
                            // reset.
                            audioService.seekTo(0);
                            // Reset the track's cache priority
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
                            }
                            notify = true;
                        } else if (audioCacheService != null) {
                            // Reset the track's cache priority
                            audioCacheService.setItemPriority(playlist.getItemUri(position), 0);
                            // For any other row only the priority is reset, and only when the
                            // cache service is bound.
                            notify = true;
                        }
                        if (notify) {
                            // Rows are redrawn so the change in priority shows.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Remove this track from the cacher
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Removes the row's file from the cache directly or through a
                                // DELETE intent when the cache service is not bound.
                                audioCacheService.deleteCache(item.url);
                            } else {
                                Intent deleteIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Try the superclass
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Reached after any handled group, so the menu counts the entry as consumed.
            return true;
        }
        // A position of -1 is passed to the superclass without acting on it.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop become service intents; prev
     * and next go to the service when it holds this list and otherwise just move the local
     * selection; the two indicators cycle the shuffle and repeat modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands over the list before playing so the service plays this activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's selected row, or row 0 when there is no playlist.
                    startIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Sent even if the service is playing another list.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track itself, and its broadcasts
                // update the screen.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        // Otherwise only the highlighted row moves, and the list is redrawn to
                        // show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Manual advance, so the playlist applies its rules for user-driven moves.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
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
     * Background pass that reconciles cache records with the playlist: saved or downloaded records
     * are checked against their files, queued downloads restart when caching is allowed, and
     * playing states are corrected to match the service. The activity field must be set before
     * execute, and the result tells onPostExecute whether rows need redrawing.
     */
    final class SyncCacheTask extends AsyncTask {

        /**
         * Reference to the owning activity; the pass reads its playlist and both services through
         * it.
         */
        Audio452017 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns a Boolean that is true when any cache record was changed; the loops stop early
         * once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Check the cache records and update their statuses if necessary
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // File checks require a Wi-Fi connection; without one, every saved or downloaded
                // record is treated as missing its file.
                boolean streamAllowed = NetworkUtils.isWifiConnected();
                boolean cacheAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Only when the service holds this list are playing states compared with the
                    // service's current item.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in so no row matches as
                    // current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Records are only inspected for items the cache service knows about.
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                // Is this item in the cache?
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record whose file has disappeared, or that cannot be
                                // checked without a Wi-Fi connection, is marked unsaved.
                                if (cacheItem.saved) {
                                    // Is the saved file still available in the cache directory?
                                    boolean stillAvailable = streamAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
                                    // A saved record that fails the check is unsaved.
                                    if (!stillAvailable) {
                                        // The file is no longer available for some reason, so unsave it
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Is there a matching file in the cache directory?
                                    boolean hasFile = streamAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
                                    // A downloaded but unsaved record is marked saved when its
                                    // file exists and reset to NONE when it does not; either way
                                    // the record changed.
                                    if (hasFile) {
                                        // The file is still available in the cache directory, so save it
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        // The file was deleted for some reason, so set status to none
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the record fetched above, before this pass
                                // changed it.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Restart queued downloads when caching is allowed
                                if (cacheAllowed && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            // Restarts only cacheable items that are not live
                                            // streams, the same conditions used for manual
                                            // downloads.
                                            activity.audioCacheService.download(item.url);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isPlaying || !isCurrentItem) {
                                        // The record is marked as playing even though it is not the currently playing item for the current playlist, so stop this item
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record is rewritten from the live service state
                            // on every pass: streaming, playing or paused.
                            if (isPlaying && isCurrentItem) {
                                CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.NONE;
                                if (activity.audioService.isPlaying()) {
                                    // Streaming and playing are told apart by whether the service
                                    // is streaming.
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheItemStatus.PAUSED;
                                } else {
                                    // Don't know which state this is, so skip to the next item
                                    continue;
                                }
                                // Any state other than playing or paused skips the write for this
                                // item.
                                activity.audioCacheService.setItemState(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not started
                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run; no playing states are touched.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                // Is this item in the cache?
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // Is the saved file still available in the cache directory?
                                    boolean stillAvailable = streamAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
                                    if (!stillAvailable) {
                                        // The file is no longer available for some reason, so unsave it
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Is there a matching file in the cache directory?
                                    boolean hasFile = streamAllowed && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists());
                                    if (hasFile) {
                                        // The file is still available in the cache directory, so save it
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        // The file was deleted for some reason, so set status to none
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed into a Boolean for onPostExecute.
            return changed;
        }

        /**
         * Runs on the main thread and redraws the list when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns audio service broadcasts into screen updates, but only while the service holds this
     * activity's list, so broadcasts about another list leave the screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked once for every action, before the action is looked at.
            if (!isPlayingCurrentPlaylist()) {
                // If we're not playing the selected track list, don't do anything
                return;
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state
                String newState = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.STATE");
                intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(newState)) {
                    // Stopped resets the bar and time, shows play, stops the blink and blanks a
                    // real title while keeping the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button at once, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes all controls, which also restarts the position loop.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek position
                if (seekBar != null) {
                    // The position is pushed by the service; 0 is used when the extra is missing.
                    int position = intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the current track title
                String newTitle = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the placeholder; a real title arriving while stopped is
                // blanked unless the current text is already the placeholder.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the title while playback is stopped
                            newTitle = "";
                        }
                    }
                }
                // Stored through setTrackTitle so the value is also saved with the instance state.
                setTrackTitle(newTitle);
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title; a missing message leaves the title
                // as it is.
                String message = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Display the error message
                    setTrackTitle(message);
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
     * Recognizes the set-ringtone result and error actions and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's playlist,
     * keep the user's modes, go to the service and redraw the list; a failed load triggers an
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one; a service with no list counts as playing it.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // Keep the user settings for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap so the new list keeps the user's choice
                // instead of its saved defaults.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot instead of in the broadcast.
                Playlist newPlaylist = Audio452017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A null result leaves the current playlist and controls unchanged.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Synchronize the list with the current playlist
                    refreshPlaylistAdapter();

                    // Make sure the shuffle and repeat indicators are showing correctly
                    updateModeIcons();

                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    // When the service was on the old version of this list, it is switched to the
                    // new object even if syncServicePlaylist returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the controls
                    refreshControls();
                    // Update our start/stop buttons
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // Restores the blink when the new list is the one the service has paused.
                        startBlink();
                    }
                }
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the current PlaylistManager did not load the playlist, then request it to expand
                expandPlaylist();
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, taken before the swap.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // Keep the user settings for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Rebuild the playlist using the expanded list of items
                Playlist newPlaylist = Audio452017_PlaylistManager.getCurrentPlaylist();
                // An expansion with no result still ends in hiding the spinner below.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Synchronize the list with the current playlist
                    refreshPlaylistAdapter();

                    // Make sure the shuffle and repeat indicators are showing correctly
                    updateModeIcons();

                    // Switches the service to the expanded list when it was on the old one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the spinner never stays after an
                // expansion finishes.
                hideRefreshSpinner();
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melrolio.BeethovenClassicalMusicFree.Audio452017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra names no PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the screen; other error statuses are
                            // ignored.
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

}
