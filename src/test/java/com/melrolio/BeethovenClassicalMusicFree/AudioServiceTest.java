/*
 * Tests AudioService with Robolectric's ShadowMediaPlayer, where every track except one missing
 * URL prepares in 100 ms and plays for 3 s of the looper's clock. setUp records each state,
 * now-playing text, position and error broadcast as a short string, binds to the service as a
 * screen would and hands it the Audio451538 playlist. Tests send play, pause, next, previous and
 * stop intents through onStartCommand and advance the main looper's clock, so a track's end
 * arrives exactly when the clock passes 3 s after preparing. playThrough and the shuffle test read
 * which index is current after each preparation to learn the order that was played.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String MISSING = "http://127.0.0.1/missing.ogg";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // The device knows every track but MISSING: each plays for 3 s after 100 ms of preparing.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> source.equals(DataSource.toDataSource(MISSING)) ? null : new ShadowMediaPlayer.MediaInfo(3000, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Each event is the part of the action after its last dot, a space, and one extra
                // chosen by suffix; for example "STATE_CHANGED Playing" or "POSITION_CHANGED
                // 1500", with the error message as the fallback.
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + (action.endsWith("STATE_CHANGED")
                        ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : action.endsWith("TEXT_CHANGED") ? intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
                        : action.endsWith("POSITION_CHANGED") ? intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                        : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // As a screen does: bind, then hand over its playlist.
        service = (AudioService) ((ServiceBinder) service.onBind(new Intent())).serviceReference.get();
        playlist = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio451538_track_files,
                R.array.Audio451538_track_titles, R.array.Audio451538_track_descriptions, R.array.Audio451538_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index means the extra is left out, as for pause, next, previous and stop.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Zero-length idle runs only the tasks already due, without moving the clock.
        idle(0);
    }

    private void idle(long millis)
    {
        // Advances the main looper's clock by the given time and runs whatever falls due, such as
        // the 100 ms preparation or the 3 s end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title(int index)
    {
        return playlist.getItem(index).title;
    }

    @Test
    public void playsPausesResumesStepsSeeksAndStops()
    {
        send(service.getPlayAction(), 1);
        idle(100);
        // The text is set before preparing starts; Playing follows once the 100 ms has passed.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED " + title(1), "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertEquals(title(1), service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        // Previous needs another 100 ms of preparation before the current item is read.
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(title(1), service.getCurrentItem().title);

        service.seekTo(1500);
        idle(0);
        assertEquals("POSITION_CHANGED 1500", events.get(events.size() - 1));
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service gives -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    /** Plays track 0 to its end, then each later end, and gives the tracks played in turn. */
    private List<Integer> playThrough(int ends)
    {
        List<Integer> played = new ArrayList<>();
        send(service.getPlayAction(), 0);
        // At most ends + 1 rounds, each 100 ms to prepare and 3000 ms to play out; the loop ends
        // early once playback stops. For example, playThrough(5) with three tracks and no repeat
        // records 0, 1, 2 and then finds the service stopped.
        for (int i = 0; i <= ends && !service.isStopped(); i++) {
            idle(100);
            played.add(playlist.getCurrentIndex());
            idle(3000);
        }
        return played;
    }

    @Test
    public void repeatModeDecidesWhatFollowsATracksEnd()
    {
        // With the playlist's initial repeat mode, playback stops after the last of the three
        // tracks.
        assertEquals(List.of(0, 1, 2), playThrough(5));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Two ends give three rounds, each replaying track 0.
        assertEquals(List.of(0, 0, 0), playThrough(2));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Three ends give four rounds, wrapping from the last track back to 0.
        assertEquals(List.of(0, 1, 2, 0), playThrough(3));
    }

    @Test
    public void shuffledPlaylistFollowsItsShuffledOrder()
    {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        // Stepping with next from -1 records the shuffled order the service is expected to follow.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        List<Integer> played = new ArrayList<>();
        send(service.getPlayAction(), order.get(0));
        for (int i = 0; i < 3; i++) {
            idle(100);
            played.add(playlist.getCurrentIndex());
            idle(3000);
        }
        assertEquals(order, played);
        // With repeat not set, playback stops once the last of the three shuffled tracks ends.
        assertTrue(service.isStopped());
    }

    @Test
    public void trackThatFailsToPlayBroadcastsError()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test/list", "Test");
        service.setPlaylist(builder.addTracks(new String[] {MISSING}, new String[] {"Missing"}, new String[] {""},
                new String[] {"file"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("ERROR "));

        // The list holds a single track, so index 5 has no item.
        send(service.getPlayAction(), 5);
        assertEquals("ERROR " + context.getString(R.string.error_could_not_get_selected_item), events.get(events.size() - 1));
    }
}
