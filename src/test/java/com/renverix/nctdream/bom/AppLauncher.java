/*
 * Drives the app under Robolectric from system properties. start builds a Host, prints the cache
 * and ringtone services' local broadcasts as they come, opens the first screen with typed extras,
 * then hands each action to act. act turns one action word into a UI, service, permission or
 * device change, lets the host settle and calls show. show prints the screen's title, list rows,
 * grid shape, player texts, playlist status, dialog, new toast and notifications to standard
 * output. The fields screen and lastToast carry state from one action to the next, and shot draws
 * the window and any showing dialog into a PNG.
 */
package com.renverix.nctdream.bom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The app's start in its host: opens the launcher screen, or the one named by -Dscreen (with the
 * -Dextras KEY=VALUE;... in its intent), runs the comma-separated -Dactions that the README lists
 * and prints what the screen shows after each; each "shot" writes a PNG of the window under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Created in start; it supplies the application context, the services and the clock that the
     * actions use.
     */
    private Host host;
    /**
     * The screen currently open. open replaces it at start and on reopen and follow, and most
     * actions, show and shot read it.
     */
    private Activity screen;
    /**
     * Text of the last toast printed, so that show prints a toast only when its text changes; two
     * equal toasts in a row print once.
     */
    private String lastToast;

    @Test
    public void start() throws Exception {
        host = new Host();
        IntentFilter cacheAnswers = new IntentFilter();
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
        // category, so such answers would not be printed without this line.
        cacheAnswers.addCategory(Intent.CATEGORY_DEFAULT);
        for (String answer : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED"}) {
            cacheAnswers.addAction("com.renverix.nctdream.bom.AudioCache.broadcast." + answer);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the last dot-separated part of the action is printed, e.g. the SAVED answer
                // prints "cache: SAVED" followed by its extras bundle.
                System.out.println("cache: " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + " " + intent.getExtras());
            }
        }, cacheAnswers);
        IntentFilter ringtoneAnswers = new IntentFilter("com.renverix.nctdream.bom.SetRingtoneService.RINGTONE_SET");
        ringtoneAnswers.addAction("com.renverix.nctdream.bom.SetRingtoneService.ERROR");
        ringtoneAnswers.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("ringtone: " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, ringtoneAnswers);
        // The name is resolved inside this test's package, so -Dscreen takes a simple class name.
        String name = System.getProperty("screen", "Audio562872");
        Intent intent = new Intent(host.app, Class.forName(getClass().getPackage().getName() + "." + name));
        // An empty -Dextras splits into one empty string with no '=', which is skipped. Each entry
        // splits on its first '=' only, so a value may itself contain '='.
        for (String extra : System.getProperty("extras", "").split(";")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                // A value of digits with an optional minus sign becomes an int extra and anything
                // else a String: "POS=3" puts the int 3, "NAME=a1" puts "a1". A digit run beyond
                // int range makes parseInt throw.
                if (pair[1].matches("-?\\d+")) {
                    intent.putExtra(pair[0], Integer.parseInt(pair[1]));
                } else {
                    intent.putExtra(pair[0], pair[1]);
                }
            }
        }
        // The first screen is printed and pictured under its class name before any action runs.
        open(intent);
        show();
        shot(name);
        // Actions split on commas and their arguments on colons, e.g. "context:2:1" gives
        // {context, 2, 1}. Empty entries, from an empty -Dactions or a trailing comma, are
        // skipped.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (!action.isEmpty()) {
                System.out.println("> " + action);
                act(action.split(":"));
            }
        }
    }

    /**
     * Most cases end by settling the host and printing the screen. sounds and shot return early,
     * without settling and without printing the screen, and show only settles and prints.
     */
    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "tap":
                // The argument is an adapter position, and that row must be laid out in the list
                // for a view holder to be found.
                rows().findViewHolderForAdapterPosition(Integer.parseInt(a[1])).itemView.performClick();
                break;
            case "click":
                // The view is found by its resource entry name, e.g. "click:play" looks up the id
                // named play; the name must belong to a view on the current screen.
                screen.findViewById(id(a[1], "id")).performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(menuItem(a[1]));
                break;
            case "context":
                contextItem(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                break;
            case "wait":
                // the app's background work runs on real threads while the clock moves
                Thread.sleep(Integer.parseInt(a[1]));
                // The host is advanced by the same count, e.g. "wait:500" sleeps 500 ms and then
                // advances 500.
                host.advance(Integer.parseInt(a[1]));
                break;
            case "reopen":
                // The current screen is closed and a new one is opened from the same intent, so
                // the extras given at start carry over.
                host.close();
                open(screen.getIntent());
                break;
            case "cachefile":
                // what a caller bound to the cache service does to name its file
                host.service(AudioCacheService.class).setCacheFile(a[1]);
                break;
            case "cache":
                Intent request = new Intent("com.renverix.nctdream.bom.AudioCache.action." + a[1], null,
                        host.app, AudioCacheService.class);
                if (a.length > 2) {
                    request.putExtra("com.renverix.nctdream.bom.extra.FROM_URI",
                            String.join(":", Arrays.copyOfRange(a, 2, a.length)));
                }
                host.app.startService(request);
                break;
            case "ok":
                // Presses the positive button (button1) of the most recently created dialog.
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
                break;
            case "grant":
            case "deny":
                // "writesettings" sets the write-settings app-op to allowed or errored. Any other
                // second word grants or denies the external storage write permission.
                boolean on = a[0].equals("grant");
                if (a[1].equals("writesettings")) {
                    shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                            on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                } else if (on) {
                    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            case "rationale":
                // From here on, the package manager reports that a rationale should be shown for
                // the storage permission.
                shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                break;
            case "back":
                // "back:yes" answers the pending system screen with a grant. "back" alone, or any
                // other word after it, answers with a denial.
                systemAnswers(a.length > 1 && a[1].equals("yes"));
                break;
            case "nophone":
                shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
                break;
            case "unmount":
                // External storage reports unmounted for the rest of the run.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
                break;
            case "sounds":
                sounds();
                return;
            case "follow":
                // Takes the next activity that the app started and that has not been taken yet,
                // and makes it the current screen.
                open(shadowOf(host.app).getNextStartedActivity());
                break;
            case "shot":
                shot(a[1]);
                return;
            case "show":
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a[0]);
        }
        // Pending work runs here, before the new state is printed.
        host.settle();
        show();
    }

    private void open(Intent intent) throws Exception {
        // An intent without a component, or with a class that is not an Activity, throws here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen = host.open(cls, intent);
    }

    /** The system screen the app started for a result (settings, permissions) answers and closes. */
    private void systemAnswers(boolean yes) {
        // The next activity started for a result is taken from the queue, and one must be pending.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        System.out.println("system screen: " + asked.intent.getAction() + " " + asked.intent.getDataString()
                + " (request " + asked.requestCode + ")");
        Intent answer = null;
        // Only a permission request carries names. Its answer holds one result per name, all
        // granted or all denied, e.g. two names with "back:yes" give {GRANTED, GRANTED}. Other
        // requests, such as a settings screen, get null data.
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names != null) {
            int[] results = new int[names.length];
            Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // The result code is RESULT_OK in both cases; a denial shows only in the permission
        // results.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    /** The system's default sounds, read back with their media store rows. */
    private void sounds() {
        // Indexed by the RingtoneManager type constants (1 ringtone, 2 notification, 4 alarm); the
        // empty slots at 0 and 3 are never read.
        String[] kinds = {"", "ringtone", "notification", "", "alarm"};
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            // Stays empty when no default is set or the media store has no row for it.
            String row = "";
            if (sound != null) {
                try (Cursor c = host.app.getContentResolver().query(sound,
                        new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null)) {
                    if (c.moveToFirst()) {
                        row = " \"" + c.getString(0) + "\" " + c.getString(1);
                    }
                }
            }
            System.out.println("default " + kinds[type] + ": " + sound + row);
        }
    }

    private int id(String name, String type) {
        // Returns 0 when the package has no resource with that name and type.
        return screen.getResources().getIdentifier(name, type, screen.getPackageName());
    }

    private int menuItem(String key) {
        // The key is tried first as an id name and then as the exact title of an options menu
        // item. For example, "menu:Settings" matches the title "Settings" when no id is named
        // Settings.
        int id = id(key, "id");
        if (id != 0) {
            return id;
        }
        Menu menu = shadowOf(screen).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (key.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i).getItemId();
            }
        }
        throw new IllegalArgumentException("no menu item " + key);
    }

    /** A long press on a row: the screen fills the context menu, and the item of the group is chosen. */
    private void contextItem(int row, int group) {
        // Each item is printed with its group id, so the group number for a later "context" action
        // can be read off this output.
        ContextMenuBuilder menu = Host.contextMenu(screen, row);
        System.out.println("context menu: " + menu.getHeaderTitle());
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  [" + menu.getItem(i).getGroupId() + "] " + menu.getItem(i).getTitle());
        }
        Host.chooseContextItem(screen, row, group);
    }

    private RecyclerView rows() {
        // show and tap both reach the list through this id.
        return screen.findViewById(R.id.recycler);
    }

    private void show() {
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        RecyclerView.Adapter adapter = rows().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each item is bound into a fresh holder instead of being read from the laid-out
            // children, so rows outside the view are listed too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows(), adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("  row " + i + ": " + texts(holder.itemView));
        }
        // The distinct left and top edges of children lying wholly within the list's height give
        // the columns and the rows in view. For example, lefts {0, 540} and tops {0, 300, 600}
        // print "2 columns, 3 rows"; a child cut off at the bottom is left out.
        Set<Integer> lefts = new TreeSet<>();
        Set<Integer> tops = new TreeSet<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            View child = rows().getChildAt(i);
            if (child.getBottom() <= rows().getHeight()) {
                lefts.add(child.getLeft());
                tops.add(child.getTop());
            }
        }
        System.out.println("list: " + lefts.size() + " columns, " + tops.size() + " rows in view");
        System.out.println("player: " + texts(screen.findViewById(R.id.music_controls)));
        try {
            // The class name is the screen's class plus "_PlaylistManager", and its static
            // readStatus is called with the screen. A missing class or method lands in the catch,
            // and so does an exception thrown inside readStatus, since it comes wrapped.
            Method readStatus = Class.forName(screen.getClass().getName() + "_PlaylistManager")
                    .getDeclaredMethod("readStatus", ContextWrapper.class);
            readStatus.setAccessible(true);
            System.out.println("playlist status: " + readStatus.invoke(null, screen));
        } catch (ReflectiveOperationException e) {
            // a screen with no playlist manager
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed; a dismissed latest dialog is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far is listed on each show, old ones included.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Collects visible text depth-first as "[text] " pieces, e.g. a row with the texts A and B
     * gives "[A] [B] ". A view that is not visible hides its whole subtree, and empty text views
     * and other leaves add nothing.
     */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? "[" + text + "] " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private void shot(String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // the dialog's window over the dimmed screen, as wide as the screen allows
            View window = dialog.getWindow().getDecorView();
            // Ninety percent of the screen width in integer math, e.g. 1080 gives 972; the height
            // may reach the screen's full height at most.
            int width = root.getWidth() * 9 / 10;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, width, window.getMeasuredHeight());
            // Black at alpha 0x99 dims the screen, then the dialog is drawn centred. On a
            // 1080x1920 screen, a dialog 972 wide and 600 high is shifted by 54 across and 660
            // down.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - width) / 2f, (root.getHeight() - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory. mkdirs creates the folder on first use,
        // and a later shot with the same name overwrites the file.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the compressor ignores the quality 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }
}
