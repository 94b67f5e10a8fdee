/*
 * Drives each of five music screens through Robolectric as a user would, one parameter row per
 * screen, and checks what the screen and the shared AudioService show afterwards. Every test
 * begins from setUp's launch through the host. Interaction helpers act on a view or menu and then
 * call run(); waitFor also advances the main looper's clock first. The host, its application and
 * its service outlive any one activity, so tests that destroy and relaunch the screen see the
 * state the service kept. Track titles come from the screen's own string-array resources.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen used as a user uses it, started from its launcher entry, with AudioService and the
 * playlist manager running as the device would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Each row is screen name, a title that must be visible somewhere in the window, and the track
     * count; "{0}" labels each run by screen name. Tests read track(2), so every listed screen
     * needs at least three tracks.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {"Audio451538", "Symphonies", 3},
                {"Audio451548", "Piano Sonatas", 3},
                {"Audio451996", "Concertos", 3},
                {"Audio452017", "Chamber Music", 3},
                {"Audio452038", "Overtures", 5},
        });
    }

    private final String screen;
    private final String title;
    private final int tracks;
    /**
     * One host per test instance; app, service and otherServices are read from it as the object is
     * built and stay the same across start() calls.
     */
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private final AudioService service = host.service;
    private final List<Intent> otherServices = host.otherServices;
    /**
     * Replaced on each start(), so activity always refers to the latest launch, while views
     * fetched earlier still belong to the destroyed one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen, String title, int tracks)
    {
        this.screen = screen;
        this.title = title;
        this.tracks = tracks;
    }

    @Before
    public void setUp()
    {
        start();
    }

    /** Starts the screen as the launcher does. */
    private void start()
    {
        controller = host.launch(screen);
        activity = controller.get();
    }

    private void run()
    {
        host.run();
    }

    private void waitFor(long millis)
    {
        // Moves the main looper's clock forward by millis and runs whatever becomes due by then,
        // before the usual run().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * The return type is inferred at each call site, so a wrong target type throws
     * ClassCastException there; an absent id gives null.
     */
    private <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    private void click(int id)
    {
        view(id).performClick();
        run();
    }

    private void menu(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    /**
     * Skips the real context menu: the item id carries the row and the group id picks the action,
     * and onContextItemSelected is called directly. The tests use groups 1 (ringtone), 3 (alarm),
     * 4 (share) and 6 (track info).
     */
    private void rowMenu(int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    private RecyclerView list()
    {
        return view(R.id.recycler);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private String track(int row)
    {
        // Resolves the array by name, for example "Audio451548_track_titles"; an unknown name
        // makes getIdentifier return 0 and getStringArray then throws Resources.NotFoundException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))[row];
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; a match counts only if it
     * and every ancestor are visible, and a hidden match lets the search go on with later
     * siblings.
     */
    private static boolean shows(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void playRow(int row)
    {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which ends
        // in a NullPointerException here; the extra 100 ms lets delayed work after the tap run.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
        waitFor(100);
    }

    @Test
    public void opensWithTitleTracksAndControls()
    {
        // The whole decor view is searched, since the title need not sit inside the list.
        assertTrue(shows(activity.getWindow().getDecorView(), title));
        assertEquals(tracks, list().getAdapter().getItemCount());
        assertTrue(shows(list(), track(2)));
        assertTrue(view(R.id.play).isShown());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysWithTitleTimesAndPauseButton()
    {
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals(track(1), service.getCurrentItem().title);
        assertEquals(track(1), text(R.id.track_title));
        // For row 1 the test expects a 3000 ms track: the seek bar's max is the duration in
        // milliseconds and the total reads 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertTrue(view(R.id.pause).isShown());
        assertTrue(!view(R.id.play).isShown());
    }

    @Test
    public void controlsPauseResumeStepAndStop()
    {
        playRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(view(R.id.play).isShown());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        // The wait lets the next track start before its title is read.
        waitFor(100);
        assertEquals(track(1), text(R.id.track_title));
        click(R.id.prev);
        waitFor(100);
        assertEquals(track(0), service.getCurrentItem().title);
        // Dragging the seek bar to its middle seeks there.
        SeekBar bar = view(R.id.seekbar);
        // Midpoint of the area between paddings: with width 300 and paddings of 10, x = 10 + 280 /
        // 2 = 150. A down then an up at x acts as a tap that moves the thumb there.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        run();
        // Half of a 3000 ms track is 1500 ms, with 100 ms allowed either way; 1.5 s shows as 0:01,
        // whole seconds rounded down.
        assertEquals(1500, service.getCurrentPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(view(R.id.play).isShown());
    }

    @Test
    public void shuffleAndRepeatChangeTintToastAndSurviveARestart()
    {
        // Kept from the first launch; after the restart its filter stands for shuffle-on and is
        // compared with the new screen's indicator.
        ImageView shuffle = view(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The activity is torn down fully before start() relaunches it; the modes asserted next
        // come from the same service object.
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(((ImageView) view(R.id.indicator_shuffle)).getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsListeningTo()
    {
        playRow(2);
        menu(R.id.share);
        // getNextStartedActivity consumes the queued intent, so the later call sees only the share
        // from rowMenu.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, track(2)), sent.getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(4, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith(
                app.getString(R.string.listening_to, track(0))));
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception
    {
        // Track 0's asset path comes from the screen's "_track_files" array, which is indexed like
        // "_track_titles".
        String file = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()))[0];
        try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
            // The shadow retriever keys metadata by data source, built from this descriptor,
            // offset and length, so only a retriever opened on that same range sees these tags.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ludwig van Beethoven");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "1808");
        }
        rowMenu(6, 0);
        // Polls for dialog id 2 for at most 250 × 20 ms = 5 s of real time, idling the main looper
        // each pass; if it never appears, assertNotNull fails.
        for (int i = 0; i < 250 && shadowOf(activity).getDialogById(2) == null; i++) {
            Thread.sleep(20);
            waitFor(0);
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        assertNotNull(info);
        assertTrue(info.isShowing());
        assertEquals("Ludwig van Beethoven", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1808", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(track(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneWalksThePermissionStepsAndStartsTheService()
    {
        writeSettings(AppOpsManager.MODE_IGNORED);
        rowMenu(1, 1);
        // Write settings first: the confirm dialog leads to the system's settings screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Allowed before the result is delivered, as if the user granted it on the settings
        // screen; the next step is the storage request with code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage: the permission request, granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, matching the grant on the shadow.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        run();
        Intent started = otherServices.get(0);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // Type 1 is RingtoneManager.TYPE_RINGTONE; the item id 1 selects track 1.
        assertEquals(1, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(track(1), ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        // With both granted, an alarm sound goes straight to the service.
        rowMenu(3, 0);
        // Type 4 is RingtoneManager.TYPE_ALARM; with both permissions held no dialog or request
        // comes first.
        assertEquals(4, otherServices.get(1).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    private void writeSettings(int mode)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void goToCurrentTrackAnswers()
    {
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackGoesOnWhenTheScreenIsLeftAndTheControlsShowIt()
    {
        playRow(1);
        controller.pause().stop().destroy();
        assertTrue(service.isPlaying());
        // Its notification leads back to the screen.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        start();
        assertEquals(track(1), text(R.id.track_title));
        assertTrue(view(R.id.pause).isShown());
    }

    @Test
    public void controlsWithoutAPlaylistAnswerWithAnError()
    {
        controller.pause().stop().destroy();
        // The manager is still busy with an earlier load, so the screen starts with no playlist.
        app.getSharedPreferences("com.melrolio.BeethovenClassicalMusicFree." + screen + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        start();
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
