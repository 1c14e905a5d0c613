package com.renverix.nctdream.bom;

import android.app.Activity;

/**
 * Base of the interstitial helpers: one per provider, named by the screen's interstitial type.
 */
public abstract class InterstitialHelperBase {
    protected abstract int getPriority();

    /**
     * Subclasses return their own provider name; the base answers PROVIDER_NONE.
     */
    public String getProviderName() {
        return InterstitialConstants.PROVIDER_NONE;
    }

    protected abstract boolean isTestMode();

    protected abstract void reset();

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean show(Activity activity);

    /**
     * Shows the interstitial when the provider is enabled, has one loaded and may show it on this
     * activity; returns whether one was shown.
     */
    public final boolean showIfReady(Activity activity) {
        // The checks stop at the first false, so show is only called once the provider is enabled,
        // loaded and allowed here.
        return getPriority() != InterstitialConstants.PRIORITY_DISABLED
                && isLoaded() && canShow(activity) && show(activity);
    }
}
