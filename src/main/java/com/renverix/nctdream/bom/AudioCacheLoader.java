package com.renverix.nctdream.bom;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the cache under its name and reports LOADED,
 * FILE_NOT_FOUND or ERROR; the request's extras (MERGE_AND_DELETE) go along.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
        String result;
        try {
            // A missing file is no error: FILE_NOT_FOUND is reported and nothing is registered.
            AudioCacheMap map = read(this, fileName);
            if (map != null) {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException | JSONException e) {
            // An unreadable file or malformed JSON reports ERROR; any cache already registered
            // stays as it was.
            result = "ERROR";
        }
        // Every path ends in a broadcast, so the caller always hears back, with its own extras.
        AudioCacheSaver.broadcast(this, intent, "com.renverix.nctdream.bom.AudioCacheLoader.broadcast." + result);
    }

    /** Returns the cache kept in the file, or null if there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        // The whole file is read at once; readFully throws EOFException if the file turns shorter
        // meanwhile, which reports ERROR.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // The map gets the default size; if the file holds more items, the least used fall out as
        // they are put, and their files are deleted.
        return AudioCacheMap.fromJson(new JSONArray(new String(data, "UTF-8")),
                AudioCacheService.defaultCacheSize());
    }
}
