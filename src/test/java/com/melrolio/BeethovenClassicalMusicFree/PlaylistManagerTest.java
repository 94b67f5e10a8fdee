/*
 * Tests the playlist manager service of each of the five screens, driving it with the same intents
 * that screen sends and recording its broadcasts as "ACTION STATUS" strings. Screen bundles a
 * manager class with its static accessors through method references, so one test body can loop
 * over SCREENS. Intents run through the protected onHandleIntent by reflection, and the main
 * looper is then idled so the local broadcasts reach the receivers. The tests cover expanding from
 * resource arrays and saving, loading missing, fresh and stale files, cancels before and during
 * expansion, and building a playlist from a remote M3U list.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives each screen's playlist manager with the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PKG = "com.melrolio.BeethovenClassicalMusicFree.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, the age limit the load tests pass.
     */
    private static final long DAY = 86400000L;

    /** A screen's manager with the statics the screen calls on it. */
    private static class Screen
    {
        final String name;
        final Class<? extends IntentService> manager;
        final String playlistId;
        final Consumer<Playlist> setCurrentPlaylist;
        final Supplier<Playlist> currentPlaylist;
        /**
         * Reads the saved-list status; the Audio452038 manager is reached through loadStatus, the
         * others through readStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The screen's own load intent for a file name, used in place of the test's loadIntent,
         * which adds a maximum age.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        Screen(String name, Class<? extends IntentService> manager, String playlistId, Consumer<Playlist> setCurrentPlaylist,
                Supplier<Playlist> currentPlaylist, Function<ContextWrapper, PlaylistStatus> status,
                BiFunction<Context, String, Intent> loadIntent)
        {
            this.name = name;
            this.manager = manager;
            this.playlistId = playlistId;
            this.setCurrentPlaylist = setCurrentPlaylist;
            this.currentPlaylist = currentPlaylist;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        String file()
        {
            // For example "Audio452038_playlist.json", the file the manager saves to in the app's
            // files folder.
            return name + "_playlist.json";
        }
    }

    private static final Screen[] SCREENS = {
        new Screen("Audio451538", Audio451538_PlaylistManager.class, "Audio451538/playlist_1",
                Audio451538_PlaylistManager::setCurrentPlaylist, Audio451538_PlaylistManager::getCurrentPlaylist,
                Audio451538_PlaylistManager::readStatus, Audio451538_PlaylistManager::createLoadIntent),
        new Screen("Audio451548", Audio451548_PlaylistManager.class, "Audio451548/playlist_2",
                Audio451548_PlaylistManager::setCurrentPlaylist, Audio451548_PlaylistManager::getCurrentPlaylist,
                Audio451548_PlaylistManager::readStatus, Audio451548_PlaylistManager::createLoadIntent),
        new Screen("Audio451996", Audio451996_PlaylistManager.class, "Audio451996/playlist_3",
                Audio451996_PlaylistManager::setCurrentPlaylist, Audio451996_PlaylistManager::getCurrentPlaylist,
                Audio451996_PlaylistManager::readStatus, Audio451996_PlaylistManager::createLoadIntent),
        new Screen("Audio452017", Audio452017_PlaylistManager.class, "Audio452017/playlist_4",
                Audio452017_PlaylistManager::setCurrentPlaylist, Audio452017_PlaylistManager::getCurrentPlaylist,
                Audio452017_PlaylistManager::readStatus, Audio452017_PlaylistManager::createLoadIntent),
        new Screen("Audio452038", Audio452038_PlaylistManager.class, "Audio452038/playlist_5",
                Audio452038_PlaylistManager::setCurrentPlaylist, Audio452038_PlaylistManager::getCurrentPlaylist,
                Audio452038_PlaylistManager::loadStatus, Audio452038_PlaylistManager::createLoadIntent),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager broadcasts received, as "ACTION STATUS". */
    private final List<String> broadcasts = new ArrayList<>();

    private void listen(Screen screen)
    {
        // Each screen's receiver matches only its own action names, so receivers left from earlier
        // loop rounds never add to another screen's list.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + screen.name + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private IntentService create(Screen screen)
    {
        // Created but not started, so the test decides which intents reach onHandleIntent and
        // when.
        return Robolectric.buildService(screen.manager).create().get();
    }

    /** Runs the intent through the manager's worker method, as its worker thread would. */
    private void handle(Screen screen, IntentService manager, Intent intent) throws Exception
    {
        work(screen, manager, intent);
        // Local broadcasts are delivered through the main looper, so idling is needed before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void work(Screen screen, IntentService manager, Intent intent) throws Exception
    {
        // onHandleIntent is protected, so it is reached by reflection on the screen's manager
        // class.
        Method onHandleIntent = screen.manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private Intent intent(Screen screen, String action)
    {
        // An explicit intent to the screen's manager, with an action of the form
        // "<prefix><screen>.PlaylistManager.action.<name>".
        return new Intent(PKG + screen.name + ".PlaylistManager.action." + action, null, app, screen.manager);
    }

    private int array(Screen screen, String kind)
    {
        // Looks up an array such as "Audio451538_track_titles" by name; getIdentifier gives 0 when
        // no such array exists.
        return app.getResources().getIdentifier(screen.name + "_track_" + kind, "array", app.getPackageName());
    }

    /** The screen's expandPlaylist: hands over the empty playlist and asks for expanding and saving. */
    private Intent expandIntent(Screen screen, Context builderContext)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(builderContext);
        builder.id = screen.playlistId;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = PKG + screen.name;
        // The manager fills the playlist set here, so the modes and owner set on the builder must
        // survive the expansion.
        screen.setCurrentPlaylist.accept(builder.build());
        Intent intent = intent(screen, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
        intent.putExtra(EXTRA + "FILENAME", screen.file());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The screen's loadPlaylist. */
    private Intent loadIntent(Screen screen, long maxAge)
    {
        Intent intent = intent(screen, "LOAD");
        intent.putExtra(EXTRA + "FILENAME", screen.file());
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandBuildsEachScreensPlaylistFromItsArraysAndSavesIt() throws Exception
    {
        for (Screen screen : SCREENS) {
            broadcasts.clear();
            listen(screen);
            handle(screen, create(screen), expandIntent(screen, app));

            // Expanding and saving give exactly these two broadcasts, in this order.
            assertEquals(screen.name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(screen.name, PlaylistStatus.SAVED, screen.status.apply(app));
            assertTrue(screen.name, new File(app.getFilesDir(), screen.file()).exists());
            Playlist expanded = screen.currentPlaylist.get();
            assertEquals(screen.playlistId, expanded.id);
            assertEquals(PKG + screen.name, expanded.ownerClassName);
            assertEquals(Playlist.ExpandMode.AUTOMATIC, expanded.expandMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            String[] files = app.getResources().getStringArray(array(screen, "files"));
            // The first three tracks of every screen come from its arrays, in order, as bundled
            // assets.
            for (int i = 0; i < 3; i++) {
                assertEquals(files[i], expanded.getItem(i).url);
                assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(i).source);
            }
            // Only Overtures has a playlist entry: its bundled M3U list becomes its two tracks.
            assertEquals(screen.name, screen.name.equals("Audio452038") ? 5 : 3, expanded.size());
        }
        Playlist overtures = SCREENS[4].currentPlaylist.get();
        assertEquals("prometheus_overture.ogg", overtures.getItem(3).url);
        assertEquals("The Creatures of Prometheus Overture, Op. 43", overtures.getItem(3).title);
        assertEquals("Fidelio Overture, Op. 72c", overtures.getItem(4).title);
        assertEquals(AudioItem.TrackType.ASSET, overtures.getItem(4).source);
    }

    @Test
    public void loadAnswersMissingFreshAndStaleFiles() throws Exception
    {
        for (Screen screen : SCREENS) {
            broadcasts.clear();
            listen(screen);
            IntentService manager = create(screen);
            handle(screen, manager, loadIntent(screen, DAY));
            // No file has been saved yet for this screen, so the first load reports NOT_FOUND.
            assertEquals(screen.name, List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);

            // The screen's savePlaylist hands over its list and asks for a save.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, array(screen, "files"),
                    array(screen, "titles"), array(screen, "descriptions"), array(screen, "types"));
            builder.id = screen.playlistId;
            builder.ownerClassName = PKG + screen.name;
            Playlist saved = builder.build();
            screen.setCurrentPlaylist.accept(saved);
            Intent save = intent(screen, "SAVE");
            save.putExtra(EXTRA + "FILENAME", screen.file());
            handle(screen, manager, save);

            handle(screen, manager, loadIntent(screen, DAY));
            Playlist loaded = screen.currentPlaylist.get();
            // A load builds a new Playlist object rather than keeping the one that was saved.
            assertNotSame(saved, loaded);
            assertEquals(screen.playlistId, loaded.id);
            assertEquals(PKG + screen.name, loaded.ownerClassName);
            assertEquals(saved.size(), loaded.size());
            assertEquals(saved.getItem(2).url, loaded.getItem(2).url);
            assertEquals(saved.getItem(2).title, loaded.getItem(2).title);
            assertEquals(PlaylistStatus.FRESH, screen.status.apply(app));

            // Saved 25 hours ago: too old for the screen's 24 hours, though a load without limit takes it.
            File file = new File(app.getFilesDir(), screen.file());
            List<String> lines = Files.readAllLines(file.toPath());
            // Overwrites the save time kept on the file's first line with one 25 h back, that is
            // DAY plus 3,600,000 ms, which is beyond DAY.
            lines.set(0, "{\"timestamp\":" + (System.currentTimeMillis() - DAY - 3600000L) + "}");
            Files.write(file.toPath(), lines);
            // Clearing the current list first shows that the stale load leaves it empty instead of
            // keeping an old list.
            screen.setCurrentPlaylist.accept(null);
            handle(screen, manager, loadIntent(screen, DAY));
            assertEquals(PlaylistStatus.STALE, screen.status.apply(app));
            assertNull(screen.currentPlaylist.get());
            handle(screen, manager, screen.loadIntent.apply(app, screen.file()));

            assertEquals(screen.name, List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                    "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts);
            assertEquals(screen.playlistId, screen.currentPlaylist.get().id);
        }
    }

    @Test
    public void expandAfterACancelEndsCancelledOnce() throws Exception
    {
        for (Screen screen : SCREENS) {
            broadcasts.clear();
            listen(screen);
            IntentService manager = create(screen);
            // The cancel arrives through onStartCommand before the expand job runs.
            manager.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            handle(screen, manager, expandIntent(screen, app));

            // One error broadcast and nothing else: neither EXPANDED nor SAVED follows.
            assertEquals(screen.name, List.of("ERROR CANCELLED_EXPANDING"), broadcasts);
            assertEquals(screen.name, PlaylistStatus.CANCELLED_EXPANDING, screen.status.apply(app));
        }
    }

    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception
    {
        Screen screen = SCREENS[4];
        listen(screen);
        // The expansion stops where it opens the bundled M3U list, until the screen's cancel is in.
        final CountDownLatch opening = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        Context pausing = new ContextWrapper(app)
        {
            @Override
            public Context getApplicationContext()
            {
                // Returning the wrapper itself keeps asset access on the pausing context even when
                // the manager asks for the application context.
                return this;
            }

            @Override
            public AssetManager getAssets()
            {
                // Signals the test that the asset step is reached, then blocks for at most 10 s
                // until the cancel has been sent.
                opening.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.getAssets();
            }
        };
        final IntentService manager = create(screen);
        final Intent expand = expandIntent(screen, pausing);
        final Exception[] failure = new Exception[1];
        // work, not handle, runs on this thread, since idling the main looper must stay on the
        // test thread.
        Thread worker = new Thread(() -> {
            try {
                work(screen, manager, expand);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        assertTrue(opening.await(10, TimeUnit.SECONDS));
        // While the worker is blocked in getAssets, the status already reads EXPANDING.
        assertEquals(PlaylistStatus.EXPANDING, screen.status.apply(app));
        manager.onStartCommand(intent(screen, "CANCEL"), 0, 2);
        cancelled.countDown();
        worker.join(10000);
        // Any exception thrown inside the worker is passed back here so it fails the test.
        assertNull(failure[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, screen.status.apply(app));
        // No file was saved, since the cancel stopped the expansion before its save step.
        assertFalse(new File(app.getFilesDir(), screen.file()).exists());
    }

    @Test
    public void remoteM3uListBecomesStreamAndFileTracksAndAMissingListFailsTheBuild() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", exchange -> {
            // Two entries: a -1 duration entry pointing to a live URL, and a relative name that is
            // resolved against the list's own address.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Beethoven Radio\nhttp://127.0.0.1:9/live\n"
                    + "#EXTINF:125,Fidelio Overture\nfidelio.ogg\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist radio = new Playlist.PlaylistBuilder("radio", "Radio").addTracks(new String[] {base + "radio.m3u"},
                    new String[] {"Radio"}, new String[] {"Live and on demand"}, new String[] {"playlist"}).build();
            assertEquals(2, radio.size());
            assertEquals("http://127.0.0.1:9/live", radio.getItem(0).url);
            assertEquals("Beethoven Radio", radio.getItem(0).title);
            // The entry with duration -1 becomes a live-stream track titled from its EXTINF line.
            assertTrue(radio.getItem(0).source.isLiveStream());
            // The relative "fidelio.ogg" is resolved against the list's base URL and becomes a
            // FILE track.
            assertEquals(base + "fidelio.ogg", radio.getItem(1).url);
            assertEquals(AudioItem.TrackType.FILE, radio.getItem(1).source);

            // The server has no context for this path and answers 404, so build returns null.
            assertNull(new Playlist.PlaylistBuilder("radio", "Radio").addTracks(new String[] {base + "missing.m3u"},
                    new String[] {"Radio"}, new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }
}
