package com.renverix.nctdream.bom;

import android.app.Application;

/** The application: hands its context to the parts that need one outside any screen or service. */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service is created, so both are ready when those start.
        NetworkChecker.init(this);
        AudioCacheMap.init(this);
    }
}
