package com.melrolio.BeethovenClassicalMusicFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The device side of the app under Robolectric: it starts a screen from its launcher entry, binds
 * the screen to a running AudioService, and runs the services the screen starts.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    /** The intents of services other than AudioService and the managers, in the order started. */
    final List<Intent> otherServices = new ArrayList<>();

    /**
     * Must be built inside a Robolectric test and before any launch, so these settings cover every
     * player and bind.
     */
    AppHost()
    {
        // Every track plays for 3 s after 100 ms of preparing, and a bundled file's descriptor is
        // known by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Storage reads as mounted, so code that checks it goes on as it would on a device.
        ShadowEnvironment.setExternalStorageState("mounted");
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands back this instance's binder, so the screens and the tests
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Starts the screen as the launcher does. */
    ActivityController<? extends Activity> launch(String screen)
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The leading dot keeps a name that merely ends the same, such as XAudio452017, from
            // matching.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        classNamed(entry.activityInfo.name, Activity.class),
                        new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup();
                // setup() creates, starts and resumes the screen; run() then carries out what that
                // posted and started.
                run();
                return controller;
            }
        }
        // Only screens with a launcher entry can be started here.
        throw new AssertionError("no launcher entry for " + screen);
    }

    /** Runs what the main thread has and the services started, as the device would. */
    void run()
    {
        // Idles before each service, so work posted by the last one, which may start more
        // services, runs first. Ends when nothing is left to start.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService is never rebuilt; its intents go to the one instance the screens
                // are bound to.
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                // Each intent gets a new manager, and onHandleIntent runs on this thread, so the
                // job is done before the loop goes on.
                IntentService manager = Robolectric.buildService(classNamed(name, IntentService.class), intent).create().get();
                try {
                    // onHandleIntent is protected, so it is looked up on IntentService and called
                    // by reflection. The call still reaches the manager's override.
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                // These are kept, not run, so tests can check what else was started.
                otherServices.add(intent);
            }
        }
    }

    private static <T> Class<? extends T> classNamed(String name, Class<T> type)
    {
        try {
            // A name that is not a class, or not of the given type, fails the test.
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
