/*
 * Runs SetRingtoneService's intent handling synchronously against an in-memory MediaStore provider
 * and records the local broadcasts it sends. setUp installs the provider and a receiver before
 * each test. setSound builds an intent with the service's extras, calls onHandleIntent directly
 * and idles the main looper so the broadcasts arrive. The tests then compare the inserted rows,
 * the copied file, the default sound URIs and the broadcast order with what each request should
 * leave.
 */
package com.melrolio.BeethovenClassicalMusicFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** The device's MediaStore: keeps the rows inserted into it. */
    public static class MediaProvider extends ContentProvider
    {
        /**
         * Every inserted ContentValues in insertion order, read directly by the tests.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The new id is the row count after adding, so ids start at 1: the first insert into
            // EXTERNAL_CONTENT_URI yields id 1, the third id 3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of received broadcasts, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider mediaStore;

    @Before
    public void setUp()
    {
        // Registered under MediaStore.AUTHORITY, so resolver calls on MediaStore URIs reach this
        // instance.
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent's categories must all be in the filter, so broadcasts carrying
        // CATEGORY_DEFAULT match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Handles the intent the screens start the service with, and delivers its broadcast. */
    private void setSound(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.melrolio.BeethovenClassicalMusicFree.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly skips onStartCommand, so the work runs on the test
        // thread; LocalBroadcastManager delivers on the main looper, hence the idle that follows.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException
    {
        // The given stream is closed even when a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void bundledTrackBecomesTheDefaultSoundOfEachType() throws Exception
    {
        AudioItem item = new AudioItem("symphony_no5.ogg", "Symphony No. 5", "", AudioItem.TrackType.ASSET);
        byte[] asset = read(app.getAssets().open("symphony_no5.ogg"));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each pass adds one row and one broadcast, so index i lines up with the i-th type.
        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);

            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(i));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals("Symphony No. 5", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < flags.length; f++) {
                // Only the current type's flag is set: for i = 1 (notification) IS_NOTIFICATION is
                // true, IS_RINGTONE and IS_ALARM false.
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
            // DATA holds the path of the copy the service wrote; its bytes must equal the bundled
            // asset.
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            // Provider ids are 1-based, so the default for the type set on pass i is
            // EXTERNAL_CONTENT_URI with id i + 1.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void missingOrUncopyableTrackAnswersError()
    {
        // A null item and an asset that does not exist must each end in one error broadcast.
        setSound(null, RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem("no_such_track.ogg", "None", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(2, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(1));
        // Neither failure may insert a row.
        assertEquals(0, mediaStore.rows.size());
    }
}
