package com.renverix.nctdream.bom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the app under Robolectric, no more: it creates the services the manifest
 * declares that answer a bind, runs each service start the app asks for, and tells the media
 * player how long the tracks are and the tag reader what tags they carry, with the shared storage
 * mounted (the device's part).
 */
final class Host {
    /** The placeholder tracks are one second of silence. */
    static final int TRACK_MS = 1000;
    /** The sample data's live stream: it plays on until stopped. */
    static final String STREAM = "http://localhost:8000/stream";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host() throws Exception {
        // The broadcast manager is a process-wide instance: a new host starts with a new one, so
        // receivers of an earlier run are not called.
        Field shared = LocalBroadcastManager.class.getDeclaredField("mInstance");
        shared.setAccessible(true);
        // The field is private and static; getInstance builds a fresh manager once it is null.
        shared.set(null, null);
        DataSource stream = DataSource.toDataSource(STREAM);
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(stream.equals(source) ? Integer.MAX_VALUE : TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The empty folder is the asset root; subfolders are walked recursively.
        tellTags("");
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
            // Intent services are built afresh for each intent in runStartedServices.
            if (IntentService.class.isAssignableFrom(cls)) {
                continue;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
            IBinder binder = controller.get().onBind(new Intent(app, cls));
            // Binds are answered only for services whose onBind returns a binder.
            if (binder != null) {
                ComponentName name = new ComponentName(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, binder);
                if (cls == AudioService.class) {
                    // The screens also bind the player with their play and start intents.
                    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
                }
            }
            // Kept even without a binder, so service() finds it and later starts reuse the same
            // instance.
            running.put(cls, controller);
        }
    }

    /** The screen opened last. */
    ActivityController<? extends Activity> screen;

    /**
     * Tells the tag reader the tags (the LIST/INFO chunk) of each bundled WAV track, as a device
     * reads them from the file. Each asset opens at its own offset in the apk.
     */
    private void tellTags(String folder) throws IOException {
        // The key depends only on the start offset, so the player's source for the same asset
        // matches these metadata entries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list(folder)) {
            String path = folder.isEmpty() ? name : folder + "/" + name;
            if (!path.endsWith(".wav")) {
                tellTags(path);
                continue;
            }
            AssetFileDescriptor afd = app.getAssets().openFd(path);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ByteBuffer wav;
            try (InputStream in = afd.createInputStream()) {
                wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            }
            // Skips the 12-byte RIFF/WAVE header; each chunk is an 8-byte id and size, with data
            // padded to even length: size 5 steps 8 + 6 = 14.
            for (int at = 12; at + 8 <= wav.limit(); at += 8 + ((wav.getInt(at + 4) + 1) & ~1)) {
                if (chunk(wav, at).equals("LIST") && chunk(wav, at + 8).equals("INFO")) {
                    // The end excludes the pad byte.
                    int end = at + 8 + wav.getInt(at + 4);
                    // Sub-chunks start after the 4-byte "INFO" list type.
                    for (int tag = at + 12; tag + 8 <= end; tag += 8 + ((wav.getInt(tag + 4) + 1) & ~1)) {
                        Integer key = TAG_KEYS.get(chunk(wav, tag));
                        if (key != null) {
                            String value = new String(wav.array(), tag + 8, wav.getInt(tag + 4), StandardCharsets.UTF_8);
                            // INFO strings end in NUL, which is stripped.
                            ShadowMediaMetadataRetriever.addMetadata(source, key, value.replace("\0", ""));
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags other than these three are skipped.
     */
    private static final Map<String, Integer> TAG_KEYS = Map.of(
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);

    private static String chunk(ByteBuffer wav, int at) {
        // Chunk ids are 4 ASCII bytes; array() works because the buffer wraps a heap array at
        // offset 0.
        return new String(wav.array(), at, 4, StandardCharsets.US_ASCII);
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screen = controller;
        settle();
        return controller.get();
    }

    /** The user leaves the screen: it is paused, stopped and destroyed. */
    void close() {
        // Requires a screen to have been opened.
        screen.pause().stop().destroy();
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Only classes declared in the manifest or already started are present; any other class
        // fails with a NullPointerException.
        return (T) running.get(cls).get();
    }

    /** A long press on the screen's row: the context menu the screen fills for it. */
    static ContextMenuBuilder contextMenu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must be laid out, or no view holder is found.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the item of the group from the row's context menu; returns it. */
    static MenuItem chooseContextItem(Activity screen, int row, int group) {
        ContextMenuBuilder menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first item of the group is chosen.
                screen.onContextItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context item in group " + group);
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    void settle() {
        // Capped at 50 rounds, so services that keep starting each other cannot loop forever; the
        // method then returns without error.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runStartedServices()) {
                try {
                    // Gives work on other threads time to post to the main looper before the final
                    // check.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Done only when no start is pending and the main looper is idle.
                if (shadowOf(app).peekNextStartedService() == null
                        && shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
            }
        }
    }

    /** Lets the device's clock run, as time passing while the app plays. */
    void advance(int millis) {
        // Runs in 100 ms steps and rounds up: 250 runs 3 steps, 300 ms.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Starts run between steps so the next step sees their effect.
            runStartedServices();
        }
        settle();
    }

    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        // Unlike the peek in settle, this consumes the pending start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran = true;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    // An intent service handles one intent on its worker and then stops.
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                    // onHandleIntent must be declared on the class itself; getDeclaredMethod does
                    // not find an inherited one.
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(controller.get(), intent);
                    controller.destroy();
                } else {
                    ServiceController<? extends Service> controller =
                            running.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
                    // Start ids rise across all services, starting at 1.
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Work posted by this start runs before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }
}
