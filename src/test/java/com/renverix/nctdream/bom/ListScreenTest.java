/*
 * Opens ExampleListActivity through Robolectric with chosen layout and decoration extras and
 * checks the laid-out rows: column and row counts, gaps between neighbours, back handling,
 * transition timing and the ad gate. Each test calls open, which builds a set-up activity, idles
 * the main looper and stores the screen and its recycler view for grid and the assertions. The
 * adaptive checks rely on the default display being 320 px wide at mdpi.
 */
package com.renverix.nctdream.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.transition.Transition;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeSet;

/** The example list screen in each layout type, rows and columns read back. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private ExampleListActivity screen;
    private RecyclerView list;

    /**
     * Reassigns both fields on each call, so a test may open several screens in turn and the
     * assertions read only the latest.
     */
    private void open(int layout, int decoration, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ExampleListActivity.class)
                .putExtra(ExampleListActivity.EXTRA_LAYOUT, layout)
                .putExtra(ExampleListActivity.EXTRA_DECORATION, decoration);
        screen = Robolectric.buildActivity(ExampleListActivity.class, intent).setup().get();
        // Runs what is posted on the main looper, so the list is laid out before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        list = screen.recyclerView;
    }

    /** Columns: distinct lefts of the laid-out rows; rows: distinct tops of those wholly shown. */
    private int[] grid() {
        TreeSet<Integer> lefts = new TreeSet<>();
        TreeSet<Integer> tops = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            lefts.add(item.getLeft());
            // Rows cut off at the bottom still count toward columns but not rows, so a partly
            // shown last row does not raise the row count.
            if (item.getBottom() <= list.getHeight()) {
                tops.add(item.getTop());
            }
        }
        return new int[]{lefts.size(), tops.size()};
    }

    @Test
    public void linearListWithDividersShowsContentAndBackStopsFling() {
        open(0, 2, new Intent());
        assertEquals(1, grid()[0]);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals(list.getWidth(), first.getWidth());
        // Dividers put space between consecutive rows, so the second row starts below where the
        // first ends.
        assertTrue(second.getTop() > first.getBottom());
        assertTrue(screen.contentShown);

        // fling returns true when it starts, leaving the list settling until back is pressed.
        assertTrue(list.fling(0, 8000));
        assertEquals(RecyclerView.SCROLL_STATE_SETTLING, list.getScrollState());
        // Back both stops the fling and finishes the screen.
        screen.onBackPressed();
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contentWaitsForAPendingSharedElementTransition() {
        open(0, 0, new Intent().putExtra(AndromoActivity.EXTRA_SHARED_ELEMENT_TRANSITION, true));
        assertFalse(screen.contentShown);
        Transition enter = screen.getWindow().getSharedElementEnterTransition();
        // Starting and then ending the transition by reflection runs its listeners without
        // animating; the content shows only after the end.
        ReflectionHelpers.callInstanceMethod(enter, "start");
        ReflectionHelpers.callInstanceMethod(enter, "end");
        assertTrue(screen.contentShown);
    }

    @Test
    public void aSharedElementReturnWaitsForTheListToDraw() {
        open(0, 0, new Intent());
        // Reentering postpones the enter transition once; two pre-draw passes later it has started
        // exactly once.
        screen.onActivityReenter(Activity.RESULT_OK, null);
        assertEquals(1, screen.postponed);
        assertEquals(0, screen.started);
        list.getViewTreeObserver().dispatchOnPreDraw();
        list.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1, screen.started);
    }

    @Test
    public void fixedGridWithSpacingOrDividers() {
        open(1, 1, new Intent());
        // The fixed grid takes getColumnCount, 3.
        assertEquals(3, grid()[0]);
        View first = list.getChildAt(0);
        // Spacing leaves getDecorationSpacing, 8 px, between columns and between rows; child 3
        // opens the second row under child 0.
        assertEquals(8, list.getChildAt(1).getLeft() - first.getRight());
        assertEquals(first.getLeft(), list.getChildAt(3).getLeft());
        assertEquals(8, list.getChildAt(3).getTop() - first.getBottom());

        open(1, 2, new Intent());
        first = list.getChildAt(0);
        // Dividers give a positive gap, the same between rows as between columns.
        int gap = list.getChildAt(3).getTop() - first.getBottom();
        assertTrue(gap > 0);
        assertEquals(gap, list.getChildAt(1).getLeft() - first.getRight());
    }

    @Test
    public void adaptiveGridFitsColumnsToWidthAndRowsToHeight() {
        // 320 px wide at mdpi: three columns of at least 90 fit with 4 between them; the rest goes
        // to the spacing up to its most, 16; the height is shared by the most rows, 4.
        open(2, 0, new Intent());
        assertEquals(320, list.getWidth());
        int[] grid = grid();
        assertEquals(3, grid[0]);
        assertEquals(4, grid[1]);
        View first = list.getChildAt(0);
        // Spare width has pushed the gap between columns up to the maximum spacing, 16, while each
        // column stays at least 90 wide.
        assertEquals(16, list.getChildAt(1).getLeft() - first.getRight());
        assertTrue(first.getWidth() >= 90);
        // Each of the 4 rows takes a quarter of the height less the 16 spacing; a 480 high list,
        // for example, gives 480 / 4 - 16 = 104.
        assertEquals(list.getHeight() / 4 - 16, first.getHeight());
    }

    @Test
    public void adGateHandsTheTypeToItsHelperAndTheScreenGoesOn() {
        // an interstitial would show as a started screen or a dialog
        open(0, 0, new Intent().putExtra(ExampleListActivity.EXTRA_INTERSTITIAL, "appbrain"));
        // adGate is static, so after setup it still holds the helper this screen's access check
        // chose for "appbrain".
        assertTrue(ExampleListActivity.adGate.interstitial instanceof AppBrainInterstitialHelper);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());

        // Opening again replaces screen and list; the same static gate now takes the none
        // provider.
        open(0, 0, new Intent().putExtra(ExampleListActivity.EXTRA_INTERSTITIAL, InterstitialConstants.PROVIDER_NONE));
        assertTrue(ExampleListActivity.adGate.interstitial instanceof DisabledInterstitialHelper);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
        // The gated screen still carries the adapter's 20 rows.
        assertEquals(20, list.getAdapter().getItemCount());
    }
}
