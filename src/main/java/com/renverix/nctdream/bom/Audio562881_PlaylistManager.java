/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * to the app through local broadcasts. Every status change is committed to a private preferences
 * file named after PREFIX, so the static isBusy and readStatus helpers can query progress from any
 * context. The current playlist lives in a static field: a load request fills it, and later expand
 * and save requests read it. This means they depend on an earlier successful load or on
 * setLoadedPlaylist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the volatile loader, expander and cancelled fields that the worker checks.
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

/**
 * Service to handle playlist related tasks in the background.
 */
public class Audio562881_PlaylistManager extends IntentService
{
	/**
	 * Used for the action names, the broadcast names and the preferences file name, but not for
	 * the extra keys, which carry their own prefix; receivers must match these exact constants.
	 */
	private static final String PREFIX = "com.renverix.nctdream.bom.Audio562881.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renverix.nctdream.bom.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renverix.nctdream.bom.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.renverix.nctdream.bom.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renverix.nctdream.bom.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BCAST_PREFIX = PREFIX  + "broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; the next expand or save request reads it from here.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * In-memory mirror of the persisted status; broadcastError and the not-loaded broadcast read
	 * it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
		* Intent to load a playlist file
		* @param context this service will use in resolving it's intent
		* @param playlistFilename Name of the file (just the name, not the path)
		* @return Intent to be used in IntentService.startService(...)
	*/
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio562881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancellation or failure. In the last two cases the status stays as the caller left it.
	 * Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms old, the age
	 * exceeds the limit, so the status becomes STALE and the method returns null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
        storage = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (storage != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    long playlistAge = now - storage.timestamp;
                    // a non-positive maximum age means the playlist never goes stale
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // Tracks are read only once the file is known to be fresh.
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws if the stored text is
	 * not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(Audio562881_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String STATUS_STR = "STATUS";
			if (prefs.contains(STATUS_STR))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_STR, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;

	}

	public static String getPrefix()
	{
		return Audio562881_PlaylistManager.PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING, as an
	 * IOException does. Only a completed save sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savedSuccessfully = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					savedSuccessfully = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}


		if (!savedSuccessfully)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so the new value is visible to
	 * readStatus in other components as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String label, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(Audio562881_PlaylistManager.PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(label, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * All three queries read the persisted status rather than the field, so they work from outside
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusyLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy saving because an expand request can end in a save.
	 */
	static boolean isBusySaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio562881_PlaylistManager()
	{
		super("Audio562881_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled directly through its state, but never while SAVING, so an
	 * in-progress write can finish.
	 */
	@Override
    public void onDestroy()
	{
        // abort playlist loading unless a save is in progress
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
        {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // abort playlist expanding
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time in arrival order, so an expand or save must be queued
	 * after the load it depends on.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// LOADING is set before the filename is checked, so isBusyLoading reports work as soon
			// as the request starts.
			setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent passes
            // 0, which disables the age check.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours default

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

            final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

			// Cancellation is tested after the load returns and wins even if a playlist was read,
			// giving CANCELLED_LOADING and an error broadcast.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(BCAST_PLAYLIST_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so receivers calling
                    // getLoadedPlaylist see the new playlist.
                    Audio562881_PlaylistManager.loadedPlaylist = playlist;
					intentLoaded.putExtra(EXTRA_FILENAME, fileName);
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentLoaded);
				}
			}
			else
			{
				Intent intentUnLoaded = new Intent();
				intentUnLoaded.setAction(BCAST_PLAYLIST_NOT_LOADED);
				intentUnLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
				// loader failed without throwing.
				intentUnLoaded.putExtra(EXTRA_STATUS, status.name());
				intentUnLoaded.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intentUnLoaded);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy keeps the same playlist for the whole expansion even if
			// setLoadedPlaylist replaces the static field meanwhile.
			Playlist loadedPlaylist = Audio562881_PlaylistManager.loadedPlaylist;

			if (loadedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist expandedPlaylist = null;
			String loadedPlaylistId = loadedPlaylist.id;

			// Each id is passed to getStringArray, so callers must supply all four array resource
			// ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A save follows only when the flag is set and the filename is not empty.
			boolean savePlaylistAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else if (loadedPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
					if (expander != null)
					{
						String[] children = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(trackTypesResId);

						// The id and folder go in through the constructor; the remaining metadata
						// is copied here so the expanded playlist keeps it.
						expander.description = loadedPlaylist.description;
						expander.category = loadedPlaylist.category;
						expander.artwork = loadedPlaylist.artwork;
						expander.capacity = loadedPlaylist.capacity;
						expander.ownerClass = loadedPlaylist.ownerClass;

						expandedPlaylist = expander.addTracks(children, titles, descriptions, types).build();
					}
				}
			}

			// A cancel that arrives while addTracks runs overrides any result it produced.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(loadedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent intentExpanded = new Intent();
					intentExpanded.setAction(BCAST_PLAYLIST_EXPANDED);
					intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one, so a later save request
					// writes the expanded tracks.
					Audio562881_PlaylistManager.loadedPlaylist = expandedPlaylist;
					intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intentExpanded);
				}
				if (savePlaylistAfterExpanding)
				{
					// The save runs on this same worker thread, moving the status from EXPANDED to
					// SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever the static field holds; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * The status extra comes from the field, so every caller sets the status first; the filename
	 * and id are attached only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The cancel intent is still passed to the
	 * superclass, which queues it; onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction))
			{
				cancelled = true;

                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

				// stopSelf ends the service, which leads to onDestroy and its own cancellation
				// checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
