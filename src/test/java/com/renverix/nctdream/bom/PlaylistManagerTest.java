/*
 * Tests the two playlist IntentServices without their worker threads: each request is an intent
 * whose action is the manager's prefix plus "action." and a name, with optional file-name and
 * max-age extras. deliver creates the service through Robolectric, calls onHandleIntent on the
 * test thread, drains the main looper and returns the last local broadcast it caught. Outcomes are
 * checked twice, in the broadcast's action and status extra and in the status each manager stores
 * in preferences. Both managers keep their playlist through static setters, which are cleared
 * before every test.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each playlist manager on its own intents: what a load reports, the save/load round trip, and the
 * status each failure ends in, as broadcast and as kept in preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share one prefix for both managers; actions and broadcasts use each manager's own
	 * prefix.
	 */
	static final String EXTRA = "com.renverix.nctdream.bom.PlaylistManager.extra.";
	static final String PREFIX_562872 = "com.renverix.nctdream.bom.Audio562872.PlaylistManager.";
	static final String PREFIX_562881 = "com.renverix.nctdream.bom.Audio562881.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noPlaylists() {
		// Clears the statically held playlists so one test's playlist cannot be picked up by the
		// next.
		Audio562872_PlaylistManager.setCurrentPlaylist(null);
		Audio562881_PlaylistManager.setLoadedPlaylist(null);
	}

	private static void giveDetails(Playlist playlist) {
		// These literals must match the ones assertDetailsKept checks.
		playlist.description = "Quiet";
		playlist.category = "Tests";
		playlist.artwork = "cover.png";
		playlist.capacity = 7;
	}

	/** The second playlist is the first one's, with the details that giveDetails gave it. */
	private static void assertDetailsKept(Playlist from, Playlist to) {
		assertEquals(from.id, to.id);
		assertEquals(from.folder, to.folder);
		assertEquals("Quiet", to.description);
		assertEquals("Tests", to.category);
		assertEquals("cover.png", to.artwork);
		assertEquals(7, to.capacity);
	}

	@Test
	public void savedPlaylistLoadsBackWithAllItKeeps() {
		Playlist saved = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio562881_track_files,
				R.array.Audio562881_track_titles, R.array.Audio562881_track_descriptions,
				R.array.Audio562881_track_types).build();
		giveDetails(saved);
		// Order, repeat mode, index and per-item metadata are all changed so the round trip proves
		// each one is written and read back.
		saved.order = Playlist.PlaylistOrder.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		saved.getItem(1).artist = "Band";
		saved.getItem(1).album = "Album";
		saved.getItem(1).year = "1999";
		Audio562872_PlaylistManager.setCurrentPlaylist(saved);
		// -1 leaves the max-age extra out.
		assertEquals(PREFIX_562872 + "broadcast.PLAYLIST_SAVED", handle(PREFIX_562872, "SAVE", "Audio562872_playlist.json", -1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio562872_PlaylistManager.readStatus(app));

		// Cleared so the playlist read back must come from the file, not from memory.
		Audio562872_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(PREFIX_562872, Audio562872_PlaylistManager.createLoadIntent(app, "Audio562872_playlist.json"));
		assertEquals(PREFIX_562872 + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		// A successful load stores FRESH in place of SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio562872_PlaylistManager.readStatus(app));
		Playlist back = Audio562872_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertDetailsKept(saved, back);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, back.order);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals(2, back.getCurrentIndex());
		assertEquals(saved.size(), back.size());
		for (int i = 0; i < saved.size(); i++) {
			AudioItem a = saved.getItem(i), b = back.getItem(i);
			assertTrue(a.matches(b));
			assertEquals(a.title, b.title);
			assertEquals(a.description, b.description);
			assertEquals(a.artist, b.artist);
			assertEquals(a.album, b.album);
			assertEquals(a.year, b.year);
		}
		// The live-stream type of item 1 survives the file.
		assertTrue(back.getItem(1).type.isLiveStream());
	}

	/** The expanded playlist keeps the details and the screen of the one it was expanded from. */
	@Test
	public void expandedPlaylistKeepsWhatItWasExpandedFrom() {
		for (String prefix : new String[] {PREFIX_562872, PREFIX_562881}) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
			builder.name = "Tests/playlist_0";
			builder.ownerClass = Audio562881.class.getName();
			Playlist from = builder.build();
			giveDetails(from);
			// Both managers are seeded, so whichever prefix runs finds the source playlist.
			Audio562872_PlaylistManager.setCurrentPlaylist(from);
			Audio562881_PlaylistManager.setLoadedPlaylist(from);
			Intent expand = action(prefix, "EXPAND", null, -1);
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio562872_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio562872_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio562872_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio562872_track_types);
			assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", run(prefix, expand).getAction());
			Playlist expanded = prefix.equals(PREFIX_562872) ? Audio562872_PlaylistManager.getCurrentPlaylist()
					: Audio562881_PlaylistManager.getLoadedPlaylist();
			// The expanded playlist holds one item per entry of the files array named in the
			// extras.
			assertEquals(app.getResources().getStringArray(R.array.Audio562872_track_files).length, expanded.size());
			assertDetailsKept(from, expanded);
			assertEquals(from.ownerClass, expanded.ownerClass);
		}
	}

	/** A missing, unreadable or too old file: PLAYLIST_NOT_LOADED carrying the reason. */
	@Test
	public void loadTellsWhyNothingWasLoaded() throws Exception {
		for (String prefix : new String[] {PREFIX_562872, PREFIX_562881}) {
			String file = prefix.equals(PREFIX_562872) ? "Audio562872_playlist.json" : "Audio562881_playlist.json";
			// No file has been written yet, so a one-day limit yields NOT_FOUND.
			assertNotLoaded(prefix, file, DateUtils.DAY_IN_MILLIS, PlaylistStatus.NOT_FOUND);

			FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
			// Truncated JSON, so reading fails with ERROR_LOADING.
			out.write("{\"id\":".getBytes());
			out.close();
			assertNotLoaded(prefix, file, DateUtils.DAY_IN_MILLIS, PlaylistStatus.ERROR_LOADING);

			Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio562872_track_files,
					R.array.Audio562872_track_titles, R.array.Audio562872_track_descriptions,
					R.array.Audio562872_track_types).build();
			Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
			saver.save(app, file);
			File saved = app.getFileStreamPath(file);
			// Dated two days back against a one-day limit, so the file is STALE.
			assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
			assertNotLoaded(prefix, file, DateUtils.DAY_IN_MILLIS, PlaylistStatus.STALE);
			// No age limit: the same file loads.
			assertEquals(prefix + "broadcast.PLAYLIST_LOADED", handle(prefix, "LOAD", file, 0).getAction());
		}
	}

	private void assertNotLoaded(String prefix, String file, long maxAge, PlaylistStatus status) {
		// Checks the action, the status and file-name extras, and the stored status.
		Intent reply = handle(prefix, "LOAD", file, maxAge);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals(status.name(), reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals(file, reply.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(status, readStatus(prefix));
	}

	/** Each failure ends in its status, broadcast as ERROR and kept after the service is gone. */
	@Test
	public void failuresEndInTheirStatusAndAnError() {
		for (String prefix : new String[] {PREFIX_562872, PREFIX_562881}) {
			// A LOAD without a file name ends in ERROR_LOADING.
			assertError(handle(prefix, "LOAD", null, -1), prefix, PlaylistStatus.ERROR_LOADING);
			assertError(handle(prefix, "EXPAND", "x.json", -1), prefix, PlaylistStatus.ERROR_EXPANDING);
			assertError(handle(prefix, "SAVE", "x.json", -1), prefix, PlaylistStatus.ERROR_SAVING);

			Intent load = action(prefix, "LOAD", "x.json", -1);
			ServiceController<? extends IntentService> controller = Robolectric.buildService(manager(prefix), load).create();
			// CANCEL goes through onStartCommand before the load is handled, so the load ends as
			// CANCELLED_LOADING.
			controller.get().onStartCommand(action(prefix, "CANCEL", null, -1), 0, 1);
			Intent reply = deliver(prefix, controller, load);
			assertError(reply, prefix, PlaylistStatus.CANCELLED_LOADING);
			assertEquals("x.json", reply.getStringExtra(EXTRA + "FILENAME"));
		}
	}

	private void assertError(Intent reply, String prefix, PlaylistStatus status) {
		assertEquals(prefix + "broadcast.ERROR", reply.getAction());
		assertEquals(status.name(), reply.getStringExtra(EXTRA + "STATUS"));
		assertEquals(status, readStatus(prefix));
	}

	private PlaylistStatus readStatus(String prefix) {
		return prefix.equals(PREFIX_562872) ? Audio562872_PlaylistManager.readStatus(app)
				: Audio562881_PlaylistManager.readStatus(app);
	}

	private static Class<? extends IntentService> manager(String prefix) {
		return prefix.equals(PREFIX_562872) ? Audio562872_PlaylistManager.class : Audio562881_PlaylistManager.class;
	}

	Intent action(String prefix, String action, String file, long maxAge) {
		// Explicit intent to the prefix's manager class.
		Intent intent = new Intent(prefix + "action." + action, null, app, manager(prefix));
		if (file != null)
			intent.putExtra(EXTRA + "FILENAME", file);
		// A negative age omits the extra; 0 is still sent, which loadTellsWhyNothingWasLoaded uses
		// as no age limit.
		if (maxAge >= 0)
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent handle(String prefix, String action, String file, long maxAge) {
		return run(prefix, action(prefix, action, file, maxAge));
	}

	private Intent run(String prefix, Intent intent) {
		return deliver(prefix, Robolectric.buildService(manager(prefix), intent).create(), intent);
	}

	/**
	 * Runs the intent as the service's worker would and returns the one broadcast it ends with
	 * (PLAYLIST_SAVED being the last of an expand that saves).
	 */
	static Intent deliver(String prefix, ServiceController<? extends IntentService> controller, Intent intent) {
		final List<Intent> got = new ArrayList<Intent>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				got.add(broadcast);
			}
		};
		IntentFilter filter = new IntentFilter();
		// Listens for every broadcast either manager can end with, under this prefix only.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		// An intent matches only if each of its categories is in the filter, so this lets
		// broadcasts carrying CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		broadcasts.registerReceiver(receiver, filter);
		IntentService service = controller.get();
		// Runs the request on the test thread, so the work is done when the call returns.
		if (service instanceof Audio562872_PlaylistManager)
			((Audio562872_PlaylistManager) service).onHandleIntent(intent);
		else
			((Audio562881_PlaylistManager) service).onHandleIntent(intent);
		controller.destroy();
		// LocalBroadcastManager delivers through a main-looper handler, so broadcasts reach the
		// receiver only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.unregisterReceiver(receiver);
		assertTrue(got.toString(), got.size() >= 1);
		// The last broadcast is the outcome: an expand that saves sends PLAYLIST_SAVED after
		// PLAYLIST_EXPANDED.
		return got.get(got.size() - 1);
	}
}
