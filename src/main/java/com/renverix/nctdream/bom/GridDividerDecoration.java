/*
 * Reserves a strip right of and below each item as thick as the divider's intrinsic height, then
 * paints the divider into those strips before the items draw.
 */
package com.renverix.nctdream.bom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider along the right and bottom edges of each grid item.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public GridDividerDecoration(Context context) {
        // A theme without listDivider leaves divider null, which both callbacks treat as no
        // divider at all.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else {
            // The height is the thickness on both axes, so a 2px divider adds 2px on the right and
            // 2px below.
            outRect.set(0, 0, divider.getIntrinsicHeight(), divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int size = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - lp.leftMargin;
            int right = child.getRight() + lp.rightMargin;
            int top = child.getTop() - lp.topMargin;
            int bottom = child.getBottom() + lp.bottomMargin;
            // The bottom strip runs size past the right edge, which fills the corner where it
            // meets the right strip.
            divider.setBounds(left, bottom, right + size, bottom + size);
            divider.draw(c);
            divider.setBounds(right, top, right + size, bottom);
            divider.draw(c);
        }
    }
}
