package com.renverix.nctdream.bom;

/** What the audio cache offers its clients. */
public interface AudioCacheApi {

    /** Receives the state changes of cache items. Methods may run on a background thread. */
    interface StatusListener {
        /**
         * Called only on a real change; setting the same state again does not call it.
         */
        void onStatusChanged(String key, CacheItem.CacheState cacheState);
    }
}
