package com.renverix.nctdream.bom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the device's connectivity; the application hands over its context at start. */
public class NetworkChecker {

    private static Context appContext;

    /**
     * Must run before any check: until then appContext is null and the checks throw. Keeping the
     * application context means the static field holds no activity.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /** Returns TRUE if a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // With no active network the answer is null, which counts as unavailable.
        return (info != null) && info.isConnected();
    }

    /** Returns TRUE if the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
