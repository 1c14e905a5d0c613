/*
 * Drives playback the way a user would, through the screens under Robolectric, and checks what
 * AudioService and the views report afterwards. Each test opens a screen, taps rows, clicks
 * buttons or menu items, and advances the host's clock before reading the service's state, the
 * screen's text and visibility, notifications and started intents. The host, the current screen
 * and the service are shared fields: setUp fills host and service, open replaces the screen, and
 * reopen throws all three away and builds them again. The radio screen's playlist has to be saved
 * to its file before that screen is opened. ShadowMediaPlayer supplies track lengths and failures.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback as the screens drive it: AudioService, AudioListAdapter, Blinker and TimeFormatter. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action of the intent sent straight to AudioService when a test needs to name a playlist and
     * track itself.
     */
    private static final String PLAY = "com.renverix.nctdream.bom.audio.action.PLAY";
    private Host host;
    private Activity screen;
    /**
     * Taken from the host once per setUp and used across screens, so state read after switching
     * screens comes from the same instance.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // A fresh host per test, and again per reopen, so no playback state carries over except
        // what was persisted.
        host = new Host();
        service = host.service(AudioService.class);
    }

    private void open(Class<? extends Activity> cls) {
        // Replaces the screen field; every helper below reads views from whichever screen was
        // opened last.
        screen = host.open(cls, new Intent(host.app, cls));
    }

    /** Tracks of the given length, where a test needs the clock to show more than 0:00. */
    private static void tracksOf(int millis) {
        // The second MediaInfo argument is the preparation delay, so with 0 every source prepares
        // at once and reports the given duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private AudioListAdapter.RowHolder row(int index) {
        // The view holder is null when the row is not laid out, and tap would then fail with a
        // NullPointerException.
        return (AudioListAdapter.RowHolder) rows().findViewHolderForAdapterPosition(index);
    }

    private void tap(int index) {
        row(index).itemView.performClick();
        // Every interaction ends with a settle, so the assertions that follow read state after the
        // click's work has run.
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // The shadow activity passes a menu item with this id to the screen's options-menu
        // handling.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int playingIndex() {
        // Position of the playing item in the service's playlist, comparable with the row indexes
        // the screen shows.
        return service.getPlaylist().indexOf(service.getCurrentItem());
    }

    /** The user leaves the screen and opens it in a new run of the app: only what was kept remains. */
    private void reopen(Class<? extends Activity> cls) throws Exception {
        // The old host is closed before setUp builds a new one, so the reopened screen sees only
        // what was stored.
        host.close();
        setUp();
        open(cls);
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications still posted are returned, which is how the tests see a cancelled
        // notification disappear.
        return shadowOf(nm).getAllNotifications();
    }

    private String sharedText() {
        // Each call consumes the next started activity intent, so one share is read once; with
        // nothing started, getAction fails on null.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Share from a row's context menu (a long press): the text it sends. */
    private String shareRow(int index) {
        // The chosen context item's id must equal the row index before the sent text is read.
        assertEquals(index, Host.chooseContextItem(screen, index, 4).getItemId());
        return sharedText();
    }

    /** Saves the radio screen's playlist as an earlier expansion would have, so it loads offline. */
    private static Playlist radioPlaylist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The name and owner class tie the saved playlist to the radio screen, and the file name
        // below is the one the radio screen and its manager load.
        builder.name = "Audio562881/playlist_1";
        builder.fromResources(context, R.array.Audio562881_track_files, R.array.Audio562881_track_titles,
                R.array.Audio562881_track_descriptions, R.array.Audio562881_track_types);
        builder.ownerClass = Audio562881.class.getName();
        return builder.build();
    }

    private void saveRadioPlaylist() throws Exception {
        new Playlist.PlaylistLoader(radioPlaylist(host.app)).save(host.app, "Audio562881_playlist.json");
    }

    @Test
    public void tappingRowPlaysItsTrackOnBothScreens() throws Exception {
        open(Audio562872.class);
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second Silence", service.getCurrentItem().title);
        assertEquals("Second Silence", text(R.id.track_title));
        assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // the row shows the track as playing, the others carry no mark
        assertTrue(row(1).itemView.isActivated());
        // Index 0 of the compound drawables is the left one: the playing row carries an icon there
        // and the others carry none.
        assertNotNull(row(1).title.getCompoundDrawables()[0]);
        assertNull(row(0).title.getCompoundDrawables()[0]);
        assertEquals("A placeholder track: one second of silence.", row(1).description.getText().toString());

        // the other screen's live stream: an address played by URL, its time moving each second
        saveRadioPlaylist();
        open(Audio562881.class);
        tap(1);
        assertEquals(Host.STREAM, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Local Radio", text(R.id.track_title));
        // 2100 ms reads as 0:02 and a further 1000 ms as 0:03; the extra 100 ms keeps each reading
        // past a whole-second boundary.
        host.advance(2100);
        assertEquals("0:02", text(R.id.time_current));
        host.advance(1000);
        assertEquals("0:03", text(R.id.time_current));
        // a bundled asset of that screen's own folder
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Bundled Silence", text(R.id.track_title));
    }

    @Test
    public void trackThatCannotBeOpenedStopsWithItsErrorAsTitle() throws Exception {
        // Setting this source now throws, so the stream fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.STREAM), new IOException("unreachable"));
        saveRadioPlaylist();
        open(Audio562881.class);
        tap(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Local Radio", text(R.id.track_title));
        // A track that never started leaves no notification behind.
        assertTrue(notifications().isEmpty());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playResumesPausedTrackAndTappedRowStartsOver() throws Exception {
        // Five-second tracks, so the 1500 ms played here stays well inside the track.
        tracksOf(5000);
        open(Audio562872.class);
        tap(0);
        host.advance(1500);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        int pausedAt = service.getCurrentPosition();
        // At least the 1500 ms advanced before the pause.
        assertTrue(pausedAt >= 1500);

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertTrue(shown(R.id.pause));
        // Pauses again, sends the screen through a leave-and-return cycle, and checks that Play
        // still resumes.
        playGoesOnAfterLeavingWhilePaused();

        click(R.id.pause);
        tap(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Tapping the row restarts the track from near zero instead of resuming at the paused
        // position.
        assertTrue(service.getCurrentPosition() < 500);

        saveRadioPlaylist();
        open(Audio562881.class);
        tap(0);
        host.advance(1500);
        playGoesOnAfterLeavingWhilePaused();

        // the other screen's Play starts its own track, though both folders hold a song1.wav
        click(R.id.pause);
        open(Audio562872.class);
        click(R.id.play);
        assertEquals("First Silence", service.getCurrentItem().title);
    }

    /** Paused, left and come back to: Play still goes on where it was. */
    private void playGoesOnAfterLeavingWhilePaused() {
        click(R.id.pause);
        int pausedAt = service.getCurrentPosition();
        // Pause, stop, restart, start, resume is the order Android runs when an activity is left
        // and returned to.
        host.screen.pause().stop().restart().start().resume();
        host.settle();
        click(R.id.play);
        assertTrue(service.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void controlsActOnServiceOnlyWhileItPlaysThisScreensPlaylist() {
        open(Audio562872.class);
        // nothing played yet: Next moves the screen's selection and plays nothing
        click(R.id.next);
        // Nothing starts, and the service's playlist index and row 0's mark are unchanged.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(row(0).itemView.isActivated());

        tap(0);
        click(R.id.next);
        assertEquals(1, playingIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second Silence", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, playingIndex());
        // Stop comes from the options menu and resets the elapsed time to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        open(Audio562872.class);
        // OFF: the last track ends the playback
        tap(2);
        // 1200 ms carries the track, whose total reads 0:01, past its end.
        host.advance(1200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        // ONE_TRACK: the track plays again
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(2);
        host.advance(1200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, playingIndex());

        // ALL_TRACKS: after the last comes the first
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(2);
        host.advance(1200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, playingIndex());
        assertEquals("First Silence", text(R.id.track_title));

        // the mode is kept in the preferences
        reopen(Audio562872.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shuffledTracksFollowTheOrderShownOnTheScreen() throws Exception {
        open(Audio562872.class);
        // each switch to SHUFFLE draws an order from the first track on: switched until one is
        // not the list's own
        List<Integer> sequential = List.of(0, 1, 2);
        List<Integer> expected = sequential;
        // With three tracks a drawn order can still come out as 0, 1, 2, so the test redraws up to
        // 30 times until it differs.
        for (int tries = 0; tries < 30 && expected.equals(sequential); tries++) {
            Playlist playlist = service.getPlaylist();
            // Reading the order below moves the shared playlist's current index, so each try
            // starts again from track 0.
            playlist.setCurrentIndex(0);
            if (tries > 0) {
                // From the second try on, the first click switches shuffle off so the next click
                // draws a new order.
                click(R.id.indicator_shuffle);
            }
            click(R.id.indicator_shuffle);
            assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
            // the screen's order, read from the playlist the screen shares with the service
            expected = new ArrayList<>();
            // next returns -1 once the order has no more tracks, which ends the loop.
            for (int i = 0; i != -1; i = playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                expected.add(i);
            }
        }
        assertNotEquals(sequential, expected);
        tap(0);
        List<Integer> played = new ArrayList<>();
        // Each 1100 ms step passes one track end; the cap of 5 keeps the loop finite if playback
        // never stops.
        while (service.getState() == AudioService.PlaybackState.Playing && played.size() < 5) {
            played.add(playingIndex());
            host.advance(1100);
        }
        assertEquals(expected, played);

        reopen(Audio562872.class);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void notificationShowsTrackAndOpensItsScreen() {
        open(Audio562872.class);
        assertTrue(notifications().isEmpty());
        tap(1);
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Second Silence", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The shadow gives back the intent wrapped in the notification's PendingIntent, which
        // names the screen to open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio562872.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        click(R.id.pause);
        // Pausing keeps the notification; only Stop removes it.
        assertEquals(1, notifications().size());
        menu(R.id.stop);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow() throws Exception {
        open(Audio562872.class);
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Second Silence", sharedText());

        // The context menu shares the chosen row, not the one playing.
        assertEquals("Listening to Third Silence", shareRow(2));

        // a stream's text carries its address
        saveRadioPlaylist();
        open(Audio562881.class);
        // A stream's share text carries its address even before it plays.
        assertEquals("Listening to Local Radio " + Host.STREAM, shareRow(1));
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Local Radio " + Host.STREAM, sharedText());
    }

    @Test
    public void playNamingAnotherPlaylistPlaysTheLoadedOneOrLoadsItFirst() throws Exception {
        Playlist kept = radioPlaylist(host.app);
        // Registers this playlist instance with the service, so a PLAY naming its id plays that
        // same instance.
        AudioService.onPlaylistLoaded(kept);
        Intent play = new Intent(PLAY, null, host.app, AudioService.class);
        play.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX", 0);
        play.putExtra("com.renverix.nctdream.bom.extra.PLAYLIST_ID", kept.id);
        host.app.startService(play);
        host.settle();
        assertSame(kept, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Bundled Silence", service.getCurrentItem().title);

        // expanded anew: the kept copy is forgotten; while the service plays the other screen's
        // playlist, the manager loads the saved one first, then it plays
        AudioService.onPlaylistExpanded(kept);
        open(Audio562872.class);
        tap(0);
        saveRadioPlaylist();
        play.putExtra("com.renverix.nctdream.bom.extra.TRACK_INDEX", 1);
        // The service starts this wrapped manager load intent, which reads the saved file;
        // FLAG_IMMUTABLE is needed for a PendingIntent on newer Android versions.
        play.putExtra("com.renverix.nctdream.bom.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio562881_PlaylistManager.createLoadIntent(host.app, "Audio562881_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();
        // Loaded from the file: the same id in a new instance.
        assertNotSame(kept, service.getPlaylist());
        assertEquals(kept.id, service.getPlaylist().id);
        assertEquals("Local Radio", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tracksOf(5000);
        open(Audio562872.class);
        tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag would call it; 3000 ms reads as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void timeBlinksWhilePaused() {
        open(Audio562872.class);
        tap(0);
        click(R.id.pause);
        List<Integer> seen = new ArrayList<>();
        // Four readings 500 ms apart while paused must include both visible and invisible.
        for (int i = 0; i < 4; i++) {
            host.advance(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.contains(View.INVISIBLE));
        assertTrue(seen.contains(View.VISIBLE));

        click(R.id.play);
        // After Play the time stays visible at both 500 ms and 900 ms.
        host.advance(500);
        assertTrue(shown(R.id.time_current));
        host.advance(400);
        assertTrue(shown(R.id.time_current));
    }
}
