package com.renverix.nctdream.bom;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by address, at most maxSize of them: the item used longest ago falls out first
 * and its file is deleted. Methods are synchronized, since savers and loaders use the map on their
 * own threads.
 */
public class AudioCacheMap {

    /** Reports the deletion of a cached file. Methods may run on the background thread. */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With maxSize 0 every item put falls out at once, its file deleted, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static Context appContext;

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // access order: the first entry is the one used longest ago
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; only once the map is past maxSize does the eldest go.
                // Example: maxSize 2, put a, b, get a, put c: b falls out.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().filename);
                return true;
            }
        };
    }

    /** The application hands over its context at start; the cache directory lies in it. */
    static void init(Context context) {
        // The application context, so no screen's context is held.
        appContext = context.getApplicationContext();
    }

    /** Path of the temporary file a download is written to before it is complete. */
    static String tempPath(String path) {
        return path + ".part";
    }

    private void deleteFile(final String key, final String path) {
        // For an empty path or a file that no longer exists nothing is deleted and the listener is
        // not told.
        if ((path != null) && (path.length() > 0) && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** Returns the item of the key, adding a new one if there is none. */
    private CacheItem obtain(String key) {
        // The get counts as a use and moves the item to the newest end; a new item may push the
        // eldest out.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as a use; the order is unchanged.
        return items.containsKey(key);
    }

    /** Returns TRUE if the item's file has been downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A file counts only when marked downloaded and with a non-empty path.
        return (item != null) && item.hasFile && (item.filename.length() > 0);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null, and are not added.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Returns the file path of the item with the key; an item's file path is returned as it is. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filename;
        }
        // A key not in the map that is itself an absolute path is its own path, e.g. "/x/a.mp3";
        // anything else, null included, gives "".
        return ((key != null) && new File(key).isAbsolute()) ? key : "";
    }

    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        // An empty path stays empty; "/x/a.mp3" gives "/x/a.mp3.part".
        return (path.length() > 0) ? tempPath(path) : "";
    }

    public synchronized void setPath(String key, String path) {
        // Null is stored as "", so paths set here are never null.
        obtain(key).filename = (path != null) ? path : "";
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // The listener hears only real changes, on the caller's thread while the lock is held.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).hasFile = downloaded;
    }

    public synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    public synchronized void setPriorityAndState(String key, int priority, CacheItem.CacheState state) {
        // Both under one lock (synchronized is reentrant), so no other thread sees the new
        // priority with the old state.
        setPriority(key, priority);
        setState(key, state);
    }

    public String getDirectory() {
        // Needs init to have run first.
        return new File(appContext.getCacheDir(), "audio").getAbsolutePath();
    }

    /** Returns a path in the cache directory, named after the address, that no file or other item uses. */
    public synchronized String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = ((name == null) || name.isEmpty()) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        File file = new File(getDirectory(), name);
        // Taken names get a counter prefix: "a.mp3", then "1_a.mp3", "2_a.mp3". The key's own item
        // does not block a name, but an existing file does.
        for (int i = 1; file.exists() || usesPath(key, file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean usesPath(String key, String path) {
        // Linear in the number of items; iterating does not count as a use.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().filename) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the other map's items into this one; an item in both takes the other's values. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then put under this one, so the two locks
        // are never held together.
        JSONArray copy = other.toJson();
        synchronized (this) {
            for (int i = 0; i < copy.length(); i++) {
                // Items come in the other's order of use; the merge may push this map past
                // maxSize, and its least used items fall out.
                put(copy.optJSONArray(i));
            }
        }
    }

    /** Returns the items in order of use, the one used longest ago first. */
    public synchronized JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Entry layout: [key, state name, hasFile, filename, priority]; put reads the same
            // indices.
            array.put(new JSONArray().put(entry.getKey()).put(item.state.name())
                    .put(item.hasFile).put(item.filename).put(item.priority));
        }
        return array;
    }

    public static AudioCacheMap fromJson(JSONArray array, int maxSize) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            // Items are put in saved order, which rebuilds the order of use toJson wrote.
            map.put(array.getJSONArray(i));
        }
        return map;
    }

    private void put(JSONArray a) {
        CacheItem item = new CacheItem();
        // The state must name a CacheState constant, or valueOf throws IllegalArgumentException.
        item.state = CacheItem.CacheState.valueOf(a.optString(1));
        item.hasFile = a.optBoolean(2);
        item.filename = a.optString(3);
        item.priority = a.optInt(4);
        // A key already present is replaced whole and moves to the newest end.
        items.put(a.optString(0), item);
    }
}
