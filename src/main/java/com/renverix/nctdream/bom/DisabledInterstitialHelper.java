/*
 * Answers every InterstitialHelperBase query with a fixed negative value: no test mode, never
 * loaded, never showable, a show call that returns false, and the disabled priority.
 */
package com.renverix.nctdream.bom;

import android.app.Activity;

/**
 * Interstitial helper that never loads or shows an ad.
 */
public final class DisabledInterstitialHelper extends InterstitialHelperBase
{
    @Override
    protected final boolean isTestMode() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    /**
     * Left empty because this helper holds no loaded ad or other state to discard.
     */
    @Override
    protected final void reset() {

    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return InterstitialConstants.PRIORITY_DISABLED;
    }
}
