/*
 * Checks the Track info dialog of the Audio452017 screen for two kinds of first row: a live stream
 * whose statistics page is served by a local HttpServer, and a bundled file that cannot be opened.
 * setUp starts the server, launches the screen through AppHost and keeps the first row of the
 * playlist the service holds, which each test then rewrites before asking for info. trackInfo
 * drives the row menu, runs the host's work and polls the main looper until the dialog appears.
 * The server thread and the test share a request counter and the status code that the page answers
 * with.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio452017's Track info through its helper classes: the stream statistics listener
 * (Audio452017_MetadataListener) and the title-only dialog when a bundled file can't be opened
 * (Audio452017_TrackInfoRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio452017Test
{
    private final AppHost host = new AppHost();
    private Activity activity;
    private AudioItem item;
    private HttpServer server;
    /**
     * Counts hits on the statistics page, so a test can prove whether a later ask fetched the page
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's own thread reads it for each answer while the test thread
     * changes it between asks.
     */
    private volatile int pageStatus = 200;

    @Before
    public void setUp() throws Exception
    {
        // Binding to port 0 lets the system pick a free loopback port; the tests read it back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, so the counter counts fetches of the statistics page and
        // nothing else on this host.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // In the liveStream test, the first field shows up as the first number of the
            // current-listeners line and the fifth field as its second number, while the last
            // field is appended to the title.
            byte[] body = "<html><body>5,1,9,100,7,128,Kreutzer live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        activity = host.launch("Audio452017").get();
        // The screen hands its own playlist to the service, so its first row can be changed here.
        item = host.service.getPlaylist().getItem(0);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** Asks for the first row's Track info from its row menu and returns the info dialog. */
    private Dialog trackInfo() throws Exception
    {
        // Drops the dialog from any earlier ask, so the poll below waits for a new one instead of
        // finding the old dialog at once.
        activity.removeDialog(2);
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        host.run();
        // Waits at most 250 rounds of 20 ms, about 5 s, and idles the main looper each round so
        // work that a background thread has posted there can show the dialog.
        for (int i = 0; i < 250 && shadowOf(activity).getDialogById(2) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        assertNotNull(info);
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsItsStatisticsAndAFailedPageIsNotAskedAgain() throws Exception
    {
        String title = item.title;
        // Only host and port matter here: the statistics page is asked for at /7.html on the same
        // server, never at /stream.
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        item.source = AudioItem.TrackType.STREAM;
        Dialog info = trackInfo();
        assertEquals(title + "\n\nKreutzer live", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 5, 7)));

        // A page that fails gives the title alone, and the stream's page is not fetched again.
        pageStatus = 404;
        info = trackInfo();
        assertEquals(title, text(info, R.id.title_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
        info = trackInfo();
        assertEquals(title, text(info, R.id.title_text));
        // One fetch that answered 200 and one that answered 404; the third ask is served without
        // another request.
        assertEquals(2, requests.get());
    }

    @Test
    public void bundledFileThatCannotBeOpenedShowsTitleAndDescription() throws Exception
    {
        // No bundled asset has this name, so opening the track fails and the dialog falls back to
        // the row's own text.
        item.url = "missing.ogg";
        Dialog info = trackInfo();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertFalse(info.findViewById(R.id.artist_text).isShown());
    }
}
