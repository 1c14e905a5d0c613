package com.renverix.nctdream.bom;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * registered cache if there is one) and writes that file; reports SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renverix.nctdream.bom.extra.KEY");
        String result = "SAVED";
        try {
            // The registered cache comes first, so the change reaches the one in use; then the
            // file, then a new empty map.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = AudioCacheLoader.read(this, fileName);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Path, downloaded flag and state are all set before the single write, so the file
            // gets all three together.
            map.setPath(key, intent.getStringExtra("com.renverix.nctdream.bom.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A map read from the file or made new is not registered, so then only the file holds
            // the change.
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            // A failed read or write reports ERROR.
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, intent, "com.renverix.nctdream.bom.AudioCacheUpdater.broadcast." + result);
    }
}
