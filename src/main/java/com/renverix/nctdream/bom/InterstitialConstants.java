package com.renverix.nctdream.bom;

/**
 * Interstitial provider names (a screen's interstitial type) and priorities.
 */
final class InterstitialConstants {
    /**
     * The base helper reports this when a subclass names no provider.
     */
    static final String PROVIDER_NONE = "none";
    static final String PROVIDER_APPBRAIN = "appbrain";

    /** A provider at this priority never shows an interstitial. */
    static final int PRIORITY_DISABLED = 0;

    private InterstitialConstants() {
    }
}
