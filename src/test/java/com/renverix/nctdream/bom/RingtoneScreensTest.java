/*
 * Runs both screens through the ringtone path by choosing a row's context item and checking the
 * outcome. The outcome is a default sound the system holds, a toast, a dialog, or a request for
 * the storage permission or the write-settings screen. setUp saves Audio562881's playlist so that
 * its screen loads it, and open clears the three default sounds first, so a "null" from
 * soundAfterServices means nothing was set. Permission answers come back as the activity result
 * the platform uses for permission requests, and the write-settings switch is an AppOps mode. Each
 * test loops over SCREENS, so both screens must behave the same.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone paths of both screens, from a row's context menu (groups 1 ringtone, 2 notification,
 * 3 alarm) through the permission steps to the sound set by SetRingtoneService or refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreensTest {
    /**
     * The two screens every test loops over, in this order.
     */
    private static final List<Class<? extends Activity>> SCREENS = new ArrayList<>();
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static {
        SCREENS.add(Audio562872.class);
        SCREENS.add(Audio562881.class);
    }

    private Host host;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Mounted storage is the default here; the refusal test unmounts it for one choice and
        // then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Audio562881's playlist as an earlier expansion saved it (asset, live stream, ...), so it loads offline
        Playlist.PlaylistBuilder radio = new Playlist.PlaylistBuilder(host.app);
        radio.name = "Audio562881/playlist_1";
        radio.fromResources(host.app, R.array.Audio562881_track_files, R.array.Audio562881_track_titles,
                R.array.Audio562881_track_descriptions, R.array.Audio562881_track_types);
        new Playlist.PlaylistLoader(radio.build()).save(host.app, "Audio562881_playlist.json");
    }

    /** The switch the system's write-settings screen turns for the app. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED represents the switch turned off, and the write-settings test asserts that
        // Settings.System.canWrite follows this mode.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity open(Class<? extends Activity> cls) {
        // All three defaults are cleared before each open, so a sound set on an earlier screen or
        // kind cannot pass a later check.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            RingtoneManager.setActualDefaultRingtoneUri(host.app, type, null);
        }
        screen = host.open(cls, new Intent(host.app, cls));
        return screen;
    }

    private void choose(int row, int group) {
        Host.chooseContextItem(screen, row, group);
    }

    /** The sound the system now holds as default of the kind, after the started services ran. */
    private String soundAfterServices(int type) {
        host.settle();
        // String.valueOf turns a missing default into the string "null", which the tests compare
        // against.
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    private boolean ringtoneServiceStarted() {
        Intent intent;
        // Started services are taken off the queue until a SetRingtoneService one is found. Each
        // check therefore consumes what came before it, and a later check sees only newer starts.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog dialogSaying(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return (AlertDialog) dialog;
    }

    private void answer(int requestCode, int result) {
        // The request code and permission are checked before answering, so a request for the wrong
        // kind fails here.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // the system's answer comes back as the result of its permission screen
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // RESULT_OK with the names and grant results is how the permission screen's answer reaches
        // the activity's permission callback.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void withBothGrantsEachKindIsSetFromAnAssetRow() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // types[group - 1] maps context groups 1 to 3 onto these RingtoneManager kinds.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls);
            for (int group = 1; group <= 3; group++) {
                choose(0, group);
                assertTrue(cls.getSimpleName() + " " + group, soundAfterServices(types[group - 1]).startsWith("content://media/"));
            }
        }
    }

    @Test
    public void refusalsAreToldWithAToast() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // a live stream (the second row of Audio562881)
        open(Audio562881.class);
        // Row 1, group 2: the toast names the notification sound, and no service is started.
        choose(1, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes the device appear to have no phone.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls);
            // no phone: no ringtone offered, and a ringtone asked for anyway is refused
            ContextMenuBuilder menu = Host.contextMenu(screen, 0);
            List<Integer> groups = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
            }
            assertFalse(groups.contains(1));
            // A group-1 item is passed straight to the handler, to show that the screen refuses a
            // ringtone even when its menu hides the choice.
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(1);
            screen.onContextItemSelected(ringtone);
            assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertFalse(ringtoneServiceStarted());
            // The same row's notification choice still starts the service, so only the ringtone
            // kind is refused.
            choose(0, 2);
            assertTrue(ringtoneServiceStarted());

            // no external storage
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            choose(0, 3);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(ringtoneServiceStarted());
            // Mounted again so the next screen starts with storage available.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsOpenedAndItsAnswerDecides() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls);
            // Each round turns the switch off first so the dialog appears; allowed is the answer
            // given on the system screen.
            for (boolean allowed : new boolean[]{false, true}) {
                allowWriteSettings(false);
                choose(0, 2);
                dialogSaying(R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.settle();
                ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
                // The screen's result handling has to match this request code, 50.
                assertEquals(50, settings.requestCode);
                allowWriteSettings(allowed);
                assertEquals(allowed, Settings.System.canWrite(screen));
                // The system screen returns RESULT_CANCELED in both rounds, so only the switch's
                // new state decides whether the notification sound is set.
                shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                assertEquals(cls.getSimpleName(), allowed, !"null".equals(soundAfterServices(RingtoneManager.TYPE_NOTIFICATION)));
            }
        }
    }

    @Test
    public void withoutStorageTheSystemIsAskedAndItsAnswerDecides() throws Exception {
        // With storage denied, choosing an item starts a permission request instead of the
        // service.
        shadowOf(host.app).denyPermissions(STORAGE);
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls);
            choose(0, 3);
            // The alarm request uses code 3, the same as its group; when it is denied, no alarm
            // default is set.
            answer(3, PackageManager.PERMISSION_DENIED);
            assertEquals("null", soundAfterServices(RingtoneManager.TYPE_ALARM));

            // Choosing again repeats the request, and this time the grant sets the alarm.
            choose(0, 3);
            answer(3, PackageManager.PERMISSION_GRANTED);
            assertTrue(soundAfterServices(RingtoneManager.TYPE_ALARM).startsWith("content://media/"));

            // where the system wants a reason, the rationale dialog comes first
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(0, 1);
            // The request, with code 1 for the ringtone, follows only the dialog's positive
            // button.
            dialogSaying(R.string.file_save_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            answer(1, PackageManager.PERMISSION_GRANTED);
            assertTrue(soundAfterServices(RingtoneManager.TYPE_RINGTONE).startsWith("content://media/"));
            // Reset so the next screen starts without the rationale.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        }
    }
}
