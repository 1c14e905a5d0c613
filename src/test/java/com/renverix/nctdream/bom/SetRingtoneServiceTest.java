/*
 * Starts SetRingtoneService directly with an intent built like the screens' own and checks the
 * outcome. On success, the track is copied into the shared folder of its kind, registered in the
 * media store with the matching flag, made the system default, and a RINGTONE_SET broadcast is
 * sent; on failure, an ERROR broadcast is sent and nothing changes. A local receiver registered
 * before each test collects the broadcast actions in order. run handles the intent on the test
 * thread and then idles the main looper, where the local broadcasts are delivered.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The service as the screens start it: one track, its playlist's folder and a RingtoneManager type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are this prefix plus a suffix, for example PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.renverix.nctdream.bom.SetRingtoneService.";
    /**
     * The asset folder that ASSET items are read from, as in FOLDER + "/song2.wav".
     */
    private static final String FOLDER = "Audio562872/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The default category lets broadcasts that carry it still match, since an intent matches
        // only if the filter lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work is done when it returns; idling the main
        // looper then delivers what LocalBroadcastManager posted.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1 and closes the stream, so callers pass streams they do not close
        // themselves.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The default sound of the kind, read back from the system, and its media store row. */
    private Cursor defaultSound(int type, byte[] expected) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        // Compares the default's content byte for byte with the expected data, then queries the
        // same URI for its row; the caller closes the cursor.
        assertArrayEquals(expected, read(app.getContentResolver().openInputStream(sound)));
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    private static String column(Cursor row, String name) {
        return row.getString(row.getColumnIndexOrThrow(name));
    }

    /** The shared folder that holds the copy (the host's media store adds a number to its name). */
    private static String folderOf(Cursor row) {
        // The parent folder name of the stored path, which the tests compare with the Environment
        // directory of each kind.
        return new File(column(row, MediaStore.MediaColumns.DATA)).getParentFile().getName();
    }

    @Test
    public void eachKindCopiesTheAssetRegistersItAndMakesItTheDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The asset's bytes, read once as the expected content for all three kinds.
        byte[] asset = read(app.getAssets().open(FOLDER + "/song2.wav"));
        for (int i = 0; i < types.length; i++) {
            run(new AudioItem("song2.wav", "Second Silence", null, AudioItem.AudioType.ASSET), types[i]);

            Cursor row = defaultSound(types[i], asset);
            assertEquals(dirs[i], folderOf(row));
            assertEquals("Second Silence", column(row, MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                // Flags are compared as strings, and only the flag of the kind being set is "1";
                // for the notification (i = 1), IS_RINGTONE and IS_ALARM are "0".
                assertEquals(flags[j], i == j ? "1" : "0", column(row, flags[j]));
            }
            row.close();
            if (i + 1 < types.length) {
                // The next kind's default is still empty, so each run sets only its own kind.
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i + 1]));
            }
        }
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aFileIsCopiedFromItsAddress() throws Exception {
        File file = new File(app.getFilesDir(), "tone.wav");
        // Seven bytes written to private storage, which the default must read back unchanged.
        byte[] data = {'R', 'I', 'F', 'F', 1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // A FILE item carries an absolute path rather than an asset name.
        run(new AudioItem(file.getAbsolutePath(), "Tone", null, AudioItem.AudioType.FILE),
                RingtoneManager.TYPE_NOTIFICATION);

        Cursor row = defaultSound(RingtoneManager.TYPE_NOTIFICATION, data);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, folderOf(row));
        row.close();
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsErrorAndLeavesTheDefault() {
        // No such asset exists in FOLDER, so reading it fails.
        run(new AudioItem("missing.wav", "Missing", null, AudioItem.AudioType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // No insert reached the content resolver, so nothing was registered in the media store.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
