package com.renverix.nctdream.bom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose columns follow its width: as many columns as fit at the least column width and the
 * least spacing, at most maxColumnCount. Width left over goes to the spacing, up to its most, then
 * to the columns. An adaptive grid also shares its height among maxRowCount rows, so that many
 * rows fill the view. Widths and spacings are in dp.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final float minColumnWidth;
    private final int maxColumnCount;
    private final int maxRowCount;
    private final float minItemSpacing;
    private final float maxItemSpacing;
    private final boolean adaptive;

    private int spacing;
    private int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public AdaptiveGridLayoutManager(Context context, int minColumnWidth, int maxColumnCount,
                                     int maxRowCount, float minItemSpacing, float maxItemSpacing,
                                     boolean adaptive) {
        // Span count 1 is only a start; onLayoutChildren sets the real count once the width is
        // known.
        super(context, 1);
        float density = context.getResources().getDisplayMetrics().density;
        // Kept in pixels (dp times density), so the layout math in onLayoutChildren works in
        // pixels.
        this.minColumnWidth = minColumnWidth * density;
        this.maxColumnCount = maxColumnCount;
        this.maxRowCount = maxRowCount;
        this.minItemSpacing = minItemSpacing * density;
        this.maxItemSpacing = maxItemSpacing * density;
        this.adaptive = adaptive;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before the first measure the width is 0, and the previous span count, spacing and height
        // stay.
        if (width > 0) {
            // Example: width 1000 px, least column 300 px, least spacing 20 px: 1000 / 320 = 3.1,
            // so 3 columns, never fewer than 1.
            int columns = Math.max(1, Math.min(maxColumnCount,
                    (int) (width / (minColumnWidth + minItemSpacing))));
            // Each column then has 1000 / 3 - 300 = 33.3 px to spare; that becomes the spacing,
            // clamped to the least and most spacing and rounded, here 33.
            spacing = Math.round(Math.max(minItemSpacing,
                    Math.min(maxItemSpacing, (float) width / columns - minColumnWidth)));
            setSpanCount(columns);
            if (adaptive) {
                // Each row gets its share of the height less one spacing, e.g. 1200 / 4 - 33 = 267
                // px.
                itemHeight = height / maxRowCount - spacing;
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    /** Every item is laid out through here: it takes the spacing as margins, and its cell height. */
    @Override
    public void addView(View child, int index) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        int half = spacing / 2;
        // An odd spacing puts the extra pixel on the right and bottom, e.g. 33 gives 16 and 17.
        lp.setMargins(half, half, spacing - half, spacing - half);
        if (adaptive) {
            lp.height = itemHeight;
        }
        super.addView(child, index);
    }
}
