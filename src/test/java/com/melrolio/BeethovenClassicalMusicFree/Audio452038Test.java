/*
 * Tests the Audio452038 screen, the one whose playlist is expanded and saved: Refresh from the
 * action bar, a restart that loads the saved file instead of the arrays, a screen turned while
 * Track info is pending, and statistics for a live stream taken from a saved list. Every test
 * reaches the saved list through the same file in the app's files folder, read back with
 * PlaylistLoader or written ahead of a launch. Background work is pushed through AppHost.run, and
 * dialogs are polled for with a bounded sleep loop.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The jobs only Audio452038 has, for its list is the expandable one: Refresh, the saved list
 * loaded on a restart, and track info on a live stream of a saved list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio452038Test
{
    /**
     * Name of the saved list in the app's files folder; the screen writes it, and tests read,
     * rewrite or replace it.
     */
    private static final String FILE = "Audio452038_playlist.json";

    private final AppHost host = new AppHost();
    private final Application app = host.app;

    /**
     * open must come before readPlaylist, since the loader reads from the file that open names.
     */
    private Playlist saved() throws Exception
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        return loader.readPlaylist(app);
    }

    /** Whether the Refresh item's spinner shows in the action bar. */
    private static boolean spinning(Activity activity)
    {
        // The Refresh item's view is a ProgressBar only while a refresh runs, so any other view,
        // or a hidden one, counts as not spinning.
        View spinner = activity.findViewById(R.id.refresh);
        return spinner instanceof ProgressBar && spinner.isShown();
    }

    @Test
    public void refreshExpandsAndSavesTheList() throws Exception
    {
        Activity activity = host.launch("Audio452038").get();
        File file = app.getFileStreamPath(FILE);
        // The launch has already saved the list; deleting the file proves the Refresh below writes
        // it anew.
        assertTrue(file.delete());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity));
        host.run();

        assertFalse(spinning(activity));
        assertEquals(PlaylistStatus.SAVED, Audio452038_PlaylistManager.loadStatus(activity));
        // The bundled M3U entry is expanded into its two tracks.
        Playlist playlist = saved();
        assertEquals(5, playlist.size());
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(4).source);
    }

    @Test
    public void aRestartWithinADayLoadsTheSavedList() throws Exception
    {
        // Tearing the first screen down and running the host lets the save from the first start
        // finish before the file is read.
        ActivityController<? extends Activity> controller = host.launch("Audio452038");
        controller.pause().stop().destroy();
        host.run();
        // The list saved on the first start, with a title the arrays don't hold.
        Playlist playlist = saved();
        // A title that only the file holds, so seeing it on screen proves the list came from the
        // file.
        playlist.getItem(0).title = "Egmont, as saved";
        new Playlist.PlaylistLoader(playlist).save(app, FILE);

        Activity activity = host.launch("Audio452038").get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // Five rows as on first start, three from the arrays and two from the expanded M3U entry.
        assertEquals("Egmont, as saved", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).title);
    }

    @Test
    public void turningTheScreenWhileTrackInfoOfABundledTrackIsFetchedShowsIt() throws Exception
    {
        ActivityController<? extends Activity> controller = host.launch("Audio452038");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        // The turned screen asks for its list again and fetches the info before the list is in.
        Activity activity = controller.recreate().get();
        // Robolectric keeps no managed dialog over a recreate; the framework brings it back as this does.
        activity.showDialog(3);
        // Up to 250 rounds of 20 ms, each running the host, until the dialog reaches the recreated
        // activity.
        for (int i = 0; i < 250 && shadowOf(activity).getDialogById(2) == null; i++) {
            Thread.sleep(20);
            host.run();
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        assertNotNull(info);
        // Expects the first title from the screen's array, showing that the info was taken for the
        // first row of the list built for the new screen.
        assertEquals(app.getResources().getStringArray(R.array.Audio452038_track_titles)[0],
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOnALiveStreamOfASavedListShowsItsStatistics() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions below trace this body: 12 and 9 fill the current-listeners line, 40
            // the peak, 100 the maximum, 128 the bitrate, and "Fidelio live" is appended to the
            // title.
            byte[] body = "<html><body>12,1,40,100,9,128,Fidelio live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            // A one-track list of type "stream" is saved under the screen's file before launch, so
            // the screen loads it instead of building its own.
            new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("Audio452038/playlist_5", null)
                    .addTracks(new String[] {url}, new String[] {"Overtures live"}, new String[] {"A stream"},
                            new String[] {"stream"})
                    .build()).save(app, FILE);
            Activity activity = host.launch("Audio452038").get();

            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            activity.onContextItemSelected(trackInfo);
            host.run();
            for (int i = 0; i < 250 && shadowOf(activity).getDialogById(2) == null; i++) {
                Thread.sleep(20);
                host.run();
            }

            Dialog info = shadowOf(activity).getDialogById(2);
            assertNotNull(info);
            assertTrue(info.isShowing());
            // The statistics lines and the blank line in the title are joined with the platform's
            // line separator, so the expected text is built the same way.
            String separator = System.getProperty("line.separator");
            assertEquals(String.join(separator, app.getString(R.string.metadata_status_online),
                    app.getString(R.string.metadata_current_listeners, 12, 9),
                    app.getString(R.string.metadata_peak_listeners, 40),
                    app.getString(R.string.metadata_max_listeners, 100),
                    app.getString(R.string.metadata_bitrate, 128)),
                    ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
            assertEquals("Overtures live" + separator + separator + "Fidelio live",
                    ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
