/*
 * Robolectric tests of the Track info action on the two playlist screens, Audio562872 and
 * Audio562881, checking both the tags of a bundled asset and the report a stream's server returns.
 * A local HttpServer stands in for that server at /7.html. It answers with the status, body and
 * delay held in the volatile fields, which each test sets before the lookup runs. Each test goes
 * through the same steps: screens() saves the playlist and opens both screens, contextTrackInfo
 * picks menu group 6, and awaitInfo runs the main looper until the info dialog shows. The text()
 * and assertHidden() helpers then check which dialog sections are visible.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from each screen's context menu (group 6): the tags of an asset, the report of a
 * stream's server, and each failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private HttpServer server;
    /**
     * Counts requests that reach /7.html, so a test can tell whether a second lookup went back to
     * the server.
     */
    private final AtomicInteger reports = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them between lookups.
     */
    private volatile int status = HttpURLConnection.HTTP_OK;
    private volatile String report = "";
    /**
     * Zero by default; the handler sleeps this many milliseconds before it answers, so a test can
     * cancel while a request is in flight.
     */
    private volatile int delayMillis;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port, which the tests read back through
        // server.getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            reports.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = report.getBytes(StandardCharsets.UTF_8);
            // With an empty report the length is 0, which this API treats as a chunked response,
            // and no bytes follow.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) returns without waiting for exchanges still sleeping in the handler.
        server.stop(0);
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
        for (Activity screen : screens()) {
            AudioItem item = item(screen, 0);

            contextTrackInfo(screen, 0);
            // The progress dialog shows as soon as the menu item is chosen, before the lookup has
            // finished.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog dialog = awaitInfo();
            assertEquals(item.title, text(dialog, R.id.title_text));
            // the bundled file's own tags, which the host hands to the tag reader
            assertEquals("Placeholder Artist", text(dialog, R.id.artist_text));
            assertEquals("Placeholder Album", text(dialog, R.id.album_text));
            assertEquals("2024", text(dialog, R.id.year_text));
            assertEquals(item.description, text(dialog, R.id.description_text));
            // An asset has no server report, so the whole Shoutcast section stays GONE.
            assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            dialog.dismiss();
        }
    }

    @Test
    public void streamShowsItsServersReport() throws Exception {
        // Fields in order are current, status, peak, max, unique, bitrate and song title, so the
        // expected lines read 3 listeners (2 unique), peak 5, max 32, 128 kbps. The comma inside
        // the title must survive the parsing.
        report = "<html><body>3,1,5,32,2,128,Some Song, Live</body></html>";
        for (Activity screen : screens()) {
            AudioItem item = stream(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            contextTrackInfo(screen, 1);
            Dialog dialog = awaitInfo();
            String nl = System.getProperty("line.separator");
            // The song title from the report is appended to the item title after a blank line.
            assertEquals(item.title + nl + nl + "Some Song, Live", text(dialog, R.id.title_text));
            assertEquals(String.join(nl, "The stream is online.", "Listeners: 3 (2 unique)",
                    "Peak listeners: 5", "Maximum listeners: 32", "Bitrate: 128 kbps"),
                    text(dialog, R.id.shoutcast_text));
            // A stream has no file tags, so the artist, album and year sections are hidden.
            assertHidden(dialog, R.id.artist_heading, R.id.album_heading, R.id.year_heading);
            dialog.dismiss();
        }
    }

    @Test
    public void addressWithoutReportIsRememberedAndNotAskedAgain() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Activity[] screens = screens();
        for (Activity screen : screens) {
            // -3: an HTTP error in place of the report; -1: a page that is no report
            for (String page : new String[] {null, "<html><body>not a report</body></html>"}) {
                // A null page stands for a 404 with an empty body.
                status = page == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK;
                report = page == null ? "" : page;
                // A different query for each case makes each address new, so the lastBadHtml check
                // shows that this case stored it.
                AudioItem item = stream(screen, url + (page == null ? "?a" : "?b"));
                // Taken before the first lookup, so asked + 1 after two lookups means only the
                // first one reached the server.
                int asked = reports.get();
                contextTrackInfo(screen, 1);
                Dialog dialog = awaitInfo();
                assertEquals(item.title, text(dialog, R.id.title_text));
                assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
                assertEquals(item.uri, lastBadHtml(screen));
                dialog.dismiss();

                contextTrackInfo(screen, 1);
                assertEquals(item.title, text(awaitInfo(), R.id.title_text));
                assertEquals(asked + 1, reports.get());
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        // An address that does not answer is not remembered.
        Activity screen = screens[0];
        String remembered = lastBadHtml(screen);
        int port;
        // The socket is closed at the end of the try, freeing its port, so the lookup fails to
        // connect instead of getting a page.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        stream(screen, "http://127.0.0.1:" + port + "/stream");
        contextTrackInfo(screen, 1);
        awaitInfo().dismiss();
        // A failed connection leaves lastBadHtml as it was after the earlier cases.
        assertEquals(remembered, lastBadHtml(screen));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        for (Activity screen : screens()) {
            AudioItem item = item(screen, 0);
            // The item points at a file that is not bundled, so there are no tags to read.
            item.uri = "missing.wav";
            contextTrackInfo(screen, 0);
            Dialog dialog = awaitInfo();
            assertEquals(item.title, text(dialog, R.id.title_text));
            assertEquals(item.description, text(dialog, R.id.description_text));
            assertHidden(dialog, R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading);
            dialog.dismiss();
        }
    }

    @Test
    public void noItemClosesProgressWithToast() throws Exception {
        for (Activity screen : screens()) {
            ShadowToast.reset();
            // The two screen classes keep the pending item in fields with different names.
            if (screen instanceof Audio562872)
                ((Audio562872) screen).pendingInfoItem = null;
            else
                ((Audio562881) screen).pendingItem = null;
            // Showing dialog 3 directly skips the menu, so the lookup starts with no item.
            screen.showDialog(3);
            assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
            idle();
            // the posted failure removes dialog 3
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void turningTheDeviceBringsTheLookupAndItsDialogBackAndCancelStopsIt() throws Exception {
        report = "<html><body>3,1,5,32,2,128,Some Song</body></html>";
        // Called only to save the playlist file that Audio562881 loads; both screens are then
        // opened again one at a time.
        screens();
        for (Class<? extends Activity> cls : Arrays.asList(Audio562872.class, Audio562881.class)) {
            Activity screen = host.open(cls, new Intent(host.app, cls));
            String title = item(screen, 0).title;
            contextTrackInfo(screen, 0);
            // turned during the lookup: it starts again and its dialog follows
            screen = host.screen.recreate().get();
            assertEquals(title, text(awaitInfo(), R.id.title_text));
            // turned while the dialog shows: it comes back with its details
            screen = host.screen.recreate().get();
            host.settle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
            ShadowDialog.getLatestDialog().dismiss();

            // cancelled while the server is slow to answer: no dialog follows
            delayMillis = 300;
            stream(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            contextTrackInfo(screen, 1);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // 24 × 25 ms is about 600 ms, twice the delay, so the worker has time to finish and
            // post its result.
            for (int i = 0; i < 24; i++) {
                Thread.sleep(25);
                idle();
            }
            // The cancelled progress is still the latest dialog, so no info dialog was opened
            // after the cancel.
            assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
            // Reset so the next screen class's asset lookup is not slowed.
            delayMillis = 0;
        }
    }

    /** Both screens; Audio562881 gets its playlist from its saved file, so nothing is expanded. */
    private Activity[] screens() throws Exception {
        // Builds the playlist from the resource arrays and saves it under the file name
        // Audio562881 reads at start.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio562881/playlist_1";
        Playlist playlist = builder.fromResources(host.app, R.array.Audio562881_track_files,
                R.array.Audio562881_track_titles, R.array.Audio562881_track_descriptions,
                R.array.Audio562881_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio562881_playlist.json");
        return new Activity[] {host.open(Audio562872.class, new Intent(host.app, Audio562872.class)),
                host.open(Audio562881.class, new Intent(host.app, Audio562881.class))};
    }

    private static Playlist playlist(Activity screen) throws Exception {
        // Both screen classes declare a field named playlist; getDeclaredField plus setAccessible
        // reads it whatever its access.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    private static AudioItem item(Activity screen, int row) throws Exception {
        return playlist(screen).getItem(row);
    }

    /** Row 1 made a live stream at url (Audio562881's row 1 is one already). */
    private static AudioItem stream(Activity screen, String url) throws Exception {
        // Tests change the returned item's fields in place before opening the menu.
        AudioItem item = item(screen, 1);
        item.type = AudioItem.AudioType.STREAM;
        item.uri = url;
        return item;
    }

    private static String lastBadHtml(Activity screen) {
        return screen instanceof Audio562872 ? ((Audio562872) screen).lastBadHtml
                : ((Audio562881) screen).lastBadHtml;
    }

    /** A long press on the row, then Track info (group 6) from the menu the screen fills. */
    private static void contextTrackInfo(Activity screen, int row) {
        Host.chooseContextItem(screen, row, 6);
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, which is how a result from the worker thread
        // reaches the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for the lookup on its worker thread and the info dialog it opens. */
    private static Dialog awaitInfo() throws InterruptedException {
        // The wait is bounded at 200 × 25 ms, about five seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text tells the info dialog apart from the progress dialog, which is
            // also the latest dialog while the lookup runs.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            Thread.sleep(25);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Also asserts the view is visible, so reading a hidden section fails the test.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids)
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }
}
