/*
 * Robolectric tests for three background tasks that gather track details. MetadataTask parses a
 * listener-statistics page from a local HTTP server, while AssetInfoTask and ResolveUrlTask read
 * tags through a shadowed MediaMetadataRetriever. Each test first sets what the server or shadow
 * will answer, then calls run, which waits for the task and drains the main looper so listener
 * callbacks land before the assertions. A fresh server on a free port is started before each test
 * and stopped after it.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private HttpServer server;
    /** What the test server's /7.html answers: status code and body. */
    private volatile int pageStatus;
    /**
     * Volatile because the test thread writes pageStatus and page while the server's handler
     * thread reads them.
     */
    private volatile String page;
    /**
     * Records listener callbacks in arrival order: a ResolvedTrack on success, or the string "url
     * code" on error.
     */
    private final List<Object> calls = new ArrayList<>();
    private final MetadataTask.Listener metadataListener = new MetadataTask.Listener()
    {
        @Override
        public void onResolved(ResolvedTrack track)
        {
            calls.add(track);
        }

        @Override
        public void onError(String url, int code)
        {
            calls.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, and streamUrl reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so the statistics the first test expects can only reach the task
        // through this page, even though it is given the /stream URL.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String streamUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the task to its end and delivers its result on the main thread. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception
    {
        // get blocks until the background work ends, but onPostExecute is only posted to the main
        // looper, so the idle on the next line is still needed to deliver it.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReportsTheStreamStatistics() throws Exception
    {
        pageStatus = 200;
        // Fields are read in order as current listeners, status, peak, max, unique and bitrate.
        // Everything after the sixth comma, commas included, becomes the description, with &amp;
        // decoded to &.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Symphony No. 9, Ode to Joy &amp; Finale</body></html>";

        run(new MetadataTask(metadataListener), streamUrl());

        assertEquals(1, calls.size());
        ResolvedTrack track = (ResolvedTrack) calls.get(0);
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.status);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Symphony No. 9, Ode to Joy & Finale", track.getDescription());
    }

    @Test
    public void metadataTaskReportsAnAnswerThatIsNoStatisticsPageThenAnEmptyResult() throws Exception
    {
        // Each row gives the HTTP status, the body and the expected error code. Both the 404 and
        // the non-HTML answer expect -1, while too few fields or a non-numeric field expect -3.
        // Every error is followed by the shared empty track, which assertSame checks as that same
        // instance.
        Object[][] answers = {
                {404, "<html><body>Not found</body></html>", -1},
                {200, "ICY 200 OK", -1},
                {200, "<html><body>12,1,40</body></html>", -3},
                {200, "<html><body>12,1,forty,100,9,128,Song</body></html>", -3},
        };
        for (Object[] answer : answers) {
            calls.clear();
            pageStatus = (Integer) answer[0];
            page = (String) answer[1];

            run(new MetadataTask(metadataListener), streamUrl());

            assertEquals(page, 2, calls.size());
            assertEquals(page, streamUrl() + " " + answer[2], calls.get(0));
            assertSame(page, ResolvedTrack.empty(), calls.get(1));
        }
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfABundledFileAndNullForTagsItHasNot() throws Exception
    {
        // The shadow keys metadata by descriptor, start offset and length, so the tags match only
        // if the task builds the same data source from the asset.
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("symphony_no5.ogg");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        // The device reads the file's Vorbis comments; the year is its DATE.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Symphony No. 5 in C minor, Op. 67");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ludwig van Beethoven");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Symphonies");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "1808");
        List<TrackInfo> results = new ArrayList<>();

        run(new AssetInfoTask(results::add), tagged);
        // No metadata is registered for this asset, so every tag read returns null.
        run(new AssetInfoTask(results::add), RuntimeEnvironment.getApplication().getAssets().openFd("egmont_overture.ogg"));

        TrackInfo info = results.get(0);
        assertEquals("Symphony No. 5 in C minor, Op. 67", info.title);
        assertEquals("Ludwig van Beethoven", info.artist);
        assertEquals("Symphonies", info.album);
        assertEquals("1808", info.year);
        TrackInfo untagged = results.get(1);
        assertNull(untagged.title);
        assertNull(untagged.artist);
        assertNull(untagged.album);
        assertNull(untagged.year);
    }

    @Test
    public void resolveUrlTaskReadsTheTagsOfARemoteFileAndGivesNullWhenItCannot() throws Exception
    {
        // The server does not serve these paths; the shadow answers by URL before any request is
        // made.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/violin_concerto.ogg";
        String badUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ludwig van Beethoven");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1806");
        // Registering an exception for badUrl makes setting the data source fail, and the task
        // must then deliver null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(badUrl), new IllegalArgumentException());
        List<TrackInfo> results = new ArrayList<>();

        run(new ResolveUrlTask(results::add), url);
        run(new ResolveUrlTask(results::add), badUrl);

        assertEquals("Ludwig van Beethoven", results.get(0).artist);
        assertEquals("1806", results.get(0).year);
        assertNull(results.get(1));
    }
}
