/*
 * Sets up the list screen for subclasses, which supply the layout kind, grid sizing, decoration
 * and adapter through abstract getters. In onCreate it finds the list view, installs a linear,
 * fixed grid or adaptive grid layout manager plus a matching decoration, then attaches the
 * adapter. Shared transition state from the parent activity (transitionsSupported,
 * enterTransitionDone, hasPendingTransition) decides when showContent runs. It also postpones the
 * re-enter transition until the list draws again.
 */
package com.renverix.nctdream.bom;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity {
    protected RecyclerView recyclerView;

    private RecyclerView.Adapter<?> adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Type 1 adds spacing of the given size, type 2 adds grid dividers, and any other value adds
     * no decoration.
     */
    private static void applyItemDecoration(RecyclerView recyclerView, int type, float spacing) {
        if (type == 1) {
            recyclerView.addItemDecoration(new SpacingItemDecoration(recyclerView.getContext(), spacing));
        } else if (type == 2) {
            recyclerView.addItemDecoration(new GridDividerDecoration(recyclerView.getContext()));
        }
    }

    protected abstract int getLayoutType();

    protected abstract int getColumnCount();

    protected abstract int getMinColumnWidth();

    protected abstract int getMaxColumnCount();

    protected abstract int getMaxRowCount();

    protected abstract float getMinItemSpacing();

    protected abstract float getMaxItemSpacing();

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        // Postponing here and resuming in onPreDraw keeps the transition from running before the
        // list has re-laid out its items.
        if (transitionsSupported) {
            supportPostponeEnterTransition();

            // Resume the postponed transition once the list is laid out again
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself first so it fires only once; returning
                            // true lets this frame draw.
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            supportStartPostponedEnterTransition();
                            return true;
                        }
                    }
            );
        }
    }

    @Override
    public void onBackPressed() {
        // The null check covers the case where recyclerView was never assigned, and stopScroll
        // halts any running fling before the activity finishes.
        if (recyclerView != null) {
            recyclerView.stopScroll();
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout must contain a view with id recycler; otherwise findViewById returns
        // null and setHasFixedSize throws.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Layout type 1 is a fixed-column grid, 2 an adaptive grid and 0 a vertical list; any
        // other value leaves no layout manager set. getLayoutType is called up to three times, so
        // it must return the same value each time.
        if (getLayoutType() == 1) {
            layoutManager = new GridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 2) {
            layoutManager = new AdaptiveGridLayoutManager(this,
                    getMinColumnWidth(), getMaxColumnCount(), getMaxRowCount(),
                    getMinItemSpacing(), getMaxItemSpacing(), isAdaptive());
            recyclerView.setLayoutManager(layoutManager);
            applyItemDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutType() == 0) {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            // A linear list only takes a divider, when decoration type is 2; spacing type 1 is
            // ignored here.
            if (getDecorationType() == 2) {
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                        linearLayoutManager.getOrientation()));
            }
        }

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        // Content is shown now unless an enter transition is still pending and not yet done.
        if (!hasPendingTransition(this) || enterTransitionDone) {
            showContent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract boolean isAdaptive();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSpacing();

    protected abstract RecyclerView.Adapter<?> createAdapter();
}
