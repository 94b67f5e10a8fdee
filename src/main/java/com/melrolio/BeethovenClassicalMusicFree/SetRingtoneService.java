package com.melrolio.BeethovenClassicalMusicFree;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the bundled or
 * remote file to the external storage's folder for that kind of sound, adds it to MediaStore
 * marked as such and sets it with RingtoneManager. Answers with the local broadcast RINGTONE_SET,
 * or ERROR when the sound could not be set.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The prefix keeps these action and extra names apart from those of other components.
     */
    private static final String PREFIX = "com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.";
    /** The AudioItem to set. */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The assets folder of the item's playlist; null or empty for none. */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which matches none of the three types, so the request ends in
        // ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        boolean set = false;
        // IntentService runs requests one at a time on its worker thread, so copying and network
        // I/O here don't block the main thread.
        if (item != null && item.url != null && directory != null) {
            try {
                set = setSound(item, folder, type, Environment.getExternalStoragePublicDirectory(directory));
            } catch (IOException | RuntimeException e) {
                set = false;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the item into directory, adds it to MediaStore and makes it the default of type. */
    private boolean setSound(AudioItem item, String folder, int type, File directory) throws IOException
    {
        // The copy takes the URL's last path segment as its name, so "music/a.mp3" becomes "a.mp3"
        // and replaces a file of that name. A URL with no path segment throws a
        // NullPointerException, which ends in ERROR.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        // Creates the folder if needed; if it can't be created, the FileOutputStream throws
        // instead.
        directory.mkdirs();
        // For an asset the url is a path relative to the playlist's folder.
        try (InputStream in = item.isAsset()
                ? getAssets().open(Playlist.assetPath(folder, item.url))
                : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        // MediaStore's DATA column refers to the copy by its absolute path.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the copy out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // A row left from an earlier copy to the same path is replaced.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // The copied file stays on storage when the insert fails.
            return false;
        }
        // Runs after the insert so the default points at an existing row; without permission to
        // write system settings this throws, and onHandleIntent turns that into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
