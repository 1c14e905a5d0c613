package com.renverix.nctdream.bom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 if the theme has none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // The TypedArray must be recycled on every path, so the read sits in try and the recycle
        // in finally.
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The color of a theme attribute, or 0 (transparent) if the theme has none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The theme's primary text color. */
    static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The context styled with the given theme, such as the toolbar's. */
    static Context getStyledContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The color at the theme's disabled alpha, for controls that are off. */
    static int getDimmedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 is used when the theme sets no disabled alpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the alpha byte is scaled; red, green and blue are kept. For example, opaque 0xFF at
        // alpha 0.5 rounds to 128 (0x80).
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00ffffff);
    }
}
