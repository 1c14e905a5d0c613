/*
 * Opens each screen in a fresh Host and checks what it shows at first and that its options menu
 * starts the other screen. The menu is built by calling onCreateOptionsMenu on a new MenuBuilder.
 * The selected item's target is read as the next started activity from the shadow's queue.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Both screens open, and each one's options menu opens the other. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Opened in the host, which runs the services the screen binds and starts. */
    private static <T extends Activity> T open(Class<T> screen) throws Exception {
        // A new Host for each call, so every screen opened here gets its own.
        Host host = new Host();
        return host.open(screen, new Intent(host.app, screen));
    }

    @Test
    public void audio562872ListsItsBundledTracks() throws Exception {
        Audio562872 screen = open(Audio562872.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio562872_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (String title : titles) {
            ArrayList<View> found = new ArrayList<>();
            // Matching ignores case and also accepts the title inside a longer text, so each title
            // must appear in exactly one view.
            list.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(title, 1, found.size());
        }
        // Nothing plays yet, so the player's title view reads no_track.
        assertEquals(screen.getString(R.string.no_track),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(screen.getString(R.string.Audio562872_activity_title), screen.getTitle().toString());
    }

    @Test
    public void audio562881Opens() throws Exception {
        Audio562881 screen = open(Audio562881.class);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.Audio562881_activity_title), screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.track_title));
    }

    @Test
    public void eachScreenMenuOpensTheOther() throws Exception {
        moveBetween(Audio562872.class, Audio562881.class, R.string.Audio562881_activity_title);
        moveBetween(Audio562881.class, Audio562872.class, R.string.Audio562872_activity_title);
    }

    private static void moveBetween(Class<? extends Activity> from, Class<? extends Activity> to, int label)
            throws Exception {
        Activity screen = open(from);
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem other = null;
        for (int i = 0; i < menu.size(); i++) {
            String title = String.valueOf(menu.getItem(i).getTitle());
            // No item may carry the open screen's own title, so a menu never offers the screen it
            // is on.
            assertFalse(title, title.equals(screen.getTitle().toString()));
            if (title.equals(screen.getString(label))) {
                other = menu.getItem(i);
            }
        }
        assertNotNull(other);
        // Selecting the item is expected to start the other screen, which the next line reads
        // back.
        screen.onOptionsItemSelected(other);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(to.getName(), started.getComponent().getClassName());
    }
}
