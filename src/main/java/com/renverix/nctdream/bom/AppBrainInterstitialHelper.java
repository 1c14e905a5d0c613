/*
 * Answers every InterstitialHelperBase query for the AppBrain provider with a fixed value: the
 * disabled priority, no test mode, never loaded and never showable. Its show call returns false
 * without using the activity.
 */
package com.renverix.nctdream.bom;

import android.app.Activity;

/**
 * AppBrain interstitial helper that never shows an ad.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase
{

    @Override
    protected final int getPriority() {
        return InterstitialConstants.PRIORITY_DISABLED;
    }

    @Override
    public final String getProviderName() {
        return InterstitialConstants.PROVIDER_APPBRAIN;
    }

    @Override
    protected final boolean isTestMode() {
        return false;
    }

    /**
     * Left empty because this helper keeps no fields, so there is nothing to clear.
     */
    @Override
    protected final void reset() {

    }
    @Override
    protected final boolean isLoaded() {
        return false;
    }
    @Override
    protected final boolean canShow(Activity activity)
    {
        return false;
    }

    @Override
    protected final boolean show(Activity activity)
    {
        return false;
    }
}
