package com.melrolio.BeethovenClassicalMusicFree;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's statistics from its Shoutcast server's 7.html page, whose body is
 * "current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song".
 */
final class MetadataTask extends TrackInfoTask<String, ResolvedTrack>
{
    /**
     * Receives a lookup's outcome on the main thread. A failed lookup reports onError first and
     * then onResolved with ResolvedTrack.empty().
     */
    interface Listener
    {
        void onResolved(ResolvedTrack track);

        /**
         * The lookup for the stream at url failed: -1 when the server's answer is not a
         * statistics page, -3 when the page's figures can't be read, -2 when the server could not
         * be reached.
         */
        void onError(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;
    private String url;
    /**
     * 0 means success; it is set only by fail().
     */
    private int errorCode;

    MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... params)
    {
        url = params[0];
        try {
            URL streamUrl = new URL(url);
            // Keeps the protocol, host and port and replaces the path. A URL without a port gives
            // -1 here, which URL reads as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(),
                    streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer anything but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(-1);
                }
                Matcher body = BODY.matcher(read(connection.getInputStream()));
                if (!body.find()) {
                    return fail(-1);
                }
                // The limit of 7 keeps commas in the song title in the last field:
                // "12,1,40,100,9,128,Sonata No. 8, Op. 13" gives fields[6] "Sonata No. 8, Op. 13".
                String[] fields = body.group(1).split(",", 7);
                if (fields.length < 7) {
                    return fail(-3);
                }
                // fromHtml decodes entities in the song title, such as "&amp;" to "&".
                return new ResolvedTrack(number(fields[0]), number(fields[1]), number(fields[2]),
                        number(fields[3]), number(fields[4]), number(fields[5]),
                        Html.fromHtml(fields[6]).toString());
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            // Any figure that is not an integer, spaces aside, ends here.
            return fail(-3);
        } catch (IOException e) {
            // Timeouts and a malformed URL are IOExceptions too, so both report -2.
            return fail(-2);
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track)
    {
        if (errorCode != 0) {
            // The error goes first, then onResolved still receives the empty track.
            listener.onError(url, errorCode);
        }
        listener.onResolved(track);
    }

    private ResolvedTrack fail(int code)
    {
        errorCode = code;
        return ResolvedTrack.empty();
    }

    private static int number(String field)
    {
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 whatever charset the server names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
