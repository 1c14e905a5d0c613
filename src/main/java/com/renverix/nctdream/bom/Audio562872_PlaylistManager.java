/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Each step first records a PlaylistStatus via updateStatus. That keeps the status in a field for
 * the broadcasts and commits it to shared preferences, so the static helpers such as isExpanding
 * can read it from any component. A load leaves its result in the static currentPlaylist; an
 * expand then reads it and replaces it with a copy built from four string-array resources, saving
 * it if asked. A cancel intent is acted on when it is delivered on the main thread, before it is
 * queued, by flagging the running loader and expander.
 */
package com.renverix.nctdream.bom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562872_PlaylistManager extends IntentService {

	// Service actions
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";

	// Service intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

	// Service intent params
	private static final String EXTRA_FILENAME = "com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renverix.nctdream.bom.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.renverix.nctdream.bom.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renverix.nctdream.bom.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences
	private static final String PREFERENCES = "com.renverix.nctdream.bom.Audio562872.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by updateStatus and the value sent by broadcastError and the not-loaded
     * broadcast; onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save (savePlaylist replaces it); set on the worker
	 * thread and cancelled from onStartCommand or onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel intent and not cleared afterwards; load checks it after its work returns and
	 * expand checks it before starting.
	 */
	private volatile boolean cancelled;

	/**
	 * Read playlist status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Falls back to UNKNOWN when nothing has been stored; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast name is this prefix plus the short constant, e.g. prefix +
	 * "action.LOAD", so receivers must register for the full string.
	 */
	public static String getActionPrefix() {

		return "com.renverix.nctdream.bom.Audio562872.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	// Return an intent to load the playlist
	static Intent createLoadIntent(Context context, String filename) {

		// Max age 0 turns off the staleness check in loadPlaylist, so this load reads the file
		// whatever its timestamp; without the extra the handler defaults to one day.
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio562872_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio562872_PlaylistManager() {

		super("Audio562872_PlaylistManager");
	}


	/**
	 * Runs on the main thread as each intent is delivered, before IntentService queues it, so a
	 * cancel takes effect while onHandleIntent is still busy; the cancel intent itself is still
	 * queued and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so during SAVING it is left alone and a
		// save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();
		if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty name stops here with ERROR_LOADING; broadcastError leaves out the
			// filename extra when it is null.
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over the result: the flag, a cancelled loader or a cancelled
			// expander all give CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null) {
				// Tell the UI that the playlist could not be loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING from loadPlaylist, or still LOADING when the loader reported
				// failure.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (playlist != null) {
				// Tell the UI that the playlist has been loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Only a successful load replaces the shared playlist; a failed load keeps the
				// previous one for a later expand or save.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Snapshot of the shared playlist, so the steps below use one object even if
			// setCurrentPlaylist runs meanwhile.
			Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist != null) {
				String id = loadedPlaylist.id;
				// All four ids must name string-array resources; an absent extra gives 0, which
				// names no resource, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off here; a missing filename with the flag
				// true still passes, and savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the loaded playlist's id and folder and copies
						// its description, category, artwork, capacity and owner class, so the
						// built playlist keeps that metadata along with the added tracks.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
						if (expander != null) {
							String builtInFilenames[] = res.getStringArray(filesResId);
							String builtInTitles[] = res.getStringArray(titlesResId);
							String builtInDescriptions[] = res.getStringArray(descriptionsResId);
							String builtInTrackTypes[] = res.getStringArray(trackTypesResId);
							expander.description = loadedPlaylist.description;
							expander.category = loadedPlaylist.category;
							expander.artwork = loadedPlaylist.artwork;
							expander.capacity = loadedPlaylist.capacity;
							expander.ownerClass = loadedPlaylist.ownerClass;
							playlist = expander.addTracks(builtInFilenames, builtInTitles, builtInDescriptions, builtInTrackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel that arrived during addTracks gives
				// CANCELLED_EXPANDING instead of a result.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (playlist != null) {
					// Tell the UI that the playlist has been expanded
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist takes the expanded one just below.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast on the same thread, so the status
					// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever load or expand last stored; with none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise returns null
	 * with the status left as STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancel or
	 * failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeBackgroundProcessingStarted = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null when cancelled or failed; the caller then sends a cancel or
				// not-loaded broadcast.
				if (loader.isCancelled() ||loader.hasFailed())
					return playlist;

				// Age is measured from when the load began. A negative age means a modification
				// time in the future and is treated as stale too.
				long playlistAgeMillis = timeBackgroundProcessingStarted - loader.timestamp;
				// For example, a load started at 10,000 ms of a file stamped 4,000 has an age of
				// 6,000; with maxAgeMillis 5,000 it is STALE and nothing is read, and with 0 the
				// check is skipped.
				if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, and
		// no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			updateStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a fresh loader stored in the shared field, which is why
			// onDestroy checks for SAVING before cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void updateStatus(PlaylistStatus status) {

		// The field must be set before any broadcast, since broadcastError and the not-loaded
		// broadcast send status.name().
		this.status = status;
		writeStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when non-null, so receivers must allow for a missing filename or
		// playlist id.
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made after updateStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
}
