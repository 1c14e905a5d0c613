package com.renverix.nctdream.bom;

import android.content.Context;

/**
 * The app's name and theme.
 */
final class Branding {
    private Branding() {
    }

    /** The app's label; every theme of the app carries the same name. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The app's theme resource id. */
    static int getThemeId(Context context) {
        // 0 when the application declares no theme.
        return context.getApplicationInfo().theme;
    }
}
