/*
 * Tests the audio cache service against a local HTTP server that serves one fixed 40000-byte body;
 * the slow path stalls halfway until it is released. setUp runs AsyncTasks inline, starts the
 * server, takes the service from a Host and records each cache, downloader and loader broadcast
 * both as a short name and as the full intent. Tests drive the service through start intents,
 * direct calls, or FileDownloader and AudioCacheSaver services built by hand and run through
 * onHandleIntent. They then check item states, files on disk, broadcast extras and that no
 * notification is left. The two latches let a test hold the slow transfer midway.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The audio cache service's jobs, from its intents and its binder, with files from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses.
     */
    private static final String PREFIX = "com.renverix.nctdream.bom.";
    private static final byte[] AUDIO = new byte[40000];

    static {
        // Byte i holds i mod 256 as a signed byte, so a copy that is shifted or truncated fails
        // assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private HttpServer server;
    /**
     * Counted down by the slow handler once its first 20000 bytes are flushed.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the slow handler before its second half. tearDown counts it down so that no handler is
     * left waiting, and the handler stops waiting after 5 seconds in any case.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Host host;
    private AudioCacheService service;
    /** Broadcast actions (last part), STATUS_CHANGE as STATUS_CHANGE:state. */
    private final List<String> events = new ArrayList<>();
    /**
     * Full intents in arrival order, from which last reads extras.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The background part of each AsyncTask runs at once on the thread that executes it, not
        // on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", ex -> reply(ex, "audio/wav", false));
        server.createContext("/slow.wav", ex -> reply(ex, "audio/wav", true));
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", false));
        server.start(); // other paths answer 404
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A status change is stored together with its state, e.g. "STATUS_CHANGE:QUEUED",
                // so tests can check the order of states apart from the other broadcasts.
                events.add(action.equals("STATUS_CHANGE") ? action + ":" + intent.getStringExtra(PREFIX + "extra.STATUS") : action);
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void reply(HttpExchange exchange, String type, boolean stall) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is always the full 40000, so the stalled reply is a transfer still
        // in progress, not a short body that has ended.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The slow path writes 20000 bytes, flushes, signals halfSent and waits up to 5
            // seconds on release before it sends the rest; the other paths send everything at
            // once.
            int half = stall ? AUDIO.length / 2 : AUDIO.length;
            out.write(AUDIO, 0, half);
            out.flush();
            if (stall) {
                halfSent.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write(AUDIO, half, AUDIO.length - half);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the service with the action and FROM_URI, then settles so that the job and its
     * broadcasts are done on return.
     */
    private void send(String action, String uri) {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        host.settle();
    }

    private Intent last(String action) {
        // Keeps the latest intent whose action ends with the suffix; returns null when there is
        // none.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    private void assertNoNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other value means a connected network of
        // that ConnectivityManager type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("/song.wav");
        // The autoplay PendingIntent is a broadcast, and it is checked below as the first intent
        // the app broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        host.settle();

        assertTrue(events.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        // The status changes must come in exactly this order, with no others between or after.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED"),
                events.stream().filter(e -> e.startsWith("STATUS_CHANGE")).collect(Collectors.toList()));
        // The last progress broadcast reports the whole body size as its total.
        assertEquals(AUDIO.length, last("PROGRESS").getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.hasFile);
        String path = service.getItemPath(uri);
        assertEquals(path, last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertNoNotification();
    }

    @Test
    public void aDownloadThatFetchesNothingTakesItsNotificationAway() {
        String uri = url("/song.wav");
        send("DOWNLOAD", uri);
        // A second request for a URI that is already downloaded fetches nothing and ends with
        // ALREADY_IN_CACHE.
        send("DOWNLOAD", uri);
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertNoNotification();

        setNetwork(-1);
        // With no network, startDownload refuses at once and returns false.
        assertFalse(service.startDownload(url("/other.wav"), false, false, null));
        assertNoNotification();
    }

    @Test
    public void anHtmlPageOrAFailedFetchEndsInError() {
        String page = url("/page.html");
        String missing = url("/missing.wav");
        // page.html answers 200 with a text/html type, and missing.wav gets the server's 404.
        send("DOWNLOAD", page);
        send("DOWNLOAD", missing);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("ERROR")) {
                messages.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
        // One error per request, in request order: the first message names the content type and
        // the second the status code.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        // Neither the final file nor the temporary file of the page survives.
        assertFalse(new File(service.getItemPath(page)).exists());
        assertFalse(new File(service.getItemTempPath(page)).exists());
        assertNoNotification();
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.wav");
        service.startDownload(uri, false, false, null);
        Intent download = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // The FileDownloader intent that was queued runs on a worker thread, so the test can act
        // while the transfer hangs at half.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // The cancel below therefore arrives mid-transfer, after 20000 bytes.
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // The intent queued by cancelDownload goes to the same downloader instance with start id
        // 2, while the worker is still inside onHandleIntent.
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body is sent only now, after the cancel; the worker then has 5 seconds
        // to end.
        release.countDown();
        worker.join(5000);
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertTrue(events.contains("CANCELLED"));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemTempPath(uri)).exists());
        assertNoNotification();
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndTheItemIsReadyAgain() {
        String uri = url("/song.wav");
        send("DOWNLOAD", uri);
        String path = service.getItemPath(uri);
        send("DELETE", uri);

        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertFalse(service.getItem(uri).hasFile);

        // the service goes away while the file is being deleted: the delete still ends
        send("DOWNLOAD", uri);
        // Cleared so that last("DELETED") can only find the broadcast of this second delete.
        received.clear();
        assertTrue(service.deleteItem(uri));
        // The service is destroyed after deleteItem returns true, before settle lets the deletion
        // finish.
        service.onDestroy();
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void theCacheIsSavedToItsFileAndLoadedBack() throws Exception {
        service.setCacheFile("saved.dat");
        host.settle();
        // A cache file that does not exist yet is reported with FILE_NOT_FOUND and an ERROR.
        assertTrue(events.containsAll(Arrays.asList("FILE_NOT_FOUND", "ERROR")));
        String uri = url("/song.wav");
        // This PAUSED item is checked again after the restart at the end.
        service.setItemState(uri, CacheItem.CacheState.PAUSED);

        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals("saved.dat", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        host.app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals("saved.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));

        // a change made while a save runs is saved by the next save of changes
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 90);
        Intent save = shadowOf(host.app).getNextStartedService();
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
        saver.get().onHandleIntent(save);
        // The sleep comes after the save has run, so the change to "later" is newer than that
        // save.
        Thread.sleep(5);
        service.setItemState("later", CacheItem.CacheState.STOPPED);
        saver.destroy();
        host.settle();
        // ONLY_IF_CHANGED must still write here because "later" changed after the last save; the
        // read below proves it.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 91);
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, AudioCacheLoader.read(host.app, "saved.dat").getState("later"));

        // a new start of the service reads the file
        service.onDestroy();
        host.settle();
        AudioCacheService.registerCache("saved.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCacheFile("saved.dat");
        host.settle();
        // The PAUSED item survived the save, the destroy and the new service instance.
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getItem(uri).state);
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileAndDeletesIt() throws Exception {
        service.setCacheFile("current.dat");
        host.settle();
        service.setItemState("a", CacheItem.CacheState.STOPPED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("b", CacheItem.CacheState.PAUSED);
        // A second cache holding only "b" is written straight to other.dat.
        AudioCacheSaver.write(host.app, "other.dat", other);

        service.loadAndMerge("other.dat");
        host.settle();

        // After the merge, the live cache holds both "a" and "b", other.dat is gone from disk, and
        // no cache stays registered under that name.
        assertEquals("other.dat", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.hasItem("a"));
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("b").state);
        assertFalse(host.app.getFileStreamPath("other.dat").exists());
        assertNull(AudioCacheService.getCache("other.dat"));
        assertTrue(AudioCacheService.getCache("current.dat").contains("b"));
    }

    @Test
    public void setCacheFileSavesTheNamedCacheBeforeSwitching() throws Exception {
        // An item set before any cache file has been named.
        service.setItemState("a", CacheItem.CacheState.STOPPED);
        service.setCacheFile("first.dat");
        host.settle();
        assertTrue(service.hasItem("a")); // the first name keeps the items

        // Switching names empties the live cache, but first writes the old cache to first.dat, as
        // the read below shows.
        service.setCacheFile("next.dat");
        host.settle();
        assertFalse(service.hasItem("a"));
        assertEquals(CacheItem.CacheState.STOPPED, AudioCacheLoader.read(host.app, "first.dat").getState("a"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        service.setCacheFile("one.dat");
        host.settle();
        String uri = url("/song.wav");
        downloadWhileSwitchingTo(uri, "two.dat");

        // The download ended after the switch to two.dat, so the live cache lacks it, while
        // one.dat holds it as DOWNLOADED with the file on disk.
        assertFalse(service.hasItem(uri));
        AudioCacheMap one = AudioCacheLoader.read(host.app, "one.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, one.getState(uri));
        assertTrue(one.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(one.getPath(uri)).toPath()));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertNoNotification();

        // one that fails after the switch ends too
        String missing = url("/missing.wav");
        downloadWhileSwitchingTo(missing, "one.dat");
        // A failed download that ends after the switch back to one.dat must not stay pending.
        assertFalse(service.isPending(missing));
        assertNoNotification();
    }

    /** Queues the download, makes the other cache file current, then lets the download run. */
    private void downloadWhileSwitchingTo(String uri, String fileName) {
        service.queueDownload(uri);
        // The downloader intent is taken before the switch, and it is run only after the other
        // file has been made current.
        Intent download = shadowOf(host.app).getNextStartedService();
        service.setCacheFile(fileName);
        host.settle();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.get().onHandleIntent(download);
        downloader.destroy();
        host.settle();
    }

    @Test
    public void theItemUsedLongestAgoFallsOutAndItsFileIsDeleted() {
        String kept = url("/song.wav");
        // The query string makes a separate cache key for the same served body.
        String old = url("/song.wav?2");
        send("DOWNLOAD", kept);
        send("DOWNLOAD", old);
        String oldPath = service.getItemPath(old);
        String keptPath = service.getItemPath(kept);
        service.getItem(kept); // kept is used again, so old is the one used longest ago
        // The two downloads plus defaultCacheSize minus one new items come to one item above the
        // default size, so exactly one item must fall out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service.setItemState("k" + i, CacheItem.CacheState.READY);
        }
        host.settle();

        assertFalse(service.hasItem(old));
        assertTrue(service.hasItem(kept) && service.hasItem("k0"));
        assertFalse(new File(oldPath).exists());
        assertTrue(new File(keptPath).exists());
        // The eviction is broadcast as DELETED, carrying the URI and path of the item dropped.
        assertEquals(old, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(oldPath, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void networkCheckerAnswersFromConnectivity() {
        // Wifi counts as available and as wifi, mobile counts only as available, and no network
        // counts as neither.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkChecker.isAvailable());
        assertTrue(NetworkChecker.isWifiConnected());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(NetworkChecker.isAvailable());
        assertFalse(NetworkChecker.isWifiConnected());
        setNetwork(-1);
        assertFalse(NetworkChecker.isAvailable());
        assertFalse(NetworkChecker.isWifiConnected());
    }
}
