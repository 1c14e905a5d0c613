/*
 * Runs a music-player screen: a RecyclerView of tracks from a Playlist, plus a control bar with
 * play, pause, previous, next, shuffle, repeat, a seek bar and time labels. The activity binds to
 * AudioService in onStart and unbinds in onStop. It listens for local broadcasts from the player,
 * the ringtone service and Audio562872_PlaylistManager. The service owns playback while the
 * playlist field is what the list shows, and isPlaylistActive decides whether the two are the same
 * list before controls act on the service. Playlists are either built straight from array
 * resources or loaded and expanded by the playlist manager, whose broadcasts swap the new list in.
 * Shuffle and repeat modes live in shared preferences and are reapplied to every new list.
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

public class Audio562872 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.RowClickListener,
        AudioListAdapter.RowContextMenuListener {
    private static boolean sDebug = true;
    /**
     * Shared by every instance, so the startup check in checkAccess keeps its state across
     * activity recreations.
     */
    private static AndromoActivity.ActivityHelper sStartupChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved. onCreate fills it from Branding.getThemeId only while it is still
     * -1, and both share paths pass it to Branding.getAppName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when no title view is found. updateSeekBar and
     * AudioServiceReceiver compare it with the no_track string, and it survives recreation under
     * the StatusText key.
     */
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) held while a confirmation dialog, the
     * permission prompt or the write-settings screen is open; -1 means nothing is pending. The
     * same number serves as the permission request code, so onRequestPermissionsResult can tell
     * the three types apart.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row the pending sound request applies to. It is reset to -1 together with
     * pendingRingtoneType whenever a request is granted, refused or cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * The list this screen shows. It can be a different object from the one AudioService holds;
     * isPlaylistActive compares the two by identity through isSamePlaylist, not by reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Tint for play, pause, previous, next, the title and the time labels. applyThemeColors
     * replaces this initial value with the toolbar foreground or with the accent given to
     * applyPlayerColors.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it by dimming activeColor against the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, before the connection arrives. onStart checks both
     * flags so it never binds twice, and onStop unbinds whenever this is set, connected or not.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate the matching entries in populateContextMenu and the matching handlers
     * in onContextItemSelected, so an entry hidden here is also refused if it is somehow selected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When set, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Whether the options menu keeps its refresh item. It is true for an expandable playlist and
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Saved in onSaveInstanceState so that a spinner requested before recreation appears again
     * once the new menu exists.
     */
    private boolean startProgressWhenActionReady;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int backgroundColor;
    /**
     * Flipped on each Blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Cancelled and cleared in onStop so it cannot write to the cache after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Built on the thread that constructs the activity, which is the UI thread, so runnables
     * posted from lookup callbacks run where views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Whether the track-info dialog (id 2) is open. Its OK and cancel handlers clear it, and it is
     * saved so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Lookup behind the progress dialog (id 3). The dialog's cancel handler and onDestroy cancel
     * it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Row whose details are being fetched; non-null means a lookup is in flight. It is parcelled
     * into the saved state, and on restore onCreate passes 0 instead of one day as the playlist
     * max age.
     */
    AudioItem pendingInfoItem;
    /**
     * Values shown by onPrepareDialog for dialog 2. A null or empty value hides its section's
     * heading, separator line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Compared by isNewHtml against a live-stream uri, and a match skips the URL lookup. volatile
     * makes a write from any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, by refreshList or onServiceConnected, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources must be loaded or expanded by the playlist manager. It also
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 and then clear it.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedConfig;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Found again by updateSeekBar on every call and cleared in onStop; progressUpdater and the
     * position broadcast do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction holds and null otherwise, which
     * startRefreshing treats as a menu that is not ready yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set only through cacheConnection. While it is null, context actions 11, 12 and 19 fall back
     * to starting AudioCacheService with an intent, while 13 does nothing and 18 skips its
     * priority step.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Taken from binder.serviceRef in onServiceConnected and cleared in onDestroy. Callers check
     * it for null because the connection may not have arrived yet.
     */
    private AudioService audioService;
    /**
     * ServiceConnection callbacks run on the main thread, so these handlers update views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires AudioService to return a ServiceBinder from onBind.
            // serviceRef.get() can yield null, and the checks below tolerate that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before reconciling playlists so the seek bar, times and buttons reflect the
            // service state right away.
            updateSeekBar();
            // A service that is already paused restarts the blinking time label, the same response
            // as the Paused broadcast.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            // Reconciles the two lists. If the service already holds a non-empty list with the
            // same identity, the screen adopts the service's object and resumes it; if the service
            // list is empty or missing, the screen's list is pushed to the service with resume
            // off. A non-empty service list of another identity is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Adopting the service's object means later edits, such as setShuffleMode
                        // or playlist.next, act on the same instance the service plays, and the
                        // adapter is switched to it.
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(true);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Unlike the adopt branch, which passes true to setResume, a freshly pushed
                    // list passes false and starts from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                // A track requested through AutoPlayTrack wins over pendingPlaylistLoad. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            // Indicators are redrawn from getShuffleMode and getRepeatMode, whose last fallbacks
            // read the service that is only now available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops. audioService keeps its reference, and serviceBinding
            // stays set, so onStart does not bind again before onStop has unbound.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it names the shared cache file and merges this
     * screen's own cache file into the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCacheFile is called before loadAndMerge, and that order is kept here.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio562872_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheApi is dropped on disconnect, while the cacheService reference is left as it
            // was.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each Blinker tick flips the current-time label. stopBlinking stops the Blinker and forces
     * the label visible, so it never stays hidden on an invisible frame.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service while it plays: it sets the bar, writes the formatted time and posts
     * itself again. The chain ends once isPlaying is false or the seek bar or service is gone;
     * updateSeekBar and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                String s;

                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    // -1 means the service reports no position. The bar still receives -1, which
                    // SeekBar clamps to its minimum of 0, and the label shows 0:00.
                    if (position == -1) {
                        seekBar.setProgress(position);
                        s = "0:00";
                        setCurrentTime(s);
                    } else {
                        seekBar.setProgress(position);
                        s = TimeFormatter.formatTime(position);
                        setCurrentTime(s);
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar keeps each tick on the UI thread; 1000 ms
                        // gives one update per second of playback.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before the options menu exists, refreshMenuItem is null. The request is then remembered in
     * startProgressWhenActionReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * startProgressWhenActionReady is cleared in both branches so that a later menu creation does
     * not restart the spinner.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the control bar in line with the service. When this screen's playlist is the one
     * playing, seeking is enabled and max, position, total time and title come from the service;
     * otherwise everything resets to 0:00 and no_track. The seek bar is found again on every call
     * because onStop clears the field.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Without a loaded track the duration means nothing, so the bar is only zeroed and
                // left enabled.
                if (audioService.isTrackLoaded()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // update track title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // -1 becomes 0 and 0:00. Any other value goes to TimeFormatter in the same
                    // units as getDuration, so max and progress share one scale.
                    int position = audioService.getCurrentPosition();
                    String s = null;
                    if (position == -1) {
                        position = 0;
                        s = "0:00";
                    } else {
                        s = TimeFormatter.formatTime(position);
                    }
                    seekBar.setProgress(position);
                    setCurrentTime(s);

                    // The total time follows the same rule: a duration of -1 is shown as 0:00.
                    position = audioService.getDuration();
                    if (position == -1) {
                        s = "0:00";
                    } else {
                        s = TimeFormatter.formatTime(position);
                    }
                    setTotalTime(s);

                    // Only a playing service starts the once-a-second updater; a paused one leaves
                    // the bar where it stands.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags act, because the
                // updater's own setProgress calls arrive with fromUser false and would otherwise
                // seek in a loop.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again at drag time because the service may have switched
                                // lists since the listener was set. Then only the label moves, not
                                // playback.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String s = TimeFormatter.formatTime(progress);
                                setCurrentTime(s);
                            }
                        }
                    }
                });
                // audioService is known to be non-null in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this screen's list, or no service: the bar is disabled, the labels reset,
                // blinking stopped and every row redrawn for the idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current list to Audio562872_playlist.json. The list
     * itself travels through the static setCurrentPlaylist, set before startService, while the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.renverix.nctdream.bom.Audio562872.PlaylistManager.action.SAVE",
                null,
                this,
                Audio562872_PlaylistManager.class);
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME", "Audio562872_playlist.json");
        Audio562872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the time label has been looked up. Forcing VISIBLE matters because the
     * Blinker may stop on an invisible frame.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for one item: the title, then artist, album and year in parentheses joined
     * by commas when present, then the uri when isUrlShareable. With no title the bare uri is
     * used. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999) before it is
     * wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // Parentheses are added only if at least one of the three parts is present, so a
                // bare title stays just Song.
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        // Without an artist the album leads. With only a year the result is Song
                        // (1999), and album plus year gives Song (B, 1999).
                        if (showAlbum) {
                            title += album;
                            if (showYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isUrlShareable()) {
                    String url = item.uri;
                    // The title is non-empty in this branch, so the space is always added before
                    // the uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
                s = title;
            } else {
                // An untitled item falls back to its uri, and s stays empty when that is missing
                // too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // Empty and null items still go through listening_to, formatted with an empty string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Asks the playlist manager to read Audio562872_playlist.json, passing maxAge in milliseconds
     * as MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.renverix.nctdream.bom.Audio562872.PlaylistManager.action.LOAD",
                null,
                this,
                Audio562872_PlaylistManager.class);
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME", "Audio562872_playlist.json");
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result side of a track-info lookup. It ends the pending lookup at once, then on the UI
     * thread removes the progress dialog, fills the trackInfo fields and opens dialog 2. Artist,
     * album and year are always set empty here, so only the title, stream block and description
     * can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingInfoItem = null;

        final Handler handler = uiHandler;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog with its cancel listener.
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as having no stream data. Any other result fills the stream block.
                    if (result != null && result != TrackMetadata.empty()) {
                        // Each stream figure goes on its own line, joined with the platform line
                        // separator.
                        String newline = System.getProperty("line.separator");

                        // Shoutcast
                        shoutcast = getString(result.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoTitle = item.title;
                        // A song title reported by the stream is added after a blank line, below
                        // the item's own title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + result.getSongTitle();
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // the rest
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the lookup result.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses the created dialog, and onPrepareDialog copies the
                    // fields into its views on every show.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies an order to both the local and the service playlist, redraws the indicator, stores
     * the order's name under PLAYLIST_MODE and optionally shows a toast. A null or empty message
     * skips the toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            // Choosing SHUFFLE reshuffles the local list every time; choosing SEQUENTIAL only
            // changes the order field.
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or sharesOrder
                // with the local list is false. The same object is therefore not shuffled twice in
                // one call.
                boolean reshuffle = (playlist != null)
                        ? !servicePlaylist.sharesOrder(playlist)
                        : true;

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the next loadShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in inactiveColor, while SHUFFLE keeps the icon and applies
     * activeColor. Any other order gets the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        final ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = activeColor;
            switch (order) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode, but for repeat. The service is told through setRepeatMode
     * rather than by editing its playlist, the name is stored under REPEAT_MODE, and a non-empty
     * message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the inactive color. ONE_TRACK and ALL_TRACKS use the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color = activeColor;
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one icon, and the other branches set the plain
                    // icon back, so leaving ONE_TRACK resets it.
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the two buttons: pause while playing is true and this screen's list is
     * active, play otherwise. Both views are found lazily and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the pending lookup, as showTrackInfo does. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** New details start at the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops a cached info dialog so that showDialog(2) builds it with the new details. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Returns true when url is non-null and differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Storage step of the sound flow, after write-settings access. It records the request, then
     * shows a rationale, asks for WRITE_EXTERNAL_STORAGE with requestType as request code, or, if
     * already granted, sets the sound at once and clears the pending state. A prompt's answer
     * arrives in onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void ensureStoragePermission(int requestType, int itemIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;
        if (androidx.core.content.ContextCompat.checkSelfPermission(Audio562872.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one should be shown. Choosing
            // No, pressing back or cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio562872.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code sent is the stored pendingRingtoneType,
                                        // which equals requestType unless another request replaced
                                        // it meanwhile.
                                        ActivityCompat.requestPermissions(Audio562872.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio562872.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Types map 1 to ringtone, 2 to notification and 3 to alarm, matching the context-menu
            // group ids. Any other value sets nothing but still clears the pending state.
            switch (requestType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    // hands the playlist to the audio service, keeping the current track selected
    private void switchServicePlaylist(Playlist newPlaylist) {
        // When the service plays another object with the same identity, the new list's current
        // index is set to the track the service is on. A service list of a different identity
        // makes the method return before anything is handed over, so that list keeps playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is reused only if it is set and still points at
                    // the playing item. Otherwise the item is searched in newPlaylist, first as an
                    // item and then by uri. Example: the service plays X from slot 4 and
                    // newPlaylist has X at 2, so setCurrentIndex(2).
                    if (newIndex == -1
                            || !AudioItem.same(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // find the current track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and is not applied, leaving
                    // newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no list yet, in which case the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Write-settings step of the sound flow, used when canWriteSettings is false. After
     * confirmation it opens the system screen for this package with request code 50;
     * onActivityResult checks again and moves on to ensureStoragePermission with the stored
     * pending values.
     */
    private void ensureWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renverix.nctdream.bom"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The view is found once and then cached. While it cannot be found, the text is silently
     * dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no view exists, so later comparisons with no_track still see
     * the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Works out both tints and paints the controls. An accent of -1 takes the toolbar theme's
     * foreground when that attribute resolves, and otherwise keeps the current activeColor.
     * Shuffle and repeat start with the inactive tint here, and their indicator methods switch
     * them when a mode is on.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getStyledContext(this, toolbarThemeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // Set before the theme check so that inactiveColor has a value even when no toolbar theme
        // exists.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.getStyledContext(this, toolbarThemeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take activeColor; only the
        // two indicators take inactiveColor.
        ImageView btn = findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and each failure shows its own toast. The sound itself is set
     * by SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex)
                        : null;
                if (item != null) {
                    // Live streams are refused with a message that names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only the ringtone type is blocked when hasPhone returns false;
                        // notification and alarm sounds continue.
                        if (!hasPhone()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The item travels as an intent extra, so AudioItem must be parcelable or
                        // serializable for putExtra to accept it.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renverix.nctdream.bom.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renverix.nctdream.bom.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renverix.nctdream.bom.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; every caller here passes one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Plays one row through the service: it selects the row locally, pushes the playlist to the
     * service and sends the play action with TRACK_INDEX. The item is read from the adapter, so
     * the adapter must already hold this list. Without an adapter, item or service, only the local
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        Intent intent = null;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);

            intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar treat the title as unset and copy
            // the service's now-playing text.
            titleView = null;
            // If no connection exists yet, it binds with the same intent and returns;
            // onServiceConnected then runs updateSeekBar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the visible text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Has the playlist manager rebuild the list from the track array resources. An empty builder
     * with name, modes and owner goes into the manager's static slot, and the EXPAND intent
     * carries the four array ids and asks for a save afterwards. The spinner stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renverix.nctdream.bom.Audio562872.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio562872_PlaylistManager.class);

        // build the playlist that will be expanded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio562872/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Playlist playlistToExpand = builder.build();
        Audio562872_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        // start expanding the playlist
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562872_track_files);
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562872_track_titles);
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562872_track_descriptions);
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562872_track_types);
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.FILENAME", "Audio562872_playlist.json");
        intent.putExtra("com.renverix.nctdream.bom.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Shows the current list, creating the adapter on first use, scrolls back to the saved row,
     * then uses up any pending auto-play. Auto-play starts only when the service is stopped, or
     * paused on a different list, so it never cuts into playback of this list.
     */
    private void refreshList() {
        // show playlist
        if (recyclerView == null) {
            return;
        } else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio562872));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        restoreListPosition();

        // play the selected song
        if (playlist != null && audioService != null) {
            // The same stopped-or-paused-elsewhere test guards both the AutoPlayTrack request and
            // the pendingPlaylistLoad request.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the service state blocked playback, so a request is acted on
                // at most once.
                autoPlayTrack = -1;
            } else if (!pendingPlaylistLoad) {
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingPlaylistLoad = false;
        }
    }

    /**
     * Uses a fixed file name, separate from the activity-scoped getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renverix.nctdream.bom.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Tries the stored preference, then the local list, then the service, then OFF. loadRepeatMode
     * returns null only when no preferences object is available, so the later fallbacks apply only
     * in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = loadShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException if the stored name matches
     * no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeString = sp.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String modeString = sp.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(modeString);
        }
        return order;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the list's
     * state name and current index under playerState and currentTrack. It is called from onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playlist.state must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and plays a list with the same identity as this screen's.
     * AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /* OS-specific helpers */

    private boolean canWriteSettings() {
        boolean noRingdroidWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            noRingdroidWriteSettings = !Settings.System.canWrite(this);
        } else {
            noRingdroidWriteSettings = false;
        }
        return !noRingdroidWriteSettings;
    }

    /* Helpers */

    private boolean hasPhone() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED passes, so read-only storage fails this check as well.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Inherited methods and interfaces */

    @Override
    protected final void applyPlayerColors(int bgColor, int accentColor) {
        if (bgColor != -1) {
            backgroundColor = bgColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // track info
                    menu.add(6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (allowRingtone) {
                    // only offered on devices that have a phone radio
                    if (hasPhone()) {
                        menu.add(1,
                                index,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (allowNotificationSound) {
                    menu.add(2,
                            index,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (allowAlarmSound) {
                    menu.add(3,
                            index,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (allowShare) {
                    menu.add(4,
                            index,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final String[] getClassNames() {
        // returns the activity class names
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getPlayerPrefix() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio562872_activity_title);
    }

    @Override
    protected final boolean isAccessAllowed() {
        // Uses the shared static checker, so its state is kept across instances.
        return sStartupChecker.checkAccess(this, "none");
    }

    @Override
    protected final void setLayout() {
        // sets the content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onRowClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

    }

    @Override
    public final void loadAds() {
        // The base class's ads load first, then the banner in contentAdLayout; onCreate also loads
        // this banner directly.
        super.loadAds();

        AdsHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1
                            && pendingItemIndex != -1) {
                        ensureStoragePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // set the current playlist
                audioService.setPlaylist(playlist);
                // The play intent asks for the local current index as TRACK_INDEX, or track 0 when
                // there is no playlist, together with PLAYER_TYPE 0.
                audioService.startPosition = 0;

                // send intent to bring the audio player up
                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio562872.this,
                        audioService.getClass());
                intent.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renverix.nctdream.bom.extra.PLAYER_TYPE", 0);
                startService(intent);

            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio562872.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio562872.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // For an active list, previous and next change what plays. Otherwise only the local
            // current index moves and the rows are redrawn.
            if (isPlaylistActive()) {
                intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Audio562872.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio562872.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button reads the stored mode, so it flips whatever the preferences hold,
            // even before any playlist exists.
            Playlist.PlaylistOrder order = getShuffleMode();
            if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each with
            // its own toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id: 6 info, 1 to 3 sound types and 4 share from
        // populateContextMenu, plus 11 to 19 for playback and cache actions. Unlisted groups set
        // handled back to false.
        boolean handled = false;

        // The item id is the row index set in populateContextMenu; -1 is passed on to the
        // superclass unhandled.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Info only stores the item and opens the progress dialog; onPrepareDialog(3)
                // starts the actual lookup.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Each sound type first needs write-settings access and then storage
                    // permission, and its type number travels through both steps as the pending
                    // request.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            ensureWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            ensureWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            ensureWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Uses describeTrack for the row, with listening_to plus the app
                                // name when that text comes out empty.
                                String playingText = describeTrack(audioItem);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            Branding.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: builds an AudioService PLAY intent for the row with playlist
                // id, manager prefix, title and a nested PendingIntent that loads the saved
                // playlist. The intent is wrapped in a PendingIntent for the cache download,
                // passed to startDownload or, with no bound cache service, sent as AUTOPLAY_INTENT
                // with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // build the intent that plays the track once it is cached
                            Intent intent = null;
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so it is not matched to an earlier one that had the same action but
                            // different extras.
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String trackTitle = audioItem.title;
                            intent = new Intent(
                                    "com.renverix.nctdream.bom.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX", index);
                            intent.putExtra(
                                    "com.renverix.nctdream.bom.extra.PLAYER_TYPE",
                                    0);
                            if (cachePlaylist != null) {
                                intent.putExtra("com.renverix.nctdream.bom.extra.PLAYLIST_ID",
                                        cachePlaylist.id);
                            }
                            intent.putExtra(
                                    "com.renverix.nctdream.bom.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio562872_PlaylistManager.getActionPrefix());
                            if (trackTitle != null
                                    && !trackTitle.isEmpty()) {
                                intent.putExtra(
                                        "com.renverix.nctdream.bom.extra.TITLE",
                                        trackTitle);
                            }
                            Intent loadIntent = Audio562872_PlaylistManager
                                    .createLoadIntent(this, "Audio562872_playlist.json");
                            intent.putExtra(
                                    "com.renverix.nctdream.bom.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent playIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playIntent);
                                } else {
                                    // start cache service
                                    intent = new Intent(
                                            "com.renverix.nctdream.bom.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.renverix.nctdream.bom.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.renverix.nctdream.bom.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.renverix.nctdream.bom.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Queue only: the same checks as group 11, but with no play intent, and AUTOPLAY
                // false when the cache service has to be started.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                // start cache service
                                final Intent intent = new Intent(
                                        "com.renverix.nctdream.bom.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.renverix.nctdream.bom.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.renverix.nctdream.bom.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Deleting falls back to a DELETE intent for AudioCacheService when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                // start cache service
                                final Intent intent = new Intent(
                                        "com.renverix.nctdream.bom.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.renverix.nctdream.bom.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);
                    break;
                // Pause here and stop in group 17 act only on the current row of the active list,
                // and they clear the start position and resume flag before sending the action.
                case 16:
                    if (audioService != null) {
                        if ((playlist != null)
                                && isPlaylistActive() && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio562872.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null)
                                && isPlaylistActive() && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio562872.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart: the playing row is sought to 0 and, with a bound cache service, gets
                // priority 0. Any other row only gets priority 0, and only with a bound cache
                // service. The list is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modifiedCurrentTrack = false;
                        if (isPlaylistActive() && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Priority 0 is set through the row's uri.
                                cacheService.setItemPriority(playlist.getUri(index), 0);
                            }
                            modifiedCurrentTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUri(index), 0);
                            modifiedCurrentTrack = true;
                        }
                        if (modifiedCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        // Groups not listed above reach the superclass as well.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio562872_activity_title);

        // create the music control bar
        ViewStub stub;
        // Inflating the stub puts the controls layout in its place. NO_ID lets the inflated layout
        // keep its own id instead of taking one from the stub, and a null result hides the stub.
        stub = findViewById(
                R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // create play and pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // create prev and next buttons
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // load the list adapter
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, which lets it skip
        // relayout of its own bounds.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // identify current theme
        if (themeIndex == -1) {
            themeIndex = Branding.getThemeId(this);
        }

        // init vars related to the activity
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState character for
            // character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the old instance was torn down.
            // It counts toward choosing a max age of 0 below.
            if (pendingInfoItem != null) {
                // track info task was previously running
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check activity parameters
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // determine if the saved playlist is still valid
        pendingPlaylistLoad = false;
        // A load starts only when the manager is neither loading nor expanding; otherwise its
        // coming broadcast brings the list.
        if (!Audio562872_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio562872_track_types,
                    R.array.Audio562872_track_files);
            if (playlistExpandable) {
                // request the playlist manager to load the playlist
                needRefreshAction = true;
                // The max age is one day normally and 0 while the info dialog is open or being
                // fetched.
                loadPlaylist(
                        (!showingTrackInfo
                                && !gettingTrackInfo)
                                ? DateUtils.DAY_IN_MILLIS
                                : 0L);
            } else {
                // build a playlist from the array resources, replacing any existing playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio562872/playlist_0";
                builder = builder.fromResources(this, R.array.Audio562872_track_files,
                        R.array.Audio562872_track_titles,
                        R.array.Audio562872_track_descriptions,
                        R.array.Audio562872_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                // A directly built list carries the stored modes and is shown at once; refreshList
                // also plays AutoPlayTrack if the service is already bound.
                playlist = builder.build();
                refreshList();
            }
        } else {

            // On restore the expandable flag came from the bundle, so it is worked out again only
            // on a fresh start.
            if (savedInstanceState == null) {
                // determine the expansion mode if the activity is not being restored
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio562872_track_types,
                        R.array.Audio562872_track_files);
                needRefreshAction = playlistExpandable;
            }

            // update the state of the refresh button
            if (Audio562872_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

        // determine the current orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's foreground as the accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists. Cancelling it and removing the dialog
                        // means the next request builds a fresh progress dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the common options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem actionItem;
            actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // stop track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu counterpart of the control bar. The shuffle choices leave handled false, so the
        // superclass still sees them, while repeat choices count as handled only when a playlist
        // exists. Refresh saves the list position before expanding, so restoreListPosition can
        // scroll back once the new list arrives.
        boolean handled = false;

        // Handle item selection
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (menuItemId == R.id.share) {
            // Share text prefers the service's now-playing text and current uri while a track is
            // loaded, then describeTrack on the local current item, then listening_to with the app
            // name. Example: now-playing Song with a shareable uri gives the listening_to text for
            // Song, a space and the uri.
            String message = "";
            if ((audioService != null)
                    && audioService.isTrackLoaded()) {
                // get current title
                String titleText = audioService.getNowPlayingText();
                if (titleText != null
                        && titleText.length() > 0
                        && !titleText.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, titleText);
                }

                // get current URL
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null
                        && audioItem.isUrlShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null) {
                int selectedIndex = playlist.getCurrentIndex();
                if (selectedIndex != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, Branding.getAppName(this, themeIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);

            handled = true;
        } else if (menuItemId == R.id.refresh) {
            // save the current list position
            saveListPosition();

            // expand the playlist
            expandPlaylist();


            handled = true;
        } else if (menuItemId == R.id.goto_current_track) {
            // This item only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio562872.this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            // call super class to handle the unhandled actions
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the inflated view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // populate the title text
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    // populate the artist text
                    View prefixView;
                    View lineView;
                    prefixView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description all follow the same show-or-hide
                    // pattern. showTrackInfo sets artist, album and year empty, so those sections
                    // stay hidden after any lookup.
                    if (trackInfoArtist == null
                            || trackInfoArtist.length() <= 0) {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // populate the album text
                    prefixView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null
                            || trackInfoAlbum.length() <= 0) {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // populate the year text
                    prefixView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null
                            || trackInfoYear.length() <= 0) {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // populate the shoutcast text
                    prefixView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() <= 0) {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // populate the description text
                    prefixView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null
                            || trackInfoDescription.length() <= 0) {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (prefixView != null) {
                            prefixView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // get the item where track info will be shown
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadHtml skips the network query and shows
                    // the dialog with no stream data.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // The task is kept in infoTask so that cancelling dialog 3 or
                            // destroying the activity can stop it.
                            UrlInfoTask.Callback callback = new Audio562872StreamInfoCallback(this, item);
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new Audio562872FileInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                // Asset paths get the playlist folder as a prefix when it has one.
                                // Example: folder music and uri a.mp3 give music/a.mp3.
                                String folder = playlist.folder;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                // If the asset cannot be opened, the catch clears the pending
                                // lookup and posts Audio562872ItemInfoRunnable in place of a
                                // result.
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);

                                assetInfoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio562872ItemInfoRunnable(this, item));
                                }
                            }
                        } else {
                            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                            infoTask = localInfoTask;
                            localInfoTask.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Audio562872InfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // get current shuffle mode
        MenuItem actionItem = menu.findItem(R.id.shuffle_mode);
        if (actionItem != null) {
            SubMenu subItems = actionItem.getSubMenu();
            if (subItems != null) {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                actionItem = subItems.findItem(
                        (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }

        // get current repeat mode
        actionItem = menu.findItem(R.id.repeat_mode);
        if (actionItem != null) {
            SubMenu subItems = actionItem.getSubMenu();
            if (subItems != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                actionItem = subItems.findItem(checkedItemId);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.reset();
            PlaylistStatus state = Audio562872_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // call superclass method
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound
                && !serviceBinding) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind twice.
            serviceBinding = true;
            // bind to service
            Intent intent = new Intent(
                    "com.renverix.nctdream.bom.audio.action.START",
                    null,
                    Audio562872.this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value the play button and the download-and-play intent
            // send.
            intent.putExtra("com.renverix.nctdream.bom.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.renverix.nctdream.bom.broadcast.STATE_CHANGED");
            filter.addAction("com.renverix.nctdream.bom.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renverix.nctdream.bom.broadcast.POSITION_CHANGED");
            filter.addAction("com.renverix.nctdream.bom.broadcast.TRACK_CHANGED");
            filter.addAction("com.renverix.nctdream.bom.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.renverix.nctdream.bom.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renverix.nctdream.bom.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter(
                            "com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }
        // Runs even before the connection exists. It then shows the idle state until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // call superclass method
        super.onStop();

        if (Audio562872.this.playlistExpandable) {
            if (!Audio562872_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested binding is undone even if it has not connected yet. Both flags are reset
        // together so that the next onStart binds again.
        if (serviceBinding) {
            // unbind from service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that the setters and updateSeekBar look the views up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /* Broadcast Receivers */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors AudioService broadcasts into the control bar, but only while isPlaylistActive,
         * so events about another list are ignored. STATE_CHANGED drives the buttons, blinking and
         * seek bar, POSITION_CHANGED moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the broadcast's intent
            String action = intent.getAction();

            // handle the action
            if (!isPlaylistActive()) {
                return;
            } else if ("com.renverix.nctdream.bom.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renverix.nctdream.bom.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing already shows the pause button, a zeroed position and the
                            // service's current now-playing text.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // remove the track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // A stopped service empties the title unless it already shows
                            // no_track.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads max and position again and restarts the
                        // once-a-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            // Paused starts the blinking time label; the Preparing, Stopped and
                            // Playing branches each stop it.
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }

                // notify the list adapter of the state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renverix.nctdream.bom.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra(
                            "com.renverix.nctdream.bom.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String positionText = TimeFormatter.formatTime(position);
                    setCurrentTime(positionText);
                }
            } else if ("com.renverix.nctdream.bom.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra(
                        "com.renverix.nctdream.bom.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a new text replaces
                // the title only if the title shows no_track; otherwise the title is emptied
                // instead.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState()
                        == AudioService.PlaybackState.Stopped) {
                    // ignore changes to current title unless it is "No track"
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.renverix.nctdream.bom.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.renverix.nctdream.bom.broadcast.ERROR".equals(action)) {
                // notify the user of any errors
                String errorText = intent.getStringExtra("com.renverix.nctdream.bom.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next title or state update.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the broadcast's intent
            String action = intent.getAction();

            // handle the action
            if ("com.renverix.nctdream.bom.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renverix.nctdream.bom.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * current list, reapply the stored modes, hand it to the service through switchServicePlaylist
     * and redraw. LOADED also saves the list and refreshes the seek bar and blinking, while
     * EXPANDED stops the spinner. NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the broadcast's intent
            String action = intent.getAction();

            // handle the action
            if ("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // is the same playlist playing?
                boolean samePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // get the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap so the stored preference values override whatever
                // the loaded list carried.
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                // set the current playlist
                Playlist loadedPlaylist = Audio562872_PlaylistManager.getCurrentPlaylist();
                // samePlaylist was computed from the old local list: it is true when the service
                // has no list or plays one with the same identity. In that case the new object is
                // installed in the service again after switchServicePlaylist.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // restore playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // switchServicePlaylist returns early for a service playing an unrelated list,
                    // so that list keeps playing.
                    switchServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the list back with the reapplied modes.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service restarts the blinking time label, the same as on connect.
                    if ((audioService != null)
                            && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // try expanding the playlist instead
                expandPlaylist();
            } else if ("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // is the same playlist playing?
                boolean samePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // get the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same swap as LOADED, but without saving here, because the EXPAND intent already
                // asked the manager to save after expanding.
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();

                // set the current playlist
                Playlist expandedPlaylist = Audio562872_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // restore playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    switchServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // stop the expanding indicator
                stopRefreshing();
            } else if ("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.renverix.nctdream.bom.Audio562872.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // get the resulting status
                String statusName = intent.getStringExtra("com.renverix.nctdream.bom.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored. Only ERROR_EXPANDING gets a response, which
                // stops the spinner started by expandPlaylist.
                if (statusName != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop the expanding indicator
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Asynchronous task */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads. It must be set before
         * execute, since every step reads through it.
         */
        Audio562872 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist list = activity.playlist;
            AudioCacheService cacheService = (list != null)
                    ? activity.cacheService
                    : null;
            // Without a playlist or cache service nothing is checked and the result is false.
            boolean updated = (list != null && cacheService != null);
            if (updated) {
                // While isAvailable is false, the file checks below are skipped and every file
                // counts as missing.
                boolean downloadAllowed = NetworkChecker.isAvailable();
                boolean queueAllowed = NetworkChecker.isWifiConnected();

                if (activity.audioService != null) {
                    // get the current track
                    Playlist playlist = activity.audioService.getPlaylist();
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(playlist);
                    AudioItem currentItem = playingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; (i < count); i++) {
                        // Cancellation is checked once per item, so a cancel from onStop ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = (item.matches(currentItem));
                            if (cacheService.hasItem(url)) {
                                // remove the download flag if the file does not exist
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.hasFile) {
                                    boolean exists = false;
                                    if (downloadAllowed
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0) {
                                        String filename = activity.cacheService.getItemPath(cacheItem.filename);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // ensure the file exists
                                    boolean exists = false;
                                    if (downloadAllowed
                                            && activity.cacheService != null
                                            && cacheItem.filename != null
                                            && cacheItem.filename.length() > 0) {
                                        String filename = activity.cacheService.getItemPath(cacheItem.filename);
                                        File file = new File(filename);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (queueAllowed
                                        && state == CacheItem.CacheState.QUEUED) {
                                    // queue download
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    // old state
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The playing row then gets its live state, while a stopped service
                            // leaves its record as it was.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; (i < count); i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!cacheService.hasItem(url)) {
                            continue;
                        }
                        CacheItem cacheItem = cacheService.getItem(url);
                        if (cacheItem.hasFile) {
                            // remove the download flag if the file does not exist
                            boolean exists = false;
                            if (downloadAllowed
                                    && activity.cacheService != null
                                    && cacheItem.filename != null
                                    && cacheItem.filename.length() > 0) {
                                String filename = activity.cacheService.getItemPath(cacheItem.filename);
                                File file = new File(filename);
                                exists = file.exists();
                            }
                            if (!exists) {
                                cacheService.setItemFlag(url, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // ensure the file exists
                            boolean exists = false;
                            if (downloadAllowed
                                    && activity.cacheService != null
                                    && cacheItem.filename != null
                                    && cacheItem.filename.length() > 0) {
                                String filename = activity.cacheService.getItemPath(cacheItem.filename);
                                File file = new File(filename);
                                exists = file.exists();
                            }
                            if (exists) {
                                cacheService.setItemFlag(url, true);
                            } else {
                                cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            // update the list
            Boolean updated = (Boolean) objResult;
            if ((!isCancelled()
                    && updated
                    && activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
