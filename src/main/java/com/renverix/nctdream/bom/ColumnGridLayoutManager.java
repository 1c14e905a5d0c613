package com.renverix.nctdream.bom;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid of a fixed number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }
}
