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
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each screen used as a user uses it, started from its launcher entry, with AudioService and the
 * playlist manager running as the device would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {"Audio451538", "Symphonies"},
        });
    }

    private final String screen;
    private final String title;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen, String title)
    {
        this.screen = screen;
        this.title = title;
    }

    @Before
    public void setUp()
    {
        // The device: every track plays for 3 s after 100 ms of preparing, and a bundled file's
        // descriptor is known by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState("mounted");
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        start();
    }

    /** Starts the screen as the launcher does. */
    private void start()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
                try {
                    controller = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                activity = controller.get();
                run();
                return;
            }
        }
        throw new AssertionError("no launcher entry for " + screen);
    }

    /** Runs the services the screen started, as the device would, and what the main thread has. */
    private void run()
    {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                IntentService manager = (IntentService) Robolectric.buildService(classNamed(name), intent).create().get();
                manager.onStartCommand(intent, 0, 1);
                handle(manager, intent);
            }
        }
    }

    private static Class<? extends android.app.Service> classNamed(String name)
    {
        try {
            return Class.forName(name).asSubclass(android.app.Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void handle(IntentService manager, Intent intent)
    {
        try {
            java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void waitFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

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
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))[row];
    }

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
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
        waitFor(100);
    }

    @Test
    public void opensWithTitleTracksAndControls()
    {
        assertTrue(shows(activity.getWindow().getDecorView(), title));
        assertEquals(3, list().getAdapter().getItemCount());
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
        waitFor(100);
        assertEquals(track(1), text(R.id.track_title));
        click(R.id.prev);
        waitFor(100);
        assertEquals(track(0), service.getCurrentItem().title);
        ((SeekBar) view(R.id.seekbar)).setProgress(1000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(view(R.id.play).isShown());
    }

    @Test
    public void shuffleAndRepeatChangeTintToastAndSurviveARestart()
    {
        ImageView shuffle = view(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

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
        String file = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()))[0];
        try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ludwig van Beethoven");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "1808");
        }
        rowMenu(6, 0);
        for (int i = 0; i < 50 && shadowOf(activity).getDialogById(2) == null; i++) {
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
        rowMenu(1, 1);
        // Write settings first: the confirm dialog leads to the system's settings screen.
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        // Then storage: the permission request, granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(track(1), ((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        // With both granted, an alarm sound goes straight to the service.
        rowMenu(3, 0);
        assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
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
