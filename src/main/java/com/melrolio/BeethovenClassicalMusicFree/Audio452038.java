/*
 * Activity that lists one playlist's tracks above a bar of player controls, and drives a separate
 * audio service through a bound connection plus start intents. The playlist is either built here
 * from resource arrays or obtained from a playlist manager service that loads, expands and saves a
 * file and answers with local broadcasts. Each list that arrives is handed to the audio service,
 * keeping the service's current track when both lists match. Service broadcasts then update the
 * seek bar, the time labels, the play and pause buttons and a blinking time label while paused.
 * Row context menus set system sounds after permission checks, share tracks, control a download
 * cache and fetch track info shown in dialogs whose state survives recreation through the saved
 * bundle.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.Manifest;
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
 * Receives clicks from the control bar buttons and row clicks and context-menu requests from
 * PlaylistAdapter, so all user input for the list and the controls comes through this class.
 */
public class Audio452038 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener
{
    /**
     * These codes serve as permissionRequestCode values and also as the request codes passed to
     * requestPermissions, which is why onRequestPermissionsResult can switch on them directly.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; DIALOG_GET_TRACK_INFO
     * is the progress dialog shown while info is fetched, DIALOG_TRACK_INFO the dialog showing the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; passed as the maximum age when loading the
     * saved playlist file, and replaced by 0 when track info is being restored.
     */
    private static final long PLAYLIST_CACHE_MAX_AGE = 86400000L;

    /**
     * getActivityTypeForAnalytics returns this value, and getEventName builds "audio_event" from
     * it.
     */
    private static final String EVENT_TYPE = "Audio";

    /**
     * Both the resource-built list in onCreate and the shell list in expandPlaylist get this id,
     * so lists from either path carry the same identifier.
     */
    private static final String PLAYLIST_IDENTIFIER_KEY = "Audio452038/playlist_5";
    private static final String PLAYLIST_FILENAME = "Audio452038_playlist.json";

    /**
     * Keys in the shared preferences from getPrefs; the stored values are enum name() strings that
     * the load methods turn back with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    static private boolean showTips = true;

    /**
     * Static, so one reachability checker is shared by every instance of this activity; used only
     * by isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle; besides being restored after recreation, it is compared
     * with the no_track string to tell whether a track title is showing.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it in place
     * and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects; while it is null, cache actions fall back to start
     * intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheStateTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; fillTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored through the instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The item whose track info is being fetched or shown */
    AudioItem pendingTrackItem;
    /** A reference to the task that gets track info */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Read by isNewTrackInfo and carried through the saved bundle; volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastInfoUrl;
    /**
     * True when the resource arrays describe an expandable list; then the playlist comes from the
     * manager, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayFirst;
    /** Whether the container activity is just replacing a configuration-initiated instance */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;
    /** Whether the user is viewing track info */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet fetched; onCreate fills it from ArtUtils, and the share paths pass it to
     * getAppTitle.
     */
    int appColor = -1;
    /**
     * Together with pendingTrackIndex, records which sound assignment waits on a permission
     * answer; -1 in both means nothing is pending, and every exit from the permission flow resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial value only; applyToolbarColor replaces both colors in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * serviceStarted records that a bind was requested and serviceBound that the connection
     * arrived; onStop unbinds when either is set, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Menu switches checked both when the row context menu is built and when an item from it is
     * handled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility state for the blink timer; each tick applies it to the time label and then flips
     * it, so the label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper, the
     * main thread for an activity.
     */
    private final Handler uiHandler = new Handler();
    /** The last known display rotation */
    private int lastRotation = -1;
    /** The track to play once the playlist and the service are ready */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The reference's get() may give null; the checks below and elsewhere allow for an
            // unset audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Runs first so the controls show the service's state even when no playlist is ready
            // yet.
            updateSeekBar();

            // If the service is paused on this list when the activity connects, the time label
            // starts blinking at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service list is adopted only if it is the same list, so activity and
                // service then share one object and its current index; a different list is left
                // alone so the service keeps playing it. An empty or missing service list receives
                // this activity's list instead.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An autoplay track from the launch intent wins over autoPlayFirst; both are
                // cleared so playback starts only once per request.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Mode icons are refreshed after the connection because getShuffleMode and
            // getRepeatMode may fall back to the service's values.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The shared cache file is selected before this activity's own cache file is merged
            // into it.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio452038_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Losing the cache connection drops the observer; cacheService itself keeps its last
            // value.
            cacheObserver = null;
        }
    };

    /** Toggles the current time label to make it blink while paused */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before the time label was looked up do nothing, and then blinkVisible does not
            // flip.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and the time label once a second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every second through seekBar.postDelayed while the service
            // reports playing, and stops at the first tick where the service is not playing or
            // seekBar is null; onStop clears seekBar, which ends the loop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known. Then the label is
                    // reset to "0:00", while the seek bar still receives the -1 as given.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Private methods --------------------------------------------------------------------------------

    private String buildTrackLabel(AudioItem track)
    {
        // Builds the sharing text for a track. With a title, present artist, album and year are
        // added in parentheses, comma separated: title "Song", artist "Band", album "Live" gives
        // "Song (Band, Live)". A shareable track then gets a space and its URL appended. Without a
        // title the URL alone is used, and with neither the text stays empty. The result is always
        // wrapped in the listening_to string, so it is never empty.
        String text = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String createdBy = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = createdBy != null && createdBy.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += createdBy;
                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (track.isShareable())
                    text = (title.length() > 0 ? title + " " : title) + track.url;
                else
                    text = title;
            }
            else
            {
                String url = track.url;
                if (url != null && url.length() > 0)
                    text = track.url;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Starts a sound assignment that needs storage write permission. When permission is missing,
     * the request is stored and either a rationale dialog or the system prompt is shown; the
     * answer arrives in onRequestPermissionsResult with the sound code as request code. When
     * permission is held, the code is mapped to a RingtoneManager type, for example
     * SET_NOTIFICATION_SOUND to TYPE_NOTIFICATION, and the set-sound service starts.
     */
    private void setSoundWithPermission(int sound, int trackIndex)
    {
        permissionRequestCode = sound;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Declining or cancelling this dialog clears the pending request, so a later
                // answer cannot act on a stale row index.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio452038.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending request stays stored here and at the next return, because the
                // permission answer arrives later.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            return;
        }

        // Codes other than the three SET_ values match no case and only clear the pending state.
        switch (sound)
        {
            case SET_RINGTONE:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_SOUND:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_SOUND:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Asks the playlist manager to load the saved playlist file if it is no older than
        // maxAgeMilliSecs; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // the latter leads to expandPlaylist.
        Intent listIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.action.LOAD",
                null, this, Audio452038_PlaylistManager.class);

        listIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        listIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(listIntent);
    }

    /**
     * Fill the track info fields shown by the track info dialog
     */
    private void fillTrackInfo(AudioItem item, ResolvedTrack info)
    {
        // Fills the dialog fields from a resolved track. With real info, the description follows
        // the title after a blank line, and the status text lists online or offline (status other
        // than 0 counts as online), current and unique listeners, peak, maximum and bitrate, one
        // per line. The != test compares references, so only the exact object returned by empty()
        // takes the plain branch. Artist, album and year are always emptied, so onPrepareDialog
        // hides those sections.
        String status;
        if (info != null && info != ResolvedTrack.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getDescription()
                    : item.title;
            status = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task reference and the pending item at once, so a progress-dialog cancel from now
     * on does nothing. The dialog swap is posted to uiHandler so callers on any thread can use
     * this method.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack info)
    {
        trackInfoTaskRef = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true; the scroll offset is reset so a new
                    // dialog opens at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only retints the icon in the accent color and keeps the current drawable; every
        // other mode resets the drawable and uses the muted icon tint.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handle operation of the shuffle mode, including updating the icon and saving the new mode
     *
     * @param shuffleMode The new shuffle mode
     * @param message an optional message (for toast)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to the activity list and to the service's list, shuffling when SHUFFLE
        // is chosen, then updates the icon, stores the mode name in preferences and shows the
        // optional toast. Choosing SEQUENTIAL only changes the mode field; no reorder is done
        // here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is reshuffled only when it does not share its play order with the
            // activity's list. This avoids shuffling the same order twice after playlist.shuffle().
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value at once when
                // onClick runs again.
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Update the repeat icon based on the current mode
     *
     * @param repeatMode the current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat drawable in the icon tint, ONE_TRACK the repeat-one drawable
        // in the accent color, and ALL_TRACKS the plain drawable in the accent color; any other
        // value is drawn like OFF.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Only the last setColorFilter call stays in effect, so ALL_TRACKS ends up
                    // tinted with accentColor.
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handle operation of the repeat mode, including updating the icon, saving the new mode value, and optionally a toast
     *
     * @param repeatMode The new mode
     * @param message an optional message to put in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the activity list, updates the icon, stores the mode
        // name and shows the optional toast; a null message or an empty one shows nothing.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing without a button goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show the pause button while this playlist is playing, the play button otherwise
     */
    private void updatePlayButtons(boolean playing)
    {
        // The pause button is shown only when the service is playing this activity's list; in
        // every other case the play button is visible, so exactly one of the two shows once both
        // are found. Both are looked up lazily on first use.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String path)
    {
        // False when no cache service is connected or the path is null or empty; otherwise the
        // cache service turns the name into a file path that is checked on storage.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemFilePath(path)).exists();
    }

    private boolean isNewTrackInfo(String url)
    {
        // A null lastInfoUrl makes any non-null URL count as new; a null URL is never new.
        return url != null && !url.equals(lastInfoUrl);
    }

    private void requestWriteSettingsPermission(int sound, int trackIndex)
    {
        // Stores the pending request and offers the system screen that grants write-settings
        // access to this app's package; onActivityResult with REQUEST_WRITE_SETTINGS then
        // continues into setSoundWithPermission. Declining or cancelling clears the pending
        // request.
        permissionRequestCode = sound;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melrolio.BeethovenClassicalMusicFree"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track when it's the same list
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded list to the service. When the service's list differs from the
        // activity's list and also from the new list, the method returns without touching the
        // service. Otherwise the service's current index is kept if it still points at the
        // service's current item; if not, the current item is searched in the new list by item and
        // then by URL. A valid result becomes the new list's current index, and the service's
        // player state is copied before the list is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }

                    // Indexes found in the service list are used in the new list unchanged; -1 or
                    // an index past the new list's end leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playerState = audioService.getState();
            }

            // When the service has no list yet, the new list is handed over directly, with no
            // index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // A single Toast is reused and only its text replaced, so a quick series of mode toggles
        // updates one toast instead of queuing several.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply the toolbar text color to the player controls; -1 takes it from the toolbar theme
     */
    private void applyToolbarColor(int color)
    {
        // A color of -1 means use the text color of the toolbar theme; if no toolbar theme
        // attribute is set, accentColor keeps its old value. iconTint is then a secondary color
        // derived from the accent when the theme is present, and the accent itself otherwise.
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        }
        else
            accentColor = color;

        iconTint = accentColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);

        // Transport controls, the title and both time labels get the accent; the shuffle and
        // repeat icons get the muted tint, until updateShuffleIcon or updateRepeatIcon accents an
        // active mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    private void startSetSoundService(int trackIndex, int type)
    {
        // Checks run in order: external storage mounted, playlist present, valid row with an item,
        // item not a live stream, and telephony present when a ringtone is asked for. The first
        // failed check shows a long toast and stops. Only the three RingtoneManager types reach
        // this method, so getSoundTypeName does not throw here.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);

                if (track != null)
                {
                    if (track.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the track, the playlist's folder and the sound type; its
                    // result comes back as a RINGTONE_SET or ERROR broadcast caught by
                    // SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_ITEM", track);
                    ringtoneIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(ringtoneIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        // The label is looked up on first use and cached; onStop does not clear this cache.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void playTrack(int index)
    {
        // Plays a row. The track is taken from the adapter, so the adapter must hold this
        // playlist, and recyclerView must already exist. The list is handed to the service, which
        // is started with the PLAY action and the row index. If the service is not bound, it is
        // bound again and the method returns; onServiceConnected then updates the seek bar.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the label up again.
            titleView = null;

            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName()
    {
        // With EVENT_TYPE "Audio" this returns "audio_event".
        return (EVENT_TYPE.toLowerCase() + "_event");
    }

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, for example "Invalid type: 7".
        int nameResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(nameResId);
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the label view cannot be found, so the no-track check in
        // updateSeekBar still works.
        statusText = title;            // Also used to detect that nothing is playing
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void expandPlaylist()
    {
        // Rebuilds the list from the resource arrays through the playlist manager. A playlist
        // carrying the id, the stored modes and this class name is registered with the manager
        // before the EXPAND intent is sent with the resource array ids, the file name and a
        // save-after flag. The spinner started here stops on PLAYLIST_EXPANDED or on an ERROR
        // whose status is ERROR_EXPANDING.
        Intent expandIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio452038_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_IDENTIFIER_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio452038_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio452038_track_files);
        expandIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio452038_track_titles);
        expandIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio452038_track_descriptions);
        expandIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio452038_track_types);
        expandIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // The first call creates the adapter with the row layout; later calls only swap the
        // playlist, keeping the adapter and its listeners.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio452038));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved scroll position is applied after the adapter has the list, so a position
        // within the new list's range can be reached.
        restoreListScroll();

        // Autoplay requests are honored only once both the list and the service exist; until then
        // they stay stored for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // A requested autoplay starts only when the service is stopped, or when it is
                // paused on a different list. This avoids restarting a track the service is
                // already holding.
                boolean currentFile = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentFile))
                    playTrack(autoPlayTrack);

                // For example autoPlayTrack 3 with the service paused on this same list does not
                // restart playback, yet the request is still cleared.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean currentFile = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentFile))
                    playTrack(0);
            }

            // Cleared even when playback did not start, so a later reload of the list does not
            // start track 0.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by activities using this name; list scroll state instead
        // goes to getPreferences, which is private to this activity.
        return getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored value wins: loadSavedRepeatMode returns OFF when nothing is stored, so the
        // fallbacks below run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Works like getRepeatMode: preferences first, with SEQUENTIAL as the stored default, and
        // the list, the service and then SEQUENTIAL only when there are no preferences.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Attempt to load a RepeatMode value from persistent storage
     *
     * @return the RepeatMode or null if there are no preferences
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
        // setRepeatMode writes only name() values.
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Attempt to load a ShuffleMode value from persistent storage
     *
     * @return the ShuffleMode or null if there are no preferences
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        // As in loadSavedRepeatMode, a stored string that is not a ShuffleMode name makes valueOf
        // throw.
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll()
    {
        // Reads the row saved by saveListState; 0 when none was saved, which scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) appears when no row is fully visible, such as an empty list; it is
            // stored as 0 so restoreListScroll never scrolls to -1.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        // The player state and current index are stored only when a playlist
                        // exists; restoreListScroll reads back just the scroll row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        // Resets progress and label to zero for a stopped player; the total time and the max are
        // left as they were.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist()
    {
        // Gate for most service-driven updates: true only when the service is known and plays a
        // list isSameAs this activity's list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From Android 6.0 (API 23) changing system settings needs a special grant the user gives
        // on a settings screen; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none. This hides the ringtone menu entry and refuses ringtones on devices without a
        // phone.
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isStorageMounted()
    {
        // True only in the MEDIA_MOUNTED state; read-only and unmounted storage both count as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // Before the options menu exists the request is only remembered in progressPending, which
        // onCreateOptionsMenu acts on and the saved bundle carries across recreation.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshAnimation()
    {
        // Also clears a remembered request, so a spinner requested before the menu existed will
        // not start later.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    private void updateSeekBar()
    {
        // Looked up again on each call because onStop clears seekBar; the listener is set again
        // each time for the same reason.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With this list active, the bar is enabled and, once the service is prepared, its
            // max, position, time labels and title come from the service; a position of -1 shows
            // as 0 and "0:00". The progress updater is posted only while the service is playing.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when nothing is shown yet or the no-track text
                    // is shown, so an error message set earlier is not overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // setProgress calls from the updater also reach onProgressChanged with
                        // fromUser false; the check keeps them from seeking the service. A drag
                        // while another list plays moves only the label.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayButtons(audioService.isPlaying());
                return;
            }

            // With another list or no service, every control is reset, the title reads no_track,
            // blinking stops and the rows are redrawn so no row keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        // The current playlist is registered with the manager before the SAVE intent, which names
        // the file to write; completion comes back as PLAYLIST_SAVED.
        Intent saveIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.action.SAVE",
                null, this, Audio452038_PlaylistManager.class);

        saveIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio452038_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIcons()
    {
        // Uses the same sources as the mode getters, so icons match what the menus show as
        // checked.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking()
    {
        // Stops only when the time label is known, and makes it visible again so it is not left
        // hidden by a tick.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Row callbacks ------------------------------------------------------------------------------------

    @Override
    public void onRowClick(int rowIndex)
    {
        // Negative indices, such as NO_POSITION, are ignored instead of reaching the playlist.
        if (rowIndex < 0)
            return;

        playTrack(rowIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int rowIndex)
    {
        // The group id names the action and the item id carries the row index;
        // onContextItemSelected reads both back. Groups 1, 2, 3, 4 and 6 are ringtone,
        // notification sound, alarm sound, share and track info.
        if (playlist != null && playlist.isValidIndex(rowIndex))
        {
            AudioItem track = playlist.getItem(rowIndex);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the row has an item; without one the menu gets a
                // generic header and still offers the sound and share entries.
                menu.add(6, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, matching the check in
            // startSetSoundService.
            if (showRingtoneMenu && hasTelephony())
                menu.add(1, rowIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(2, rowIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(3, rowIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, rowIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // Overridden methods ----------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio452038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_TYPE;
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

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static checker shared by all instances, with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; write access is checked again, and a stored request resumes
        // only when both the code and the row are set. Without access the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play hands the list to the service and starts at the list's current index, or 0 with no
        // list; pause and stop just send the matching service actions.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", index);
                        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();

                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause:
                {
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

                case R.id.stop:
                {
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

                case R.id.prev:
                {
                    // Prev and next go to the service only when it plays this list; otherwise they
                    // move the list's cursor without playing and redraw the rows so the new
                    // current row shows.
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

                case R.id.indicator_shuffle:
                {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set by onCreateRowContextMenu; NO_POSITION means no row,
        // and the item goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only records the row's item and shows the progress dialog; onPrepareDialog
        // starts the actual fetch.
        if (groupId == 6)     // Track info
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    pendingTrackItem = track;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logClick = false;

        switch (groupId)
        {
            // Sound entries first secure write-settings access, then storage permission inside
            // setSoundWithPermission.
            case 1:     // Ringtone
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(SET_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE, itemId);
                }
                break;

            case 2:     // Notification sound
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(SET_NOTIFICATION_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
                }
                break;

            case 3:     // Alarm sound
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(SET_ALARM_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
                }
                break;

            case 4:     // Share track
                if (showShareMenu)
                {
                    Intent share = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String label = buildTrackLabel(track);
                            // buildTrackLabel always wraps its text in listening_to, so the
                            // app-title fallback here applies only if that formatted string itself
                            // comes out empty.
                            String message = label.length() == 0
                                    ? getString(R.string.listening_to, ArtUtils.getAppTitle(this, appColor))
                                    : label;

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (share != null)
                        startActivity(share);
                }
                break;

            // Download to cache and play: a PLAY intent naming the row, the playlist id, the
            // manager prefix and a pending reload of the playlist file is wrapped in a
            // PendingIntent and given to the cache download, to be sent when the download
            // completes. Each PendingIntent gets its own request code from IdGenerator, because
            // PendingIntents that differ only in extras and share a request code are matched as
            // one.
            case 11:     // Download to cache and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio452038_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.TITLE", title);

                        Intent loadIntent = Audio452038_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(track.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            logClick = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Save to cache downloads without autoplay; live streams and items not cacheable are
            // skipped without a message.
            case 12:     // Save to cache
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                            cacheService.download(track.url);
                    }
                }
                break;

            // Cancel needs the connected cache service; without it nothing happens.
            case 13:     // Cancel save to cache
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        cacheService.cancelDownload(track.url);
                }
                break;

            // Play and stop-and-play both go through playTrack, which restarts the service at the
            // chosen row.
            case 14:     // Play
            case 15:     // Stop and play
                playTrack(itemId);
                logClick = true;
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; for any other row they do nothing.
            case 16:     // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:     // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Play next: for the current track the service seeks to 0 and the item's cache
            // priority is set to 0; for any other row only the priority changes, and only when the
            // cache service is connected. Rows are redrawn when something changed.
            case 18:     // Play next
            {
                boolean update = false;
                if (audioService != null && playlist != null)
                {
                    boolean currentFile = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                    if (currentFile)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemPriority(playlist.getItemUri(itemId), 0);

                        update = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // Delete from cache goes through the connected service, or a DELETE intent when the
            // service is not connected.
            case 19:     // Delete from cache
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.melrolio.BeethovenClassicalMusicFree.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.FROM_URI", track.url);
                            startService(cacheIntent);
                        }
                        else
                            cacheService.deleteCache(track.url);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // The event name and title are only computed for the actions that set logClick, play and
        // download-and-play.
        if (logClick)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The control bar is inflated from its stub before any control lookup, because every
        // findViewById below depends on it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio452038_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id given in its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // recyclerView must exist after this point; several methods call getAdapter on it without
        // checking for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1)
            appColor = ArtUtils.getAppColor(this);

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // A restored pendingTrackItem means a fetch was running, so it also counts as getting
            // track info; that makes the playlist load below use a maximum age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects and updateSeekBar
            // can set its own.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay request; the track plays once the list and the service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Unless the playlist manager is already loading or expanding, the resource arrays decide
        // what happens. An expandable list is loaded from the manager file, with max age 0 when
        // track info is restored. Otherwise the list is built here from the resource arrays.
        if (!Audio452038_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452038_track_types,
                    R.array.Audio452038_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A fresh start loads a file up to one day old (86400000 ms); while track info is
                // shown or being fetched, the age limit is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_CACHE_MAX_AGE : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_IDENTIFIER_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio452038_track_files,
                        R.array.Audio452038_track_titles, R.array.Audio452038_track_descriptions,
                        R.array.Audio452038_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Stored shuffle and repeat modes override anything from the resource arrays.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is computed only on a fresh start;
            // after recreation it and refreshNeeded come from the saved bundle.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio452038_track_types, R.array.Audio452038_track_files);
            }

            // If the manager is expanding, the spinner starts now, so the PLAYLIST_EXPANDED
            // broadcast finds it running and stops it.
            if (Audio452038_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys in this activity adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Uses the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
        // and onSaveInstanceState reads for the scroll offset; OK and cancel both clear
        // showingTrackInfo.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next showDialog builds it again and onPrepareDialog starts a new fetch. With
                // no task running, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTaskRef != null)
                        {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is always shown as an icon when enabled; the refresh item stays only
        // while refreshNeeded is true, and a spinner requested earlier starts now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch, and drops the service reference so it is not used after
        // the activity is gone.
        if (trackInfoTaskRef != null)
        {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // The result is handled || super, so items returning false, such as the two shuffle
        // entries, also reach the superclass after being applied here.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the scroll position first, so the row can be restored when the
            // expanded list arrives.
            case R.id.refresh:
            {
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // Repeat menu entries are accepted only when a playlist exists; without one they pass
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    // Share what the service is playing, which may not be in this playlist
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildTrackLabel(playlist.getCurrentItem());

                // For example, with the service prepared and now-playing text "Song" on a
                // shareable item, the text is the listening_to string for "Song", a space and the
                // item URL; with no text at all, the app title is used.
                String message = text.length() == 0
                        ? getString(R.string.listening_to, ArtUtils.getAppTitle(this, appColor))
                        : text;

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(share);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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

        // Scroll state is saved each time the activity leaves the foreground, not only on refresh.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section is filled from its field; a null or empty field hides
        // that section's heading, line and text together. The description's scroll position is
        // posted so it applies after the view has been laid out.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);

                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);

                    if (descView != null)
                    {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);

                    if (descLine != null)
                        descLine.setVisibility(View.GONE);

                    if (descView != null)
                        descView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // For the progress dialog the fetch starts here. Live streams get a metadata task only
            // for a new URL; a URL seen before shows empty info at once. Assets are read through
            // an AssetFileDescriptor, and every other item goes through ResolveUrlTask. Each task
            // is kept in trackInfoTaskRef, so the dialog's cancel and onDestroy can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    if (isNewTrackInfo(item.url))
                    {
                        pendingTrackItem = item;

                        MetadataTask.Listener callback = new Audio452038_MetadataListener(this, item);

                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfo(item, ResolvedTrack.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoCallback callback = new Audio452038_TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTaskRef = task;

                    try
                    {
                        String url = item.url;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // With folder "audio" and URL "a.mp3" the path is "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // runnable posted for this item, and no task runs.
                        e.printStackTrace();
                        trackInfoTaskRef = null;
                        pendingTrackItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Audio452038_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                ResolveUrlTask task = new ResolveUrlTask(callback);
                trackInfoTaskRef = task;
                task.execute(new String[]{item.url});
                return;
            }

            // With no pending item, as after a recreation that lost it, the progress dialog is
            // removed in a posted runnable so this does not happen inside the prepare callback.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes; an unknown repeat mode checks
        // the off entry.
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null)
        {
            SubMenu shuffleMenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null)
        {
            SubMenu repeatMenu = repeatSubmenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the SET_ code used in setSoundWithPermission; a grant starts the
        // service for the stored row. Every answer, granted or not, clears the pending request
        // afterwards.
        switch (requestCode)
        {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react. A stored EXPANDED status expands again and SAVED reloads a
        // file up to one day old; any other status changes nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio452038_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_CACHE_MAX_AGE);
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
        // Marks that the activity is being replaced for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here are the ones onCreate reads back; the scroll offset is captured
        // only while the info dialog is showing and its view exists.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Binding uses the START action; the connection arrives later in onServiceConnected, so
        // updateSeekBar at the end of this method may run before the service is known.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.melrolio.BeethovenClassicalMusicFree.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so registrations pair with onStart and onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio452038_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        stopBlinking();
        // Unbinds and clears both flags, so the next onStart binds again.
        if (serviceBound || serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Prevent memory leaks
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the control bar background unchanged; the text color is passed on
        // as is, where -1 means use the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Subclasses --------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither action
         * changes this activity's state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_LOADED: updateService is decided before the list is replaced; it is true
            // when the service exists and has no list or plays a list isSameAs the old one. For
            // example, a service playing another list gives false, so that service keeps its list.
            // The loaded list then takes the stored modes, is synced with the service, shown,
            // saved again, and the seek bar and blink state are refreshed.
            String action = intent.getAction();
            if ("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio452038_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
                return;
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A missing or stale file leads to a full expansion from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // PLAYLIST_EXPANDED follows the same steps as the loaded case without saving here,
                // since the expand request asked the manager to save; the spinner always stops,
                // even if no list came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio452038_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melrolio.BeethovenClassicalMusicFree.Audio452038.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Only the ERROR broadcast with a status extra is read; PLAYLIST_SAVED does
                // nothing here.
                String status = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must be a PlaylistStatus name, or valueOf throws.
                    // Only ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every service broadcast is ignored unless the service plays this activity's list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.STATE");
                intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name, or valueOf throws. Preparing shows
                // the pause button and zeroes progress, Stopped resets and blanks the title unless
                // it already reads no_track, Playing rebuilds the seek bar and restarts the
                // updater, and Paused starts blinking. Rows are redrawn after each state change.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.melrolio.BeethovenClassicalMusicFree.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.melrolio.BeethovenClassicalMusicFree.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text while the service is
                // stopped and the title is not no_track becomes "", so a stopped player shows no
                // track name.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
                return;
            }

            // An ERROR broadcast replaces the title with its message; TRACK_CHANGED causes no
            // update here.
            if (!"com.melrolio.BeethovenClassicalMusicFree.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrolio.BeethovenClassicalMusicFree.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.melrolio.BeethovenClassicalMusicFree.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files on storage and the player state
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio452038 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Matches each row's cache entry to storage and to the player, and returns whether
            // anything changed. A saved entry stays saved only with Wi-Fi connected and its file
            // present. A downloaded entry becomes saved under the same test, or returns to NONE.
            // Queued entries are downloaded when downloads are allowed, and PLAYING or STREAMING
            // entries that are not the current track become STOPPED. Every loop stops early once
            // the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isItemPresent(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved)
                                {
                                    // A saved item whose file is missing, or any saved item while
                                    // Wi-Fi is not connected, loses its saved flag.
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemSaved(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemStatus.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheItemStatus state = cacheItem.status;
                                if (downloadAllowed && state == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (track.isCacheable() && !track.source.isLiveStream())
                                        activity.cacheService.download(track.url);
                                }
                                else if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingThis || !isCurrent))
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingThis && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemStatus.PLAYING);

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved and downloaded rules apply;
                    // continue skips the rows whose state stays unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.url;
                            if (activity.cacheService.isItemPresent(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved)
                                {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setItemSaved(url, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                        continue;

                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemSaved(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result)
        {
            // The background result is a Boolean; the rows are redrawn only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
