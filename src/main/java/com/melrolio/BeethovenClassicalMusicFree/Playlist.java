package com.melrolio.BeethovenClassicalMusicFree;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order for shuffling, the shuffle and
 * repeat modes and the player's last state. A screen, its playlist manager and AudioService share
 * one instance.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode
    {
        /** The list's playlist entries are expanded when the screen starts. */
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_COMPLETED
    }

    public String id;
    public String title;
    /** The assets folder that bundled tracks are relative to; null or empty for none. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items;
    /** The play order while shuffling: order[p] is the index of the track played p-th. */
    private final int[] order;
    /**
     * -1 means no current track; getCurrentItem then gives null, and next or previous start from
     * the ends of the play order.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder)
    {
        id = builder.id;
        title = builder.title;
        folder = builder.folder;
        ownerClassName = builder.ownerClassName;
        expandMode = builder.expandMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // A copy, so tracks added to the builder later don't reach this playlist.
        items = new ArrayList<>(builder.items);
        // Starts as the identity order; it is shuffled only when the playlist is built in SHUFFLE
        // mode.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** The path of a bundled file in the assets. */
    static String assetPath(String folder, String fileName)
    {
        // For example folder "music" and "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && !folder.isEmpty() ? folder + "/" + fileName : fileName;
    }

    /** Whether the screen's tracks hold a playlist entry that must be expanded first. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        // Stops at the first type token that reads as PLAYLIST.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromToken(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the list comparisons; a playlist keeps no cached comparison state. */
    public static void checkState() {}

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // The index is not checked against the size; an index out of range makes getCurrentItem
        // and isCurrent give null and false.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Whether the row is the current track. */
    public boolean isCurrent(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        // -1 when the item is not in the list.
        return items.indexOf(item);
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null url are skipped, and a null url argument matches none.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist describes the same list: the same playlist id. */
    public boolean isSameAs(Playlist other)
    {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the object is this very playlist. */
    public boolean sameAs(Object other)
    {
        return this == other;
    }

    /** Whether both playlists play in one order, so shuffling one shuffles the other. */
    public boolean sharesOrderWith(Playlist other)
    {
        return other != null && other.order == order;
    }

    /** Makes a new random play order. */
    public void shuffle()
    {
        // Fisher-Yates: position i swaps with a random position in 0..i, so every order is equally
        // likely. It also changes the order in SEQUENTIAL mode, where trackAt ignores it.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    private int positionOf(int index)
    {
        // In SEQUENTIAL mode a track's position is its index.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        // -1 when the index is not in the order, for example -1, so next's +1 lands on position 0.
        return -1;
    }

    private int trackAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. At a track's end, ONE_TRACK stays on it, and past the
     * last track only ALL_TRACKS wraps around; a manual step always wraps.
     *
     * @return false when a finished track has no track to follow
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return false;
        }
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        // ONE_TRACK repeats only when a track ends; a manual next still moves on.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // For example 3 tracks in SEQUENTIAL mode with current 2 give position 3, which wraps to 0
        // or ends play.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // A manual step wraps whatever the repeat mode.
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous()
    {
        if (items.isEmpty()) {
            return;
        }
        // From position 0, or from no current track (-1 gives -2), this goes to the last track in
        // play order.
        int position = positionOf(currentIndex) - 1;
        currentIndex = trackAt(position >= 0 ? position : items.size() - 1);
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays, either at once or, on the
     * playlist manager's worker thread, expanding each playlist entry into its tracks.
     */
    public static class PlaylistBuilder
    {
        /**
         * PENDING until addTracks starts, RUNNING while it reads, DONE once built, FAILED when a
         * list can't be read, CANCELLED after cancel().
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int FAILED = 3;
        private static final int CANCELLED = 4;

        /** The application, for the bundled lists that a manager's expansion reads. */
        private static Context appContext;

        public String id;
        public String title;
        public String folder;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the reading loops, which check it
         * before each entry and each list line.
         */
        private volatile int state = PENDING;

        public PlaylistBuilder(Context context)
        {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays as they are. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The four arrays must be parallel: titles, descriptions and types at least as long as
            // files, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, expanding each playlist entry into one track per
         * entry of its M3U list. It reads files and the network, so it runs on a worker thread,
         * and stops early when cancelled. A list that can't be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = RUNNING;
            try {
                for (int i = 0; i < files.length && state == RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addM3uTracks(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failure stay in items, but build then returns null.
                e.printStackTrace();
                state = FAILED;
            }
            return this;
        }

        private void addM3uTracks(String location, String description) throws IOException
        {
            // Only an http or https location is fetched; anything else is an asset path under
            // folder.
            boolean remote = location.startsWith("http://") || location.startsWith("https://");
            InputStream in = remote ? new URL(location).openStream()
                    : appContext.getAssets().open(assetPath(folder, location));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                String entryTitle = null;
                boolean live = false;
                while ((line = reader.readLine()) != null && state == RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:<seconds>,<title>", where -1 seconds marks a live stream.
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". For example "#EXTINF:-1,Radio" gives
                        // seconds "-1", so live, and title "Radio".
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = seconds.trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // In a remote list a relative entry resolves against the list's URL and an
                        // absolute one is kept. Entries of a bundled list are kept as written.
                        String url = remote ? new URL(new URL(location), line).toString() : line;
                        boolean web = url.startsWith("http://") || url.startsWith("https://");
                        // Entries that aren't web URLs are assets. A web entry after a negative
                        // duration is a STREAM, any other web entry a FILE.
                        AudioItem.TrackType type = !web ? AudioItem.TrackType.ASSET
                                : live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        // Without an #EXTINF title the entry line itself is the title.
                        items.add(new AudioItem(url, entryTitle != null ? entryTitle : line, description, type));
                        // An #EXTINF line applies only to the entry that follows it.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        /** The playlist, or null when the build failed or was cancelled. */
        public Playlist build()
        {
            // A build from PENDING or RUNNING also gives a playlist.
            if (state == FAILED || state == CANCELLED) {
                return null;
            }
            state = DONE;
            return new Playlist(this);
        }

        public void cancel()
        {
            state = CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == CANCELLED;
        }

        public boolean isRunning()
        {
            return state == RUNNING;
        }

        public boolean isPending()
        {
            return state == PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it back in two steps: open
     * reads the first line, a header with the save time, and readPlaylist parses the rest.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so another thread can set CANCELLED; readPlaylist checks it only after all
         * tracks are parsed.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the header of the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException
        {
            this.fileName = fileName;
            state = LoaderState.RUNNING;
            try (BufferedReader reader = openReader(context)) {
                // The first line is the header. A missing line or bad JSON is also reported as an
                // IOException, with state FAILED.
                timestamp = new JSONObject(reader.readLine()).getLong("timestamp");
            } catch (IOException | JSONException | NullPointerException e) {
                state = LoaderState.FAILED;
                // A FileNotFoundException passes through unchanged, so callers can tell a missing
                // file from a broken one.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private BufferedReader openReader(Context context) throws IOException
        {
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
        }

        /** Parses the playlist of the file that open read. */
        public Playlist readPlaylist(Context context) throws IOException
        {
            try (BufferedReader reader = openReader(context)) {
                // Skips the header that open already read.
                reader.readLine();
                JSONObject json = new JSONObject(reader.readLine());
                // id is required: getString throws a JSONException when it is absent, which comes
                // out as an IOException.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
                builder.folder = json.optString("folder", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                // save puts null fields with JSONObject.put, which drops the key, so an absent key
                // here stands for null.
                builder.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                state = LoaderState.DONE;
                // The builder is still PENDING, so build always gives a playlist. Its current
                // index starts at -1 and a SHUFFLE playlist gets a fresh order, since neither is
                // saved.
                return builder.build();
            } catch (JSONException | NullPointerException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException
        {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Needs the playlist constructor: with the no-argument one, playlist is null and
                // this throws.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                json.put("items", tracks);
                // The header is its own line so open can read the timestamp without parsing the
                // list. Compact JSON has no line breaks, so readLine splits the two lines cleanly.
                String header = new JSONObject().put("timestamp", System.currentTimeMillis()).toString();
                out.write((header + "\n" + json + "\n").getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }
    }
}
