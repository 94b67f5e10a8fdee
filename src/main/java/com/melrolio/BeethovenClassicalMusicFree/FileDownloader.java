/*
 * Runs download jobs one at a time on the IntentService worker thread, while cancels are noted on
 * the main thread as they arrive, so the two sides share only the cancelTimes map. Each job writes
 * to a ".part" file beside its target and renames it to the target only after the whole stream is
 * read. A job counts as cancelled when its URI's latest cancel time is not earlier than the job's
 * own timestamp. Every broadcast carries all of the job's extras, so receivers can tell jobs apart
 * by them.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file per job, one job after another, for AudioCacheService. It reports
 * each job as local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR) that
 * carry the job's extras. A CANCEL intent stops the running or a waiting download of its URI
 * requested before the cancel; an unfinished download leaves no file.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.melrolio.BeethovenClassicalMusicFree.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Milliseconds that must pass between two PROGRESS broadcasts of one job.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /** The time of the latest cancel of each URI: it stops the jobs requested before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Noted here rather than in the queue, so the cancel reaches the download running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel without a timestamp takes the time now, so it stops every job of that URI
            // stamped up to now: a cancel at 1000 stops jobs stamped 900 or 1000, but not a later
            // one stamped 1100.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent job)
    {
        // Cancel intents also pass through the queue; their work was done when they arrived, so
        // here they are dropped.
        if (job == null || ACTION_CANCEL.equals(job.getAction())) {
            return;
        }
        String fromUri = job.getStringExtra(EXTRA_FROM_URI);
        File target = new File(job.getStringExtra(EXTRA_TO_PATH));
        // Checked before any other broadcast, so a job cancelled while waiting sends only
        // CANCELLED.
        if (isCancelled(job)) {
            broadcast(BROADCAST_CANCELLED, job);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, job);
        // A file at the path is a finished download of the same URI: names come from the URI and
        // a download is moved to its path only once complete.
        if (target.exists() && !job.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, job);
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = job.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the unacceptable types must be
            // listed in lower case without parameters; a missing header gives "".
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = job.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // -1 when the server sends no length, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a progress broadcast.
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(job)) {
                        // Closed before the delete so the part file is no longer open; the later
                        // close by the try-with-resources then does nothing more.
                        out.close();
                        part.delete();
                        broadcast(BROADCAST_CANCELLED, job);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        broadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total), job);
                    }
                }
            }
            // Read as (exists and delete failed) or rename failed: an old target, kept only when
            // overwriting, is removed first, and a failed delete skips the rename and raises the
            // error.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            broadcast(BROADCAST_DOWNLOADED, job);
        } catch (IOException | RuntimeException e) {
            // Removes whatever part was written before the failure, so an error leaves no partial
            // file.
            part.delete();
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()), job);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent job)
    {
        Long cancelTime = cancelTimes.get(job.getStringExtra(EXTRA_FROM_URI));
        // A job with no timestamp reads as 0, so any cancel of its URI stops it; equal times also
        // count as cancelled.
        return cancelTime != null && cancelTime >= job.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String action, Intent job)
    {
        broadcast(new Intent(action), job);
    }

    /** Sends the broadcast with the job's extras added to its own. */
    private void broadcast(Intent broadcast, Intent job)
    {
        // IntentFilter matching needs every category of the intent in the filter, so receivers
        // must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The job's extras are added after the broadcast's own, so a job extra with the same key
        // would replace it.
        broadcast.putExtras(job);
        broadcastManager.sendBroadcast(broadcast);
    }
}
