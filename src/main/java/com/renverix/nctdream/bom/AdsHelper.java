package com.renverix.nctdream.bom;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no banner, so the banner
 * container is hidden and takes no room.
 */
final class AdsHelper {
    private AdsHelper() {
    }

    /**
     * A null container is ignored. Removing its views and setting GONE leaves it no height in the
     * layout.
     */
    static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** No banner is loaded, so there is nothing to reload. */
    static void reset() {
    }
}
