/*
 * Exercises AudioCacheService as the system would, by calling onStartCommand with its action
 * intents and then running each service it starts in turn. A local HttpServer answers every path
 * with a short Ogg body, or with an HTML page when the path holds "error", and it records the
 * Accept header of the last request. A local receiver records the save, error and file-not-found
 * broadcasts in the order they arrive. Every service controller a test creates is kept and
 * destroyed in tearDown. The last test works on AudioCacheMap directly, to check that a full map
 * evicts by priority.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melrolio.BeethovenClassicalMusicFree.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives AudioCacheService with its intents and runs the services it starts, as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.melrolio.BeethovenClassicalMusicFree.";
    private static final byte[] TONE = "OggS a short tone".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent.getAction());
        }
    };
    private HttpServer server;
    /**
     * Written on the server thread and read by the test, hence volatile.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws IOException
    {
        // Audio files, and an HTML error page for any path with "error" in it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every request path, so any file name the tests choose is
        // served.
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean html = exchange.getRequestURI().getPath().contains("error");
            byte[] body = html ? "<html>Not here</html>".getBytes() : TONE;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        // An intent that carries a category matches only a filter that lists it, so DEFAULT is
        // added for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadKeepsTheFileInTheCacheFolder() throws Exception
    {
        AudioCacheService cache = startCacheService();
        String uri = download(cache, "/symphony.ogg");

        CacheItem item = cache.getCacheItem(uri);
        File file = new File(cache.getItemFilePath(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertEquals(cache.getCurrentPath(), file.getParent());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // The screens find the file through the item's fileName.
        assertEquals(file.getPath(), cache.getItemFilePath(item.fileName));
        assertEquals("audio/*", acceptHeader);
        // Asked again, the kept file is answered at once and no download notice stays up.
        assertTrue(cache.download(uri));
        // No foreground notification is left after the second ask, which is answered from the kept
        // file.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void savedCacheIsReadBackByANewService() throws Exception
    {
        AudioCacheService cache = startCacheService();
        String uri = download(cache, "/symphony.ogg");
        send(cache, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(broadcasts.contains(P + "AudioCache.broadcast.SAVED"));

        AudioCacheService.registerCache("audio_cache.dat", null);
        send(startCacheService(), "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(cache.getItemFilePath(uri), loaded.getFilePath(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        AudioCacheService cache = startCacheService();
        String uri = download(cache, "/symphony.ogg");
        File file = new File(cache.getItemFilePath(uri));

        send(cache, "DELETE", "FROM_URI", uri);
        // The delete finishes on another service, so the test waits for the item to leave the
        // cache before checking the disk.
        await(() -> !cache.isItemCached(uri));
        assertFalse(file.exists());
        // After a delete the item stays known to the cache, back in READY rather than removed.
        assertEquals(CacheItemStatus.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFileKept() throws Exception
    {
        AudioCacheService cache = startCacheService();
        String uri = download(cache, "/error.ogg");

        assertEquals(CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.isItemCached(uri));
        // The cache folder must be empty, so the HTML body was not kept under any name.
        assertEquals(0, new File(cache.getCurrentPath()).list().length);
        assertTrue(broadcasts.contains(P + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void missingCacheFileGivesFileNotFound() throws Exception
    {
        // No file by this name was ever saved, so the load fails with both broadcasts.
        send(startCacheService(), "LOAD_CACHE", "FILENAME", "missing.dat");
        assertTrue(broadcasts.contains(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertTrue(broadcasts.contains(P + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception
    {
        AudioCacheService cache = startCacheService();
        String uri = url("/symphony.ogg");
        cache.download(uri);
        cache.cancelDownload(uri);
        // Two services were started in order: the download job, then the cancel.
        Intent job = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();

        // The cancel reaches the downloader while the job still waits in its queue.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        controllers.add(downloader);
        // The cancel is delivered first through onStartCommand; the job is then run straight
        // through onHandleIntent on this thread, as if it had waited in the queue.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.get().onHandleIntent(job);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItemStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getItemFilePath(uri)).exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception
    {
        AudioCacheService cache = startCacheService();
        // Running the started services after each selectCache lets the switch finish before the
        // next step.
        cache.selectCache("first.dat");
        runStartedServices();
        String uri = url("/symphony.ogg");
        cache.download(uri);
        // The download ends after the switch: AudioCacheUpdater records it in first.dat.
        cache.selectCache("second.dat");
        runStartedServices();

        // A fresh map loaded from first.dat shows what was written to that file, apart from the
        // service's current cache.
        AudioCacheMap first = new AudioCacheMap(1024, null);
        first.load(app, "first.dat", new CancelSignal());
        assertTrue(first.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, first.getStatus(uri));
        assertFalse(cache.isItemPresent(uri));
    }

    @Test
    public void fullMapDeletesTheKeptFileOfLowestPriority() throws IOException
    {
        List<String> deletions = new ArrayList<>();
        // Room for two items; the listener records each deleted URI with the result it was given.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deletions.add(uri + " " + result));
        new File(map.getFolderPath()).mkdirs();
        // Inserted in order high (priority 1), low (priority 0), new (priority 1): marking the
        // third as cached goes over the two-item limit, and low, with the lowest priority, is
        // deleted.
        for (String uri : new String[] {"http://h/high.ogg", "http://h/low.ogg", "http://h/new.ogg"}) {
            map.setFilePath(uri, map.createFilePath(uri));
            new File(map.getFilePath(uri)).createNewFile();
            map.setPriority(uri, uri.contains("low") ? 0 : 1);
            map.setCached(uri, true);
        }

        assertEquals(List.of("http://h/low.ogg true"), deletions);
        assertFalse(new File(map.getFilePath("http://h/low.ogg")).exists());
        assertFalse(map.isCached("http://h/low.ogg"));
        assertTrue(map.isCached("http://h/high.ogg") && map.isCached("http://h/new.ogg"));
    }

    private AudioCacheService startCacheService()
    {
        // Created but not started; tests call onStartCommand themselves, and the controller is
        // kept for tearDown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String download(AudioCacheService cache, String path) throws InterruptedException
    {
        String uri = url(path);
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    private void send(AudioCacheService service, String action, String extra, String value) throws InterruptedException
    {
        // Action and extra names are the prefix plus "AudioCache.action." and "extra.", so
        // DOWNLOAD with FROM_URI becomes one intent carrying the URI.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
        runStartedServices();
    }

    /** Runs each service started so far, and those they start in turn, to its end. */
    private void runStartedServices() throws InterruptedException
    {
        // Idling first runs main-thread work that may start services before the queue is read.
        shadowOf(getMainLooper()).idle();
        // The queue is read again after each service ends, so services started by a service that
        // just ran are also handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
            controllers.add(controller);
            // A service counts as done once it has stopped itself; the wait is bounded by await.
            await(() -> shadowOf(controller.get()).isStoppedBySelf());
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A started component that is not on the classpath fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread run until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds of 10 ms; on timeout it returns without failing, leaving the caller's
        // assertions to catch it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle delivers anything posted just as the condition became true.
        shadowOf(getMainLooper()).idle();
    }
}
