/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and turns button, row and menu actions into intents for AudioService, AudioCacheService,
 * SetRingtoneService and the playlist manager service. Player and playlist-manager results come
 * back through LocalBroadcastManager receivers registered in onStart and removed in onStop, and
 * through the bound AudioService reference that many methods read directly. The activity's
 * playlist and the service's playlist are compared with isSamePlaylist, and the tray only follows
 * the player when they match. Shuffle and repeat modes live in shared preferences and are pushed
 * to both playlists. Setting a ringtone runs a chain of permission checks that parks the request
 * in pendingType and pendingIndex.
 */
package com.renverix.nctdream.bom;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Besides its own control clicks, the activity receives row clicks and row long-press menus from
 * AudioListAdapter, so the adapter calls back into onRowClick and populateContextMenu.
 */
public class Audio562881 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {

	/**
	 * Saved playlist file handed to the playlist manager for load, save and expand requests. It is
	 * also used to build the reload intent attached to a download-and-play request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio562881_playlist.json";
	private static final String APP_PREFIX = "Audio";
	/**
	 * Concatenates to Audio562881_cache.dat, which is merged into the cache service right after it
	 * connects.
	 */
	private static final String CACHE_RESOURCE_FILENAME = APP_PREFIX + "562881" + "_cache.dat";

	/**
	 * -1 means not looked up yet. onCreate fills it from Branding.getThemeId, and share text uses
	 * it to get the app name.
	 */
	int themeId = -1;
	private static boolean sPlaybackFlag = true;

	/**
	 * Static, so all instances of this activity share it. isAccessAllowed asks it with the key
	 * none.
	 */
	private static AndromoActivity.ActivityHelper sAdGate = new AndromoActivity.ActivityHelper();

	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Most cache actions below check it and, when it is null,
	 * send an intent to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	/**
	 * Last play-indicator color given to applyPlayerColors, painted on the music controls bar.
	 */
	private int musicControlsColor;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio562881_activity_title);
	}

	@Override
	protected final boolean isAccessAllowed() {
		return sAdGate.checkAccess(this, "none");
	}

	@Override
	protected final void setLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		// Places a banner in contentAdLayout after the superclass has done its own ad loading.
		AdsHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. If the right is now granted, the parked ringtone request resumes at the
		// storage-permission step. Otherwise the parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1)
					setRingtoneWithPermission(pendingType, pendingIndex);
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control tray. Play, pause and stop need the bound service and do nothing without
	 * it. Prev and next fall back to moving the local playlist cursor when the service is not
	 * playing this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent, so TRACK_INDEX refers
					// to it. startPosition is reset to 0 first.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					play.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.renverix.nctdream.bom.extra.PLAYER_TYPE", 0);
					startService(play);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev) {
				// isCurrentPlaylist is true only when the service exists and holds this playlist,
				// so audioService is non-null inside this branch.
				if (isCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					// The service is not playing this list, so only the highlighted row moves.
					// notifyDataSetChanged redraws every row to show it.
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next) {
				if (isCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two orders. Any value other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				Playlist.PlaylistOrder shuffle = getShuffleMode();
				if (shuffle == Playlist.PlaylistOrder.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Dispatches on the menu group ID. Groups 1 to 3 set a ringtone, notification sound or alarm.
	 * Each first checks the write-settings right and, without it, asks for it and parks the
	 * request. An index of -1 or an unknown group goes to the superclass. Every handled group
	 * returns true, even when its guard made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu item ID is the track index in the playlist.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId) {
			// These group numbers match the ones passed to menu.add in populateContextMenu. They
			// also serve as ringtone type codes and permission request codes in
			// setRingtoneWithPermission.
			case 1: // set ringtone
				if (!ringtoneEnabled)
					break;
				if (canWriteSettings())
					setRingtoneWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
				break;
			case 2: // set notification sound
				if (!notificationEnabled)
					break;
				if (canWriteSettings())
					setRingtoneWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
				break;
			case 3: // set alarm
				if (!alarmEnabled)
					break;
				if (canWriteSettings())
					setRingtoneWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
				break;
			case 4: // share
				if (!contextShareEnabled)
					break;

				// share stays null when the playlist or the item is absent, so only the error
				// toast appears.
				Intent share = null;

				if (playlist != null) {
					AudioItem selectedAudio = playlist.getItem(index);

					if (selectedAudio != null) {
						String msg = describeTrack(selectedAudio);
						// describeTrack already wraps its text in the listening_to string. The
						// app-name fallback applies only when that whole result is empty.
						if (msg.length() == 0)
							msg = getString(R.string.listening_to,
									Branding.getAppName(this, themeId));
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (share != null)
					startActivity(share);
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null) {
						// The item is parked in pendingItem. onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads it and starts the lookup.
						pendingItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11: // download and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items qualify. Any other item falls through with
					// no message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next.
						// PendingIntents whose intents match and whose codes are equal would
						// otherwise be the same object.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent play = new Intent("com.renverix.nctdream.bom.audio.action.PLAY", null, this,
								AudioService.class);
						play.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX", index);
						play.putExtra("com.renverix.nctdream.bom.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							play.putExtra("com.renverix.nctdream.bom.extra.PLAYLIST_ID", currentPlaylist.id);
						play.putExtra("com.renverix.nctdream.bom.extra.PLAYLIST_MANAGER_PREFIX",
								Audio562881_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							play.putExtra("com.renverix.nctdream.bom.extra.TITLE", title);
						// The load intent for PLAYLIST_FILENAME is packed as a PendingIntent into
						// the play intent under PLAYLIST_LOAD_INTENT, along with the playlist ID,
						// the manager prefix and the title.
						Intent loadIntent = Audio562881_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						play.putExtra("com.renverix.nctdream.bom.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
						if (autoplayIntent != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise the same request goes out as a DOWNLOAD intent with
							// AUTOPLAY true and the play PendingIntent attached.
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							else {
								Intent download = new Intent("com.renverix.nctdream.bom.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.renverix.nctdream.bom.extra.AUTOPLAY", true);
								download.putExtra("com.renverix.nctdream.bom.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(download);
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download. It is sent as a DOWNLOAD intent with AUTOPLAY false when
						// the cache service is not bound, or queued on the bound service.
						if (cacheService == null) {
							Intent download = new Intent("com.renverix.nctdream.bom.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.renverix.nctdream.bom.extra.AUTOPLAY", false);
							startService(download);
						}
						else
							cacheService.queueDownload(audioItem.uri);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service. This group has no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			// Both groups start playback of the chosen row through playTrack.
			case 15: {
				playTrack(index);
				break;
			}
			case 16: // pause
				// Acts only when the service holds this playlist and the chosen row is its current
				// track. setResume(false) is called before the pause action is sent.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // rewind to the start of the track
				// If the row is the service's current track, playback seeks to 0. In both cases,
				// with a cache service, the row's cache priority is set to 0. The list is redrawn
				// only when one of these ran.
				if (audioService != null && playlist != null) {
					boolean started = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemPriority(playlist.getUri(index), 0);
						started = true;
					}
					else if (cacheService != null) {
						cacheService.setItemPriority(playlist.getUri(index), 0);
						started = true;
					}

					if (started) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletion goes through a DELETE intent when the cache service is not
						// bound.
						if (cacheService == null) {
							Intent delete = new Intent("com.renverix.nctdream.bom.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
						else
							cacheService.deleteItem(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the view tree, wires the controls, and restores dialog and menu state from the
	 * bundle. It then gets a playlist in one of three ways: asking the manager to load the saved
	 * file, building it at once from resource arrays, or, while the manager is already loading,
	 * waiting for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio562881_activity_title);

		// Inflate the theme's music controls tray.
		final ViewStub startStub = findViewById(R.id.music_controls);
		if (startStub != null) {
			// With NO_ID, the inflated tray keeps the ID from its own layout. applyPlayerColors
			// later looks it up as R.id.music_controls.
			startStub.setLayoutResource(R.layout.music_controls);
			startStub.setInflatedId(View.NO_ID);
			View stubView = startStub.inflate();
			if (stubView == null)
				startStub.setVisibility(View.GONE);
		}

		// playButton and pauseButton are kept in fields and reused by updatePlayPauseButtons. The
		// other buttons are only looked up here to attach the listener.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// trackList is used without a null check, so audio_main must contain R.id.recycler.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = Branding.getThemeId(this);

		boolean started;

		// started ends up true when the info dialog was showing or an info lookup was in progress
		// before recreation.
		if (savedInstanceState != null) {
			// Restore track info if the dialog was showing or being loaded.
			started = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = started;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				started = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			currentTitle = savedInstanceState.getString("StatusText");
			// Puts the restored status line back on screen at once.
			if (currentTitle != null)
				setTrackTitle(currentTitle);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			started = false;

		Intent intent = getIntent();

		if (intent != null) {
			// AutoPlayTrack in the launch intent names a row to play once both the playlist and
			// the service are ready. -1 means none.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// While the manager is already loading, no new request is sent, and the result arrives
		// through playlistReceiver.
		if (!Audio562881_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio562881_track_types,
					R.array.Audio562881_track_files);

			if (playlistExpandable) {
				// Don't refresh if track info was showing or being loaded.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || started)
					maxAge = 0;
				needRefresh = true;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays, using the stored shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio562881/playlist_1";
				builder = builder.fromResources(this, R.array.Audio562881_track_files,
						R.array.Audio562881_track_titles,
						R.array.Audio562881_track_descriptions,
						R.array.Audio562881_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {
			// After recreation these flags come from the bundle. On a fresh start they are
			// recomputed here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio562881_track_types,
						R.array.Audio562881_track_files);
				needRefresh = playlistExpandable;
			}

			// Restarts the spinner if an expansion is running. If the menu does not exist yet, the
			// spin waits for it.
			if (Audio562881_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Stores the display's rotation constant as of creation. The field stays -1 when no
		// display is returned.
		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyThemeColors to derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the two managed dialogs. The platform keeps them by ID until removeDialog is called,
	 * which is why the info and progress dialogs are removed before they must be rebuilt.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// saved as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog getInfoDialog = new ProgressDialog(this);
				dialog = getInfoDialog;
				String message = getString(R.string.getting_track_info);
				getInfoDialog.setMessage(message);
				getInfoDialog.setIndeterminate(true);
				getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and drops pendingItem. A
						// recreated activity therefore finds no pending lookup.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	/**
	 * Runs when the menu is built. refreshItem is kept only when needRefresh is set, and a spin
	 * requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is shown as an icon on the app bar. Otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshSpin();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any info lookup. audioService is dropped here rather than in onStop, so it stays
	 * usable between stop and restart.
	 */
	@Override
	public void onDestroy() {
		// Stop the task that retrieves track info.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle entries leave handled false, so super.onOptionsItemSelected still runs after them.
	 * Repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			case R.id.share:
				// Example: with a loaded track whose now-playing text is Song, the message is
				// listening_to of Song, followed by a space and the URI if the item is shareable.
				// Without a loaded track, the playlist's current item is described instead. If
				// both give nothing, the app name is used.
				String message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrlShareable()) {
						if (message.length() > 0)
							message = message + " ";
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to,
							Branding.getAppName(this, themeId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list.
				// refreshTrackList restores it afterwards.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the list position. retainingInstance is set true in
	 * onRetainCustomNonConfigurationInstance and cleared here.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog from the track fields each time it is shown. For the progress
	 * dialog, it starts the lookup task that fits the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View iv = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional field is a heading, a divider line and a value. All three are
				// shown when the field has text and set to GONE otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
								: getString(R.string.track_has_no_title));

					iv = trackInfoView.findViewById(R.id.artist_heading);
					View lv = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (iv != null)
							iv.setVisibility(View.VISIBLE);
						if (lv != null)
							lv.setVisibility(View.VISIBLE);
						if (valueText != null) {
							valueText.setText(trackArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (iv != null)
							iv.setVisibility(View.GONE);
						if (lv != null)
							lv.setVisibility(View.GONE);
						if (valueText != null)
							valueText.setVisibility(View.GONE);
					}

					iv = trackInfoView.findViewById(R.id.album_heading);
					View lv2 = trackInfoView.findViewById(R.id.album_line);
					TextView valueText2 = trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (iv != null)
							iv.setVisibility(View.VISIBLE);
						if (lv2 != null)
							lv2.setVisibility(View.VISIBLE);
						if (valueText2 != null) {
							valueText2.setText(trackAlbum);
							valueText2.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (iv != null)
							iv.setVisibility(View.GONE);
						if (lv2 != null)
							lv2.setVisibility(View.GONE);
						if (valueText2 != null)
							valueText2.setVisibility(View.GONE);
					}

					iv = trackInfoView.findViewById(R.id.year_heading);
					View lv3 = trackInfoView.findViewById(R.id.year_line);
					TextView valueText3 = trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (iv != null)
							iv.setVisibility(View.VISIBLE);
						if (lv3 != null)
							lv3.setVisibility(View.VISIBLE);
						if (valueText3 != null) {
							valueText3.setText(trackYear);
							valueText3.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (iv != null)
							iv.setVisibility(View.GONE);
						if (lv3 != null)
							lv3.setVisibility(View.GONE);
						if (valueText3 != null)
							valueText3.setVisibility(View.GONE);
					}

					iv = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lv4 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView valueText4 = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (iv != null)
							iv.setVisibility(View.VISIBLE);
						if (lv4 != null)
							lv4.setVisibility(View.VISIBLE);
						if (valueText4 != null) {
							valueText4.setText(trackShoutcast);
							valueText4.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (iv != null)
							iv.setVisibility(View.GONE);
						if (lv4 != null)
							lv4.setVisibility(View.GONE);
						if (valueText4 != null)
							valueText4.setVisibility(View.GONE);
					}

					iv = trackInfoView.findViewById(R.id.description_heading);
					View lv5 = trackInfoView.findViewById(R.id.description_line);
					final TextView valueTextD = trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (iv != null)
							iv.setVisibility(View.VISIBLE);
						if (lv5 != null)
							lv5.setVisibility(View.VISIBLE);
						if (valueTextD != null) {
							valueTextD.setText(trackDescription);
							valueTextD.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else {
						if (iv != null)
							iv.setVisibility(View.GONE);
						if (lv5 != null)
							lv5.setVisibility(View.GONE);
						if (valueTextD != null)
							valueTextD.setVisibility(View.GONE);
					}

				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// pendingItem was set by the context menu or restored from the bundle.
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URL equals lastBadHtml skips the network lookup and shows
						// empty metadata at once.
						if (hasNewHtml(item.uri)) {
							UrlInfoTask.Callback callback = new Audio562881StreamInfoCallback(this, item);
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							infoTask = urlTask;
							urlTask.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else {
						TrackInfoCallback callback = new Audio562881FileInfoCallback(this, item);
						// Asset items are opened through AssetManager.openFd. A file that cannot
						// be opened ends in the catch block.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String fullFilename = item.uri;
								// Asset paths are relative to the playlist folder. When the folder
								// is null or empty, or the playlist is still loading after the
								// device turned, the bare URI is opened.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && (!"".equals(folder)))
									fullFilename = folder + "/" + fullFilename;
								assetTask.execute(new AssetFileDescriptor[] { getAssets()
										.openFd(fullFilename) });
							}
							catch (IOException e) {
								e.printStackTrace();
								// The lookup state is cleared before the item-info runnable is
								// posted, so no stale task or item is kept or saved.
								infoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Audio562881ItemInfoRunnable(this, item));
							}
						}
						else {
							// Any other item is looked up from its URI by LocalInfoTask.
							LocalInfoTask localTask = new LocalInfoTask(callback);
							infoTask = localTask;
							localTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
					handler.post(new Audio562881InfoErrorRunnable(this));
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current modes before each display. ONE_TRACK maps
	 * to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and any other mode to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistOrder shuffle = getShuffleMode();
				int id = (shuffle == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission. Each maps
	 * to a RingtoneManager type and uses pendingIndex. The parked request is cleared after any
	 * result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. If the manager reports EXPANDED, the playlist is
		// expanded again. If it reports SAVED, the saved copy is loaded when it is less than a day
		// old. Any other status does nothing.
		if (playlistExpandable) {
			// Resets the ads helper before reloading an expandable playlist.
			AdsHelper.reset();
			PlaylistStatus status = Audio562881_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set true here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
	 * while the info dialog is open. Otherwise no offset is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep the item whose track info is being retrieved.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		// Save whether the track info dialog is open.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", currentTitle);
	}

	/**
	 * Binds to AudioService unless a bind is already requested, registers three local receivers,
	 * then refreshes the player tray.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first has not connected yet.
		// onServiceConnected then sets serviceBound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bind = new Intent("com.renverix.nctdream.bom.audio.action.START", null, this,
					AudioService.class);
			bind.putExtra("com.renverix.nctdream.bom.extra.PLAYER_TYPE", 0);
			bindService(bind, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// MUST unregister in onStop()
		if (audioServiceReceiver == null) {
			// A null receiver field means it is not registered. onStop unregisters each receiver
			// and nulls it, so each start registers it once.
			IntentFilter filter = new IntentFilter("com.renverix.nctdream.bom.broadcast.STATE_CHANGED");
			filter.addAction("com.renverix.nctdream.bom.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renverix.nctdream.bom.broadcast.POSITION_CHANGED");
			filter.addAction("com.renverix.nctdream.bom.broadcast.TRACK_CHANGED");
			filter.addAction("com.renverix.nctdream.bom.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// MUST unregister in onStop()
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renverix.nctdream.bom.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renverix.nctdream.bom.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// MUST unregister in onStop()
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateTrackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels the cache
	 * task, unbinds, removes the receivers, and forgets the title and seek bar views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio562881_PlaylistManager.isBusySaving(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A requested binding is undone even if it has not connected yet. Unbinding also clears
		// bindRequested, so onStart binds again. audioService is kept until onDestroy.
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared, so setTrackTitle and updateTrackUi look these views up again after restart.
		titleView = null;
		seekBar = null;

		// Also drops any spin that was waiting for the menu.
		stopRefreshSpin();
	}


	@Override
	protected final String getPlayerPrefix() {
		return APP_PREFIX;
	}

	@Override
	public final String[] getClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the long-press menu for a row. Each entry carries the row position as item ID and its
	 * action as group ID, which onContextItemSelected splits apart again. With no playlist or an
	 * invalid position, the menu stays empty.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		// The context menu item ID is the track index in the playlist.
		if (playlist != null)
			if (playlist.isValidIndex(position)) {
				AudioItem selectedAudio = playlist.getItem(position);
				if (selectedAudio != null) {
					menu.setHeaderTitle(selectedAudio.title);
					menu.add(6, position, Menu.NONE,
							R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				// The ringtone entry needs both the flag and a phone. hasPhone also counts a null
				// TelephonyManager as a phone.
				if (ringtoneEnabled) {
					if (hasPhone())
						menu.add(1, position, Menu.NONE,
								R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
					menu.add(2, position, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				if (contextShareEnabled)
					menu.add(4, position, Menu.NONE,
							R.string.audio_context_menu_share);
			}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onRowClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

	}

	/**
	 * -1 means no indicator color. In that case only the foreground color is applied.
	 */
	@Override
	protected final void applyPlayerColors(int playIndicatorColor, int foregroundColor) {
		if (playIndicatorColor != -1) {
			musicControlsColor = playIndicatorColor;
			LinearLayout musicControlsBar = findViewById(R.id.music_controls);
			if (musicControlsBar != null)
				musicControlsBar.setBackgroundColor(musicControlsColor);
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Background pass that reconciles each playlist entry's cache record with files on disk and
	 * with the player. It reads the activity's fields through the activity field, which must be
	 * set before execute. It returns true when any record changed, and onPostExecute then redraws
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio562881 activity;

		@Override
		protected final Object doInBackground(Object[] nothing) {
			Playlist currentPlaylist = activity.playlist;
			boolean changesNeedRefresh = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Both network checks are taken once per run. A cached file only counts as present
				// when the network is available and the file exists.
				boolean networkAvailable = NetworkChecker.isAvailable();
				boolean wifiAvailable = NetworkChecker.isWifiConnected();

				if (activity.audioService != null) {
					// The cache needs to be in sync with playlist and player.
					boolean playerPlaylistIsActive = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside the active playlist, an empty item is used, so no row matches as
					// current.
					AudioItem currentItem = playerPlaylistIsActive ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem a = activity.playlist.getItem(i);
						if (a != null) {
							String guid = a.uri;
							boolean itemIsCurrent = a.matches(currentItem);

							if (activity.cacheService.hasItem(guid)) {
								CacheItem cacheItem = activity.cacheService.getItem(guid);
								// A record flagged as having a file loses the flag unless the file
								// is found under that condition.
								if (cacheItem.hasFile) {
									if (!(networkAvailable && activity.isCachedFileOnDisk(cacheItem.filename))) {
										activity.cacheService.setItemFlag(guid, false);
										changesNeedRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAvailable && activity.isCachedFileOnDisk(cacheItem.filename))
										activity.cacheService.setItemFlag(guid, true);
									else
										activity.cacheService.setItemState(guid, CacheItem.CacheState.NONE);
									changesNeedRefresh = true;
								}

								// With Wi-Fi, start queued downloads now.
								CacheItem.CacheState itemState = cacheItem.state;
								// Only downloadable, non-live entries are queued. Other QUEUED
								// entries are left unchanged.
								if (wifiAvailable && itemState == CacheItem.CacheState.QUEUED) {
									if (a.isDownloadable() && !a.type.isLiveStream())
										activity.cacheService.queueDownload(a.uri);
								}
								else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!playerPlaylistIsActive || !itemIsCurrent)) {
									// This track is no longer the current one.
									activity.cacheService.setItemState(guid, CacheItem.CacheState.STOPPED);
									changesNeedRefresh = true;
								}
							}

							// Mark the current track's state
							if (playerPlaylistIsActive && itemIsCurrent) {
								// Playing sets STREAMING or PLAYING, and paused sets PAUSED. In
								// any other player state, continue skips the refresh flag for this
								// entry.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemState(guid, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemState(guid, CacheItem.CacheState.PLAYING);
								}
								else {
									if (!activity.audioService.isPaused())
										continue;
									activity.cacheService.setItemState(guid, CacheItem.CacheState.PAUSED);
								}
								changesNeedRefresh = true;
							}
						}
					}
				}
				else {
					// Bring the cache up to date with the playlist only
					int count = activity.playlist.size();
					// Same disk checks as above, without player states. continue skips entries
					// that need no change.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem a = activity.playlist.getItem(i);
						if (a != null) {
							String guid = a.uri;
							if (activity.cacheService.hasItem(guid)) {
								CacheItem cacheItem = activity.cacheService.getItem(guid);
								if (cacheItem.hasFile) {
									if (networkAvailable && activity.isCachedFileOnDisk(cacheItem.filename))
										continue;
									activity.cacheService.setItemFlag(guid, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (networkAvailable && activity.isCachedFileOnDisk(cacheItem.filename))
										activity.cacheService.setItemFlag(guid, true);
									else
										activity.cacheService.setItemState(guid, CacheItem.CacheState.NONE);
								}
								changesNeedRefresh = true;
							}
						}
					}
				}
			}

			return changesNeedRefresh;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. Nothing is redrawn after cancellation
			// or once trackList is gone.
			Boolean refreshNeeded = (Boolean) result;
			if (!isCancelled() && refreshNeeded && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * From API 23 (M), writing system settings needs a separate user grant, checked with
	 * Settings.System.canWrite. Earlier versions return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * True when the telephony service is null or reports any phone type other than NONE. A device
	 * reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED. A read-only mount reports a
	 * different state and gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's loaded
	 * playlist as this activity's playlist, keeping the user's shuffle and repeat modes.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service keeps its current track
				// when it has no playlist or holds the same playlist as before.
				boolean keepCurrentTrack = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the playlist's own fields.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();

				Playlist pl = Audio562881_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.order = order;
					// Carries the service's current index into the new copy before the list is
					// redrawn.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is written back at once through the SAVE action.
					savePlaylist();
					if (keepCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateTrackUi();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						// Blink since playback does not start now.
						startBlinking();
				}
			}
			else if ("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was saved, so the playlist is rebuilt from resources through the
				// manager.
				expandPlaylist();
			}
			else if ("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as for LOADED, except that no save is sent, because expandPlaylist
				// asked the manager to save after expanding. The spinner stops even if no playlist
				// came back.
				boolean keepCurrentTrack = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getShuffleMode();

				Playlist pl = Audio562881_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (keepCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpin();
			}
			else if ("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.renverix.nctdream.bom.Audio562881.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("com.renverix.nctdream.bom.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status is not a PlaylistStatus name. Only
					// ERROR_EXPANDING is handled, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the tray. State changes update the buttons, blinking and seek
	 * bar. Position ticks move the seek bar, now-playing text updates the title, and errors
	 * replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore the player unless it is playing our playlist.
			if (!isCurrentPlaylist())
				return;

			if ("com.renverix.nctdream.bom.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renverix.nctdream.bom.extra.STATE");

				// The STATE extra holds the enum constant's name, and valueOf turns it back into
				// the constant.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

				switch (playerState) {
					case Preparing:
						// Preparing shows the service's title early and resets the bar and time
						// label to 0:00.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showStatusText();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateTrackUi();
						updatePlayPauseButtons(true);
						showStatusText();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time blink. Preparing, Playing and Stopped call
						// showStatusText, which stops the blinking.
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showStatusText();
						// Clears the title after a stop unless it already shows the no_track text.
						if (currentTitle != null
								&& !currentTitle.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}

				// Every state change redraws the rows so the playing marker follows.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renverix.nctdream.bom.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					return;

				int pos = intent.getIntExtra("com.renverix.nctdream.bom.extra.SEEK_POSITION", 0);
				// The seek bar's max was set from the service duration, so the position is used as
				// is and also formatted for the time label.
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatTime(pos));
			}
			else if ("com.renverix.nctdream.bom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.renverix.nctdream.bom.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped, real text is replaced
				// by an empty string unless the screen already shows no_track. Example: the title
				// shows Song, the player stops, and text Song arrives, so the title becomes empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped)
					if (currentTitle != null
							&& !currentTitle.equals(getString(R.string.no_track)))
						nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if ("com.renverix.nctdream.bom.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renverix.nctdream.bom.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.renverix.nctdream.bom.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Nothing to update here; the system shows the result.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles binds made by onStart or playTrack. On connect, it stores the service, refreshes the
	 * tray, reconciles the two playlists and runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If serviceRef.get() returns null, audioService stays null, and the blocks below that
			// need it are skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateTrackUi();
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like none.
				if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						// Use the service's playlist to keep its playback order.
						playlist = loadedPlaylist;
						audioService.startPosition = 0;
						audioService.setResume(true);

						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(loadedPlaylist);
					}
				}
				else {
					// The service has no playlist yet; give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}

				// AutoPlayTrack from the launch intent takes precedence over autoPlayPending,
				// which plays row 0.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Sets the cache file before merging CACHE_RESOURCE_FILENAME into it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCacheFile("audio_cache.dat");
			cacheService.loadAndMerge(CACHE_RESOURCE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
	};

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when a spin was requested before the options menu existed. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh action stays in the options menu.
	 */
	private boolean needRefresh;

	/**
	 * Track info dialog state. It is package-private, so the static helpers below can write it.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * URL of a stream whose metadata lookup is not repeated, compared in hasNewHtml. volatile
	 * makes a write on one thread visible to reads on others.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Autoplay requests waiting for both a playlist and a service. They are consumed by
	 * refreshTrackList or onServiceConnected, whichever runs with both present.
	 */
	private boolean autoPlayPending;
	private int autoPlayIndex = -1;

	private boolean retainingInstance;

	/**
	 * Item whose info is being fetched. Non-null means a lookup is pending, and it survives
	 * recreation through the bundle.
	 */
	AudioItem pendingItem;
	private Playlist playlist;
	private AudioCacheApi infoLoader;
	TrackInfoTask infoTask;
	/**
	 * True when the track resources call for expansion by the playlist manager. It decides load,
	 * save and reload behaviour.
	 */
	private boolean playlistExpandable;

	private SeekBar seekBar; // recreated with each layout
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle. Several places compare it with no_track.
	 */
	private String currentTitle;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Next visibility for the blinker. Each tick shows the time when true and hides it when false,
	 * then flips the flag.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	// Toggles the current time view while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Start value for both tray colors until applyThemeColors replaces them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private void startRefreshSpin() {
		boolean pending;
		// If the menu is not built yet, the spin is remembered in startProgressWhenActionReady.
		// onCreateOptionsMenu starts it later, and onSaveInstanceState keeps it across recreation.
		if (refreshItem != null) {
			// An indeterminate ProgressBar replaces the refresh icon while the manager works.
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			pending = false;
		}
		else
			// The menu isn't ready; spin once it is created.
			pending = true;
		startProgressWhenActionReady = pending;
	}

	/**
	 * Clearing the action view brings the refresh icon back. Any spin waiting for the menu is
	 * cancelled too.
	 */
	private void stopRefreshSpin() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenActionReady = false;
	}

	/**
	 * Re-reads the seek bar from the layout and syncs it, the times, the title and the play/pause
	 * buttons with the service. Without a service playing this playlist, the tray is reset to a
	 * no-track state.
	 */
	private void updateTrackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					// Max is the duration, so progress values and seekTo share the service's
					// position units.
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service only if there is no view yet, no
					// text, or the text is still no_track. An error message shown earlier
					// therefore stays.
					if (titleView == null || currentTitle == null
							|| currentTitle.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}

					int sp = audioService.getCurrentPosition();
					String currentTime = "0:00";
					// -1 from getCurrentPosition means no position, and the bar and label then
					// show 0.
					if (sp != -1) {
						seekBar.setProgress(sp);
						currentTime = TimeFormatter.formatTime(sp);
					}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(currentTime);

					sp = audioService.getDuration();
					String totalTime = "0:00";
					if (sp != -1)
						totalTime = TimeFormatter.formatTime(sp);
					setTotalTimeText(totalTime);

					// Starts the one-second progress loop only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener is attached on each call. Only user drags seek, and only while
				// this playlist is current, but the label follows any user drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (!fromUser || audioService == null)
							return;

						if (isCurrentPlaylist())
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				showStatusText();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Looked up once and kept. The blinker toggles this same view.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The text is stored in currentTitle even when the view is absent, so it can be saved and
	 * compared later.
	 */
	private void setTrackTitle(String text) {
		currentTitle = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Each run copies the service position to the bar and label, then reposts itself after 1000 ms
	 * while playing. Once playback stops the chain ends, until updateTrackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null)
				return;
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * SEQUENTIAL and any other value show the shuffle icon in the dimmed color. SHUFFLE only
	 * recolors it with the primary color and keeps the drawable already set.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to this activity's playlist and to the service's playlist, updates the
	 * icon, stores the mode name under PLAYLIST_MODE and toasts any message. Menu callers pass
	 * null and get no toast.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
			// The service's playlist is reshuffled only when sharesOrder reports it does not
			// already share its order with this playlist.
			if (mode == Playlist.PlaylistOrder.SHUFFLE)
				if (playlist == null || !servicePlaylist.sharesOrder(playlist))
					servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference before returning.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, local playlist, icon, REPEAT_MODE
	 * preference and optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The preference comes first. readRepeatMode returns the stored value or OFF whenever
	 * preferences exist, so the playlist, service and OFF fallbacks apply only when getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.order;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stored names are turned back with valueOf, so the preference must hold an exact RepeatMode
	 * constant name.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.PlaylistOrder readShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.PlaylistOrder.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads listIndex from the activity's own preferences, not the getPrefs file, and scrolls
	 * there. The position is 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to PLAYLIST_FILENAME afterwards. A playlist built from only the name, modes and owner class
	 * is handed over first through setLoadedPlaylist. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR in PlaylistManagerReceiver, and the spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renverix.nctdream.bom.Audio562881.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio562881_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio562881/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio562881_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio562881_track_files);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio562881_track_titles);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio562881_track_descriptions);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio562881_track_types);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpin();
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Asks the manager to load the saved playlist file, with maxAge sent as MAX_AGE_MILLISECS.
	 * LOADED or NOT_LOADED comes back through playlistReceiver, and NOT_LOADED leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.renverix.nctdream.bom.Audio562881.PlaylistManager.action.LOAD", null,
				this, Audio562881_PlaylistManager.class);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist to write passes through the manager's static slot, so setLoadedPlaylist must
	 * run before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renverix.nctdream.bom.Audio562881.PlaylistManager.action.SAVE", null, this,
				Audio562881_PlaylistManager.class);
		intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio562881_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Makes loadedPlaylist the service's playlist while keeping the service's current track. If
	 * the service holds a different playlist by isSamePlaylist, nothing changes. Otherwise, unless
	 * the service playlist is sameAs this activity's playlist, the current item is found in
	 * loadedPlaylist by object, then by URI, and made current there. The player state is copied
	 * before the handover.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				if (!servicePlaylist.sameAs(playlist)) {
					// Only sync a service playlist that matches the loaded one.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The service's own index is used unless it is -1 or no longer points at the
					// service's current item. Example: index 3 holds track B while the service
					// plays C, so C is searched for in loadedPlaylist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem audio = audioService.getCurrentItem();
						if (audio != null) {
							index = loadedPlaylist.indexOf(audio);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(audio.uri);
						}
						else
							index = -1;
					}

					// An index of -1 or out of range leaves loadedPlaylist's current index as it
					// was.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast object and swaps its text. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener handles yes and no, and callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.yes, yesNoListener)
				.setNegativeButton(R.string.no, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stops blinking and leaves the current time visible.
	 */
	private void showStatusText() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Moves the playlist cursor to index and takes the item from the adapter. If the item and the
	 * service both exist, it sends a play intent for that index. When the service is not bound,
	 * the same intent is used to bind, and onServiceConnected refreshes the UI. Otherwise the UI
	 * is refreshed now.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null)
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResume(false);

				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX", index);

				startService(play);

				// Forces setTrackTitle to look the title view up again.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateTrackUi();
			}
	}

	/**
	 * Builds share text from title, artist, album and year, then wraps it with listening_to.
	 * Example: title Song, artist A, no album and year 2001 give Song (A, 2001), followed by a
	 * space and the URI if the URL is shareable. With no title the URI alone is used, and a null
	 * track gives an empty message.
	 */
	private String describeTrack(AudioItem track) {
		String message = "";
		String title, artist, album, year;
		if (track != null) {
			title = track.title;
			if (title != null && title.length() > 0) {
				artist = track.artist;
				album = track.album;
				year = track.year;
				boolean artistHas = (artist != null && artist.length() > 0);
				boolean albumHas = (album != null && album.length() > 0);
				boolean yearHas = (year != null && year.length() > 0);
				if (artistHas || albumHas || yearHas) {
					String details = title + " (";
					if (artistHas) {
						details += artist;
						if (albumHas)
							details += ", " + album;
						if (yearHas)
							details += ", " + year;
					}
					else if (albumHas) {
						details += album;
						if (yearHas)
							details += ", " + year;
					}
					else if (yearHas)
						details += year;
					title = details + ")";
				}

				if (track.isUrlShareable())
					message = (title.length() > 0 ? title + " " : title) + track.uri;
				else
					message = title;
			}
			else {
				String url = track.uri;
				if (url != null && url.length() > 0)
					message = track.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * True only when the service exists and holds a playlist equal to this one by isSamePlaylist.
	 * Much of the tray and menu behaviour depends on it.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The cache service resolves the file name to a path. A null or empty name, or no service,
	 * gives false.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Creates the adapter on first use or swaps in the new playlist, then restores the saved
	 * scroll position and runs pending autoplay. Autoplay starts only when the service is stopped,
	 * or paused on another playlist, and autoPlayIndex is cleared even when nothing plays. Without
	 * a service or playlist, the requests stay pending for onServiceConnected.
	 */
	private void refreshTrackList() {
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio562881));
		else {
			AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (autoPlayPending) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}

	}

	/**
	 * Sets the tray colors. A foregroundColor of -1 means read it from the toolbar theme, and when
	 * that attribute is 0, primaryColor keeps its previous value. secondaryColor, a dimmed
	 * primary, is used for the shuffle and repeat icons and equals primary when there is no
	 * toolbar theme.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledContext(this, toolbarTheme));
				primaryColor = foregroundColor;
			}
		}
		else
			primaryColor = foregroundColor;
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getStyledContext(this, toolbarTheme), primaryColor);

		ImageView play = findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog. The static helpers also use
	 * them with removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Play and pause swap visibility. Pause shows only when playing is true and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = playing && isCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			if (playingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			if (playingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Ringtone request parked across permission prompts. pendingType is 1, 2 or 3 as in the
	 * context menu groups, pendingIndex is the track index, and -1 in both means none.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Second permission step, needing WRITE_EXTERNAL_STORAGE. With it, the type is mapped to a
	 * RingtoneManager constant and setAsRingtone runs at once. Without it, the request stays
	 * parked and the runtime prompt is shown, preceded by a yes/no explanation when the platform
	 * asks for a rationale. The result lands in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		// The ringtone type doubles as the permission request code.
		int requestCode = ringtoneType;

		pendingType = ringtoneType;
		pendingIndex = index;

		if (androidx.core.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType still holds the ringtone type here and serves as the
								// request code.
								ActivityCompat.requestPermissions(Audio562881.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});

			}

			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

		}

		else {
			switch (ringtoneType) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}

	}

	/**
	 * First permission step. It parks the request and asks before opening the system
	 * write-settings screen for this package with request code 50, which onActivityResult picks
	 * up. Declining or cancelling clears the parked request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingType = ringtoneType;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renverix.nctdream.bom"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
	 * for ringtones, a phone. Each failure shows its own toast. On success, SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type, and SetRingtoneReceiver
	 * listens for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renverix.nctdream.bom.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renverix.nctdream.bom.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.renverix.nctdream.bom.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to the word used in error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static class AssetErrorRunnable implements Runnable {
		/**
		 * Holds the activity weakly, so a pending post does not keep it reachable. run only
		 * removes the progress dialog if the activity is still there.
		 */
		final WeakReference<Audio562881> activityRef;
		final AudioItem item;

		AssetErrorRunnable(Audio562881 activity, AudioItem item) {
			this.activityRef = new WeakReference<Audio562881>(activity);
			this.item = item;
		}

		@Override
		public void run() {
			Audio562881 context = activityRef.get();
			if (context != null)
				context.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	private static class NoTrackRunnable implements Runnable {
		final WeakReference<Audio562881> activityRef;

		NoTrackRunnable(Audio562881 activity) {
			this.activityRef = new WeakReference<Audio562881>(activity);
		}

		@Override
		public void run() {
			Audio562881 context = activityRef.get();
			if (context != null)
				context.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/** Ends the pending lookup, as showTrackInfo does. */
	static void resetTrackInfo(Audio562881 audio) {
		// Clearing pendingItem also keeps onSaveInstanceState from storing it, so a recreated
		// activity finds no pending lookup.
		audio.infoTask = null;
		audio.pendingItem = null;
	}

	/** New details start at the top. */
	static void updateTrackInfoViews(Audio562881 audio) {
		audio.trackInfoScrollY = 0;
	}

	/** Drops a cached info dialog so that showDialog builds it with the new details. */
	static void prepareTrackInfoDialog(Audio562881 audio) {
		audio.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * False for a null URL or one equal to lastBadHtml. lastBadHtml is kept in the bundle, so the
	 * comparison still holds after recreation.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position lives in
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renverix.nctdream.bom.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Ends the lookup and, on the handler's thread, replaces the progress dialog with the info
	 * dialog. Stream metadata fills the title and the status block, and otherwise only the item's
	 * title and description are used. Artist, album and year are emptied, so onPrepareDialog hides
	 * their rows.
	 */
	void showTrackInfo(AudioItem trackItem, TrackMetadata trackMetadata) {

			infoTask = null;
			pendingItem = null;

			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						String infoText;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String title;
						// The online state, listener counts and bitrate are shown only for real
						// metadata. TrackMetadata.empty() is checked by identity.
						if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
							String lineSep = System.getProperty("line.separator");
							// Example: item title Radio and song title Tune give Radio, two line
							// separators, then Tune. An empty song title leaves just Radio.
							title = trackMetadata.getSongTitle().length() > 0
									? trackItem.title + lineSep + lineSep + trackMetadata.getSongTitle()
									: trackItem.title;
							// A serverStatus other than 0 counts as online.
							String onlineText = getString(trackMetadata.serverStatus != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline);
							String listenerText = getString(
									R.string.metadata_current_listeners, trackMetadata.currentListeners,
									trackMetadata.uniqueListeners);
							String peakText = getString(R.string.metadata_peak_listeners,
									trackMetadata.peakListeners);
							String maxListenersText = getString(
									R.string.metadata_max_listeners, trackMetadata.maxListeners);
							String bitrateText = getString(R.string.metadata_bitrate,
									trackMetadata.bitrate);
							infoText = onlineText + lineSep + listenerText
									+ lineSep + peakText + lineSep + maxListenersText
									+ lineSep + bitrateText;
						}
						else {
							title = trackItem.title;
							infoText = "";
						}
						trackTitle = title;
						trackShoutcast = infoText;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// A dialog still held by the platform is reused, but onPrepareDialog
						// refills it from the fields set just above.
						showDialog(DIALOG_TRACK_INFO);
					}
				});
	}

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * serviceBound follows the connection callbacks. bindRequested covers the gap between
	 * bindService and onServiceConnected, and onStop checks it before unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Methods check it for null before
	 * use.
	 */
	private AudioService audioService;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Switches for the context menu entries. Each one is checked both when the menu is built and
	 * when the choice is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	/**
	 * Decides whether the share action appears in the options menu.
	 */
	private boolean shareMenuEnabled = true;

}
