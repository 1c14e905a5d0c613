/*
 * Runs as a foreground IntentService: each start puts up the cache notification, then queues the
 * request for the worker thread, which takes the map AudioCacheService holds under the file name,
 * writes it as JSON to the app's private file of that name, and answers with a local broadcast.
 */
package com.renverix.nctdream.bom;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache registered under FILENAME to that file, and reports SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service
        startForeground(this);
        // The notification is up before the request is queued for work.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Shows the cache notification while the service works. */
    static void startForeground(Service service) {
        // AudioCacheUpdater uses the same notification id and channel through this method.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        boolean saved = false;
        // With nothing registered under the name, the file is not touched and ERROR is reported.
        if (map != null) {
            try {
                write(this, fileName, map);
                saved = true;
            } catch (IOException e) {
            }
        }
        broadcast(this, intent, "com.renverix.nctdream.bom.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            // The map is written as one UTF-8 JSON array, the form AudioCacheLoader.read parses
            // back.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Sends the action with the request's extras. */
    static void broadcast(Context context, Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell which file and request the result is
        // for.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }
}
