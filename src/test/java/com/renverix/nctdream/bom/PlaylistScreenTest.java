/*
 * Drives Audio562881 and its playlist manager against a loopback HTTP server that stands in for
 * the radio server named in the sample data. setUp starts that server and stores its address in
 * the static server field. LocalServerManager reads that field to rewrite the string arrays it
 * hands out, so the M3U entry and the stream addresses point at the test's server. The server's
 * handler counts fetches and records whether the manager reported expanding, loading and saving at
 * the moment of each request. runManagers replaces the service queue: it runs each manager intent
 * the screen starts, one at a time on the test thread, and returns their actions so tests can
 * check the order of LOAD, EXPAND and SAVE.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screens getting their playlists: Audio562872 built from its arrays; Audio562881 expanded from
 * the M3U its data names (served here by a local server), saved, and loaded on the next open.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	/** Where the sample data's radio server is; the 562881 manager here asks the test's server. */
	static final String SAMPLE_SERVER = "http://localhost:8000/";
	/**
	 * Static because Robolectric creates LocalServerManager itself, and its override has no test
	 * instance to read an address from.
	 */
	static volatile String server;

	/**
	 * Two entries: the first title carries an artist before " - ", which the first test expects to
	 * end as artist Tester and title First Song. The second has a leading slash, and the test
	 * expects it under server + "sub/second.wav". The blank line between entries is expected to
	 * yield no track.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:1,Tester - First Song\nfirst.wav\n\n"
			+ "#EXTINF:1,Second Song\n/sub/second.wav\n";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer http;
	/**
	 * Written by the server's handler, which HttpServer runs on its own dispatcher thread when no
	 * executor is set, so these fields are atomic or volatile to be seen from the test thread.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private volatile boolean busyWhileFetching;
	/**
	 * Set by a test before a request so that the handler answers 404 with no body.
	 */
	private volatile boolean m3uMissing;

	/** The 562881 manager, reading the sample data with the radio server moved to the test's. */
	public static class LocalServerManager extends Audio562881_PlaylistManager {
		@Override
		public Resources getResources() {
			// The anonymous Resources shares the real assets, metrics and configuration, so string
			// arrays are the only thing that differs.
			final Resources real = super.getResources();
			return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Each entry is rewritten in place; entries without the sample prefix, such as
					// titles and types, come back unchanged.
					String[] array = real.getStringArray(id);
					for (int i = 0; i < array.length; i++)
						array[i] = array[i].replace(SAMPLE_SERVER, server);
					return array;
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		// Both static playlist holders are cleared so that a playlist left by an earlier test
		// cannot make a screen skip loading or expanding.
		Audio562872_PlaylistManager.setCurrentPlaylist(null);
		Audio562881_PlaylistManager.setLoadedPlaylist(null);
		// Port 0 asks the system for a free port, and binding to loopback keeps the server off
		// other interfaces; a backlog of 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			fetches.incrementAndGet();
			// True only if all three reports hold during the request; the first test asserts it to
			// show that an expansion which saves afterwards is marked expanding, loading and
			// saving while it fetches.
			busyWhileFetching = Audio562881_PlaylistManager.readStatus(app) == PlaylistStatus.EXPANDING
					&& Audio562881_PlaylistManager.isBusyLoading(app) && Audio562881_PlaylistManager.isBusySaving(app);
			if (m3uMissing) {
				// A length of -1 sends headers with no body, and the tests expect the manager to
				// end in ERROR_EXPANDING on this 404.
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				exchange.close();
				return;
			}
			byte[] body = M3U.getBytes("UTF-8");
			// The fixed length matches the body written below; closing the body stream in the try
			// block ends the exchange.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		// Ends with a slash, like SAMPLE_SERVER, so the replace keeps the path that follows
		// intact.
		server = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Stops at once, with no delay for exchanges still open.
		http.stop(0);
	}

	@Test
	public void audio562881ExpandsItsM3uOnceThenLoadsTheSavedPlaylist() throws Exception {
		Host host = new Host();
		// setup() runs create, start and resume, which queues the manager intents that runManagers
		// then drains.
		ActivityController<Audio562881> first = Robolectric.buildActivity(Audio562881.class).setup();
		// No saved playlist (NOT_FOUND): the screen has it expanded, and the manager saves it.
		assertEquals("[action.LOAD, action.EXPAND]", runManagers().toString());
		assertEquals(1, fetches.get());
		assertTrue(busyWhileFetching);
		assertEquals(PlaylistStatus.SAVED, Audio562881_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath("Audio562881_playlist.json").isFile());

		// The M3U entry gives way to its tracks; the entries around it keep their order.
		Resources res = app.getResources();
		// The expected rows are rebuilt from the unmodified arrays. Each m3u-typed entry becomes
		// the two M3U tracks in its place, and every other entry keeps its title and gets the
		// server rewrite. For entries [asset, m3u, stream], for example, four rows are expected,
		// with the two songs at positions 1 and 2.
		String[] files = res.getStringArray(R.array.Audio562881_track_files);
		String[] titles = res.getStringArray(R.array.Audio562881_track_titles);
		String[] types = res.getStringArray(R.array.Audio562881_track_types);
		List<String> uris = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			if (types[i].equalsIgnoreCase("m3u")) {
				uris.add(server + "first.wav");
				names.add("First Song");
				uris.add(server + "sub/second.wav");
				names.add("Second Song");
			}
			else {
				uris.add(files[i].replace(SAMPLE_SERVER, server));
				names.add(titles[i]);
			}
		}
		String[] expectedUris = uris.toArray(new String[0]);
		String[] expectedTitles = names.toArray(new String[0]);
		assertRows(first.get(), expectedUris, expectedTitles);
		Playlist expanded = Audio562881_PlaylistManager.getLoadedPlaylist();
		// The position is looked up in the expected list, so this check follows the M3U entry
		// wherever it sits.
		assertEquals("Tester", expanded.getItem(uris.indexOf(server + "first.wav")).artist);

		// Leaving saves; the next open loads the saved file, fresh, and fetches nothing.
		first.pause().stop().destroy();
		// Destroying the first screen starts one SAVE and nothing else.
		assertEquals("[action.SAVE]", runManagers().toString());
		ActivityController<Audio562881> second = Robolectric.buildActivity(Audio562881.class).setup();
		// LOAD finds the saved file, so no EXPAND is started; the SAVE runs after the load.
		assertEquals("[action.LOAD, action.SAVE]", runManagers().toString());
		assertEquals(1, fetches.get());
		assertRows(second.get(), expectedUris, expectedTitles);

		// The playlist so expanded, saved and loaded still names its screen: playing, the
		// notification opens it.
		RecyclerView list = second.get().findViewById(R.id.recycler);
		// Clicking the first row starts playback, after which a notification is expected to exist.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's PendingIntent is unwrapped to the Intent it was made from, so
		// its target and extras can be checked.
		Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Audio562881.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void refreshExpandsAgainAndRestartFollowsTheSavedStatus() throws Exception {
		new Host();
		ActivityController<Audio562881> screen = Robolectric.buildActivity(Audio562881.class).setup();
		// Drains the first open's LOAD and EXPAND so that the refresh below starts with an empty
		// queue.
		runManagers();
		MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
		// Refresh expands again, its spinner running until the result arrives.
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		// The action view is present while the refresh is in flight and gone once the manager's
		// result reaches the screen.
		assertNotNull(refresh.getActionView());
		assertEquals("[action.EXPAND]", runManagers().toString());
		// Two fetches so far: one from the first open and one from the refresh.
		assertEquals(2, fetches.get());
		assertNull(refresh.getActionView());

		// Back on the screen: SAVED loads the file, EXPANDED (not saved yet) expands.
		screen.pause().stop();
		// Runs what stopping started, so the restart's intents are not mixed with it.
		runManagers();
		screen.restart().resume();
		assertEquals("[action.LOAD, action.SAVE]", runManagers().toString());
		screen.pause().stop();
		runManagers();
		// Writing EXPANDED straight into the manager's preferences makes the screen treat the last
		// expansion as unsaved; the fetch count of 3 shows it went to the server again.
		app.getSharedPreferences(PlaylistManagerTest.PREFIX_562881, 0).edit().putString("STATUS", "EXPANDED").commit();
		screen.restart().resume();
		assertEquals("[action.EXPAND]", runManagers().toString());
		assertEquals(3, fetches.get());

		// ... or until ERROR_EXPANDING.
		m3uMissing = true;
		// With the server answering 404, refresh still shows the spinner, and the failure clears
		// it just as a success does.
		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		runManagers();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio562881_PlaylistManager.readStatus(app));
		assertNull(refresh.getActionView());
	}

	@Test
	public void anM3uThatCannotBeReadEndsInErrorExpanding() {
		m3uMissing = true;
		// A named playlist is loaded first so that the error reply can carry its name as
		// PLAYLIST_ID.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio562881/playlist_1";
		Audio562881_PlaylistManager.setLoadedPlaylist(builder.build());
		// The intent names the four resource arrays and the save file, and asks for a save after
		// expanding.
		Intent expand = new Intent(PlaylistManagerTest.PREFIX_562881 + "action.EXPAND", null, app, Audio562881_PlaylistManager.class);
		String extra = PlaylistManagerTest.EXTRA;
		expand.putExtra(extra + "FILES_RES_ID", R.array.Audio562881_track_files);
		expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio562881_track_titles);
		expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio562881_track_descriptions);
		expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio562881_track_types);
		expand.putExtra(extra + "FILENAME", "Audio562881_playlist.json");
		expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		// Built as LocalServerManager so the arrays the service reads point at the failing server.
		Intent reply = PlaylistManagerTest.deliver(PlaylistManagerTest.PREFIX_562881,
				Robolectric.buildService(LocalServerManager.class, expand).create(), expand);
		assertEquals(1, fetches.get());
		assertEquals(PlaylistManagerTest.PREFIX_562881 + "broadcast.ERROR", reply.getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), reply.getStringExtra(extra + "STATUS"));
		assertEquals("Audio562881/playlist_1", reply.getStringExtra(extra + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio562881_PlaylistManager.readStatus(app));
		// SAVE_AFTER_EXPANDING was set, yet no file exists after the failed expansion.
		assertFalse(app.getFileStreamPath("Audio562881_playlist.json").exists());
	}

	/** Runs the 562881 manager intents the screen starts until it starts no more. */
	private List<String> runManagers() {
		List<String> actions = new ArrayList<String>();
		// Ten rounds bound the loop in case intents keep starting each other; a skipped service
		// still uses up a round.
		for (int round = 0; round < 10; round++) {
			// Idling the main looper first delivers whatever the previous service posted, which
			// may start the next intent.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				break;
			// Services other than the manager are taken off the queue and dropped.
			if (!Audio562881_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			// The shared prefix is cut off, so a full LOAD action is reported as "action.LOAD".
			actions.add(intent.getAction().substring(PlaylistManagerTest.PREFIX_562881.length()));
			ServiceController<LocalServerManager> controller =
					Robolectric.buildService(LocalServerManager.class, intent).create();
			// onHandleIntent runs on the test thread, so the service's work is finished before the
			// next round idles the looper and delivers what it sent.
			controller.get().onHandleIntent(intent);
			controller.destroy();
		}
		return actions;
	}

	/** The screen's list shows one row per track, in order, each with its title. */
	static void assertRows(Activity screen, String[] uris, String[] titles) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
		// The row count is checked against titles.length, so uris must have the same length.
		assertEquals(titles.length, adapter.getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(uris[i], ((AudioItem) adapter.getItem(i)).uri);
			// A fresh holder is created and bound for each position, so rows the list has not laid
			// out are checked too.
			AudioListAdapter.RowHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			assertTrue(titles[i], texts(holder.itemView).contains(titles[i]));
		}
	}

	/**
	 * Collects depth first, a view's own text before its children's; a view that is neither a
	 * TextView nor a ViewGroup adds nothing.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
