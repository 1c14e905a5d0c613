package com.renverix.nctdream.bom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the screens' playlists. The screens bind to it and hand it their playlist, then drive it
 * with intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS); it answers through local
 * broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR) and
 * shows the track in a notification while it plays. A bundled asset is played through its file
 * descriptor, anything else by its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.renverix.nctdream.bom.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.renverix.nctdream.bom.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.renverix.nctdream.bom.audio.action.STOP";
    private static final String ACTION_NEXT = "com.renverix.nctdream.bom.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.renverix.nctdream.bom.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.renverix.nctdream.bom.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.renverix.nctdream.bom.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renverix.nctdream.bom.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.renverix.nctdream.bom.extra.TITLE";
    private static final String EXTRA_STATE = "com.renverix.nctdream.bom.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.renverix.nctdream.bom.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renverix.nctdream.bom.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.renverix.nctdream.bom.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.renverix.nctdream.bom.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.renverix.nctdream.bom.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renverix.nctdream.bom.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.renverix.nctdream.bom.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.renverix.nctdream.bom.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.renverix.nctdream.bom.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Playlists the managers loaded, by id, so a PLAY naming one of them (from a notification or a
     * finished download) can play it; an expansion makes the kept copy stale and drops it.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A weak reference keeps a destroyed service from being held by these statics.
     */
    private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

    /** Where the next track that is loaded starts, in milliseconds; used once. */
    public int startPosition;
    /** When false, the next PLAY starts its track over even if it is the paused one; used once. */
    private boolean resume = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    /** A PLAY waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /* Playlists loaded and expanded by the managers, on their worker threads */

    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null || playlist.id == null) {
            return;
        }
        // Kept before the post, so a PLAY arriving later finds it even when none is waiting now.
        loadedPlaylists.put(playlist.id, playlist);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null) {
                    // Runs on the main thread like the rest of the service's state; it does
                    // nothing unless a PLAY waits for this id.
                    service.playPending(playlist);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    /* Service */

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; low importance keeps the
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            move(ACTION_NEXT.equals(action));
        }
        // The service is not recreated after being killed, so an unfinished PLAY has to be sent
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // A newer instance may already hold the reference; only this one's own entry is cleared.
        if (instance.get() == this) {
            instance.clear();
        }
        super.onDestroy();
    }

    /* Actions */

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A PLAY naming a playlist this service does not hold plays the one the manager loaded, or has
     * it loaded first through the intent's PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        // -1 means no track was named; it becomes the current track, or the first.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist kept = loadedPlaylists.get(id);
            if (kept == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    // Only one PLAY waits at a time; a later one replaces it. A failed send
                    // forgets it.
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    if (title != null) {
                        // The given title shows while the playlist loads.
                        setNowPlayingText(title);
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
                // Without a load intent the PLAY is dropped.
                return;
            }
            setPlaylist(kept);
            // Set after setPlaylist, so a track of the other playlist starts over even if it names
            // the paused file.
            resume = false;
        }
        if (index == -1 && playlist != null) {
            // With no current track (-1) this plays the first, index 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playTrack(index);
    }

    /**
     * Next or previous in the playlist's order: stopped, only the selection moves; otherwise that
     * track plays, and Next after the last track stops unless all tracks repeat.
     */
    private void move(boolean forward) {
        // next() and previous() move the playlist's selection even while stopped.
        int index = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        if (state == PlaybackState.Stopped) {
            // the screens redraw their rows on a state report
            setState(PlaybackState.Stopped);
        } else if (index != -1) {
            resume = false;
            playTrack(index);
        } else if (forward) {
            stop();
        }
    }

    private void playPending(Playlist loaded) {
        // A playlist loaded for another id, or with no PLAY waiting, is only kept in the map.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            resume = false;
            playTrack(pendingIndex);
        }
    }

    /**
     * Plays the playlist's track at index: the paused current track goes on where it was unless
     * setResume(false) came before, any other starts at startPosition. -1 (no such track) does
     * nothing.
     */
    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The selection moves before the comparison, even when the track only resumes.
        playlist.setCurrentIndex(index);
        // A track still preparing is not yet prepared, so asking for it again reloads it.
        boolean sameTrack = prepared && AudioItem.same(item, currentItem);
        // The same track while already playing is left alone.
        if (sameTrack && resume && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            load(item, index);
        }
        // Reset after every play, so setResume(false) affects only the next one.
        resume = true;
    }

    private void load(AudioItem item, int index) {
        releasePlayer();
        // Set before anything can fail, so fail() can name the track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String filename = item.uri;
                String folder = playlist.folder;
                // Asset addresses are relative to the playlist folder: folder "songs" and "a.mp3"
                // give "songs/a.mp3". A null or empty folder means the asset root.
                if (folder != null && !"".equals(folder)) {
                    filename = folder + "/" + filename;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player keeps its own reference to the file once the data source is set, so
                // the descriptor is closed here.
                descriptor.close();
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // Only http and https addresses count as streaming; a file path does not.
                streaming = item.isUrlShareable();
            }
            // onPrepared starts playback later; until then the state is Preparing.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open sends no TRACK_CHANGED and no Preparing, only the stop and the error.
            fail();
            return;
        }
        // Without a title, the address is shown.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(intent);
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Pausing works only while playing; a track still preparing plays once ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // No second Stopped report when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // The service ends only once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Stops, then tells the screens, which show the message in place of the title. */
    private void fail() {
        String title = (currentItem != null) ? currentItem.title : null;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // An untitled track gives an empty name in the message.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title != null ? title : ""));
        broadcast(intent);
    }

    /* Player callbacks */

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released or replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // startPosition applies once; it is cleared, so later tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track follows the playlist's order and repeat mode; after the last one it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            // Without this, repeating the same track would find it Playing and do nothing.
            resume = false;
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // True marks the error as handled, so no completion callback follows it.
        return true;
    }

    /* What the screens ask */

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist handed over in place of another leaves that one stopped, so its rows lose their mark,
     * and its track starts afresh even where both name the same file.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A new object that isSamePlaylist reports as the same list keeps its state and the
        // resume.
        if (playlist != null && playlist != newPlaylist && !playlist.isSamePlaylist(newPlaylist)) {
            playlist.state = PlaybackState.Stopped;
            resume = false;
        }
        playlist = newPlaylist;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track is played from a web address. */
    public boolean isStreaming() {
        // The flag outlives the track, so it only counts while not stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** -1 while no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped without a report.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not kept.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /* Reports */

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, because the rows draw their icon from it.
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, or these intents will not match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track plays or prepares the service runs in the foreground with the track in its
     * notification, which opens the screen that owns the playlist; paused, the notification stays
     * and can be swiped away; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent open = new Intent();
        // The notification opens a screen only when the playlist names its owner.
        if (playlist != null && playlist.ownerClass != null) {
            open.setClassName(this, playlist.ownerClass);
        }
        open.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen
        // when it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText((currentItem != null) ? currentItem.description : null)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
        if (state == PlaybackState.Paused) {
            // The notification stays when the service leaves the foreground; it is posted again
            // under the same id with the pause icon.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
