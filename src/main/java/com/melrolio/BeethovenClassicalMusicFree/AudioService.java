/*
 * Screens and the system reach the service two ways: through the binder for direct getter and
 * setter calls, and through onStartCommand intents for the player actions. Each track goes through
 * play, which releases any previous MediaPlayer, builds a new one and prepares it asynchronously.
 * onPrepared then starts it, onCompletion advances the Playlist, and onError or a failed setup
 * ends in fail. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it. A static instance and the pending playlist fields let a playlist loaded on
 * another thread resume a requested PLAY on the main thread.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled files from the assets and the others from
 * their URLs. Screens bind to it with the START intent, hand it their Playlist and drive it with
 * the actions its getters return; it reports its state, position, now-playing text, track changes
 * and errors as local broadcasts, and stays in the foreground with a notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Set only by setState: Preparing in play, Playing in onPrepared or a resume, Paused by PAUSE,
     * and Stopped by stop, fail or a missing item. Its name travels as EXTRA_STATE.
     */
    public enum PlayerState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Shared namespace for all actions, extras and broadcasts below, so they cannot clash with
     * other apps' intents.
     */
    private static final String PREFIX = "com.melrolio.BeethovenClassicalMusicFree.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** The track a PLAY intent without a track index starts from. */
    public int startIndex;
    private boolean autoStart;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * methods check it before touching player.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Never null, because setNowPlayingText turns a null text into "".
     */
    private String nowPlayingText = "";
    /** The playlist a PLAY intent asked for before the service held it, and its track. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is non-null.
     */
    private int pendingIndex;

    /**
     * A playlist manager loaded a saved playlist: a service waiting for that list to play one of
     * its tracks takes it and plays. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // The volatile field is read once, so the whole callback works on a single service even if
        // onDestroy clears instance meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting moves the work from the manager's thread to the main looper, where every
            // other player call runs.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A list that doesn't match the pending id is ignored. Clearing the id first
                    // means a second load of the same list won't restart playback.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist into this one. The screen hands the new list to the
     * service itself, so nothing is to be done here.
     */
    static void onPlaylistExpanded(Playlist expanded) {}

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Main-looper handler, so posted runnables run on the same thread as the lifecycle and
        // MediaPlayer callbacks.
        handler = new Handler(Looper.getMainLooper());
        // Set here and cleared in onDestroy; onPlaylistLoaded does nothing while it is null.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless Playing. While Preparing the player hasn't started yet, and
            // onPrepared will still start it.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when next reports that it moved to another track.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // PREVIOUS always replays the current index, even if previous left it unchanged,
                // so the track restarts.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent)
    {
        // A PLAY without a track index starts from startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // True only when the intent names a list other than the one held, or the service holds
        // none.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A track of a list the service doesn't hold: the list is loaded first, and
            // onPlaylistLoaded plays the track once it arrives.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            }
            return;
        }
        // Resume without re-preparing. This needs Paused, the same index and the very same item
        // object. Example: paused on track 2, PLAY with index 2 calls start, while PLAY with index
        // 3 calls play(3).
        if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()
                && currentItem == playlist.getItem(index)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        play(index);
    }

    private void play(int index)
    {
        // Releasing first keeps at most one MediaPlayer alive and resets prepared before the new
        // track loads.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            currentItem = null;
            setState(PlayerState.Stopped);
            // Distinguishes having no playlist from an index the playlist couldn't resolve.
            broadcastError(getString(playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist));
            return;
        }
        // The index is stored before preparing, so next and previous work from this track even if
        // preparation fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened relative to the playlist's folder. Try-with-resources closes
                // the descriptor as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.url))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The early return skips the track-changed broadcast and the foreground notification.
            fail(e.toString());
            return;
        }
        // Falls back to the URL when the title is null or empty.
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.url);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        // Goes after setNowPlayingText, so the notification shows the new track's text.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Unlike fail, stop also ends the service; fail leaves it running for the bound screens.
        stopForeground(true);
        stopSelf();
    }

    private void fail(String message)
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        broadcastError(message);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so prepared never outlives its MediaPlayer.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // TRACK_COMPLETED lets the playlist apply its repeat and shuffle rules. When it won't
        // advance, the service stops and leaves the foreground.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer doesn't also call onCompletion
        // and advance the list.
        fail(getString(R.string.error_could_not_play, nowPlayingText));
        return true;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Static calls that arrive after this see no service.
        instance = null;
        super.onDestroy();
    }

    private Notification buildNotification()
    {
        // Notification channels exist only from Android O; creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Only called from play after the item lookup succeeded, so playlist is non-null here.
        // Without an owner class, the notification opens nothing.
        if (playlist.ownerClassName != null) {
            // Reopens the owning screen and marks that the launch came from the notification.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private Intent broadcast(String action)
    {
        // Every broadcast carries CATEGORY_DEFAULT.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        // Mirrors the state into the playlist, so holders of the playlist can read it without the
        // service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The player type is always sent as 0.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcastError(String message)
    {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** Whether a track is loaded, so its position, duration and now-playing text hold. */
    public boolean isPrepared()
    {
        return prepared;
    }

    /** Whether the current track plays from the network rather than from a file here. */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    public int getCurrentPosition()
    {
        // Returns -1 before preparation; getDuration does the same.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        // Seeks before preparation are dropped. The broadcast carries the requested position, not
        // a position read back from the player.
        if (prepared) {
            player.seekTo(millis);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, reports OFF; getShuffleMode likewise reports SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist the mode is dropped, because it is stored only in the playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }
}
