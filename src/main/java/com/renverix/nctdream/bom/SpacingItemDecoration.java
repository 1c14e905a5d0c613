package com.renverix.nctdream.bom;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces a list's items: half the spacing (given in dp) on each side of an item, so neighbours
 * are the whole spacing apart.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public SpacingItemDecoration(Context context, float spacing) {
        // Converts dp to pixels and halves it, rounding to whole pixels. For example, 8 dp at
        // density 2 gives 8 px per side, so neighbours are 16 px apart.
        halfSpacing = Math.round(spacing * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
