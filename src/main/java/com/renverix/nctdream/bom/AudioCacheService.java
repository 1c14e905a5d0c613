/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI, runs their downloads through
 * FileDownloader, and persists the map through separate AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Those workers answer with local broadcasts, which four inner
 * receivers registered in onCreate turn into state changes on the current map and into this
 * service's own AudioCache.broadcast.* broadcasts. The fields currentCache and currentFileName are
 * shared by every path. The names in loadingFileName and savingFileName stop a second load or save
 * of the same file while one is running. Comparing lastChangeTime with lastSaveTime decides
 * whether a save is needed, and pendingUrls with activeDownloads keep the service in the
 * foreground until its downloads end.
 */
package com.renverix.nctdream.bom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the AudioCacheApi methods below either by binding or by start intents handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi{

    /**
     * Static, so it outlives any one service instance; it is created on the first registerCache
     * call, and until then getCache returns null for every tag.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    /**
     * URIs whose downloads this service started and which have not yet reported an end; it is
     * reset to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingUrls = null;

    /** Reports deletion results as local broadcasts. Methods may run on the background thread. */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            // report back
            if (success) {
                // The listener field holds no cache reference, so it only reports; the map that
                // deleted the file handles its own item state.
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field statusListener is declared further down and is still null when this initializer
     * runs, so onCreate attaches it afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Empty means the current map has no file name yet; setCacheFile then adopts the map under the
     * first name it is given instead of saving it.
     */
    private String currentFileName = "";
    /**
     * Volatile because statusListener may run on a background thread and write lastChangeTime
     * there, while the main thread reads it in hasUnsavedChanges.
     */
    private volatile long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Each holds the name of a file whose load or save is in flight, or "" when idle; the
     * receivers reset them when a matching result arrives, which lets the next request for that
     * name go ahead.
     */
    private String loadingFileName, savingFileName, queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets every status change that statusListener forwards; null means nothing is forwarded.
     */
    private AudioCacheApi.StatusListener externalListener = null;

    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on it, so nothing
     * may use it before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Counts calls to showForegroundNotification that have not yet been matched by finishDownload;
     * the service leaves the foreground when it drops to zero.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // The returned binder holds this instance, so bound clients call the public methods of
        // this object directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before the receivers below are registered with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // create or re-create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id given to the download notification
            // builder; low importance with lights, vibration and badge off keeps progress updates
            // quiet.
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // create empty cache earlier than start command
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here rather than in the field initializer, because statusListener is still null
        // at the time currentCache is first created.
        currentCache.statusListener = statusListener;

        // FileDownloader
        if (downloaderReceiver == null) {
            // intent filter for incoming broadcasts from FileDownloader
            IntentFilter fltDownloader = new IntentFilter("com.renverix.nctdream.bom.FileDownloader.broadcast.DOWNLOADED");
            fltDownloader.addAction("com.renverix.nctdream.bom.FileDownloader.broadcast.DOWNLOADING");
            fltDownloader.addAction("com.renverix.nctdream.bom.FileDownloader.broadcast.PROGRESS");
            fltDownloader.addAction("com.renverix.nctdream.bom.FileDownloader.broadcast.CANCELLED");
            fltDownloader.addAction("com.renverix.nctdream.bom.FileDownloader.broadcast.ERROR");
            fltDownloader.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created and registered only while its field is null, so one
            // instance never registers the same receiver twice.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fltDownloader);
            }
        }

        // Saver
        if (saverReceiver == null) {
            // intent filter for incoming broadcasts from Saver
            IntentFilter fltSaver = new IntentFilter("com.renverix.nctdream.bom.AudioCacheSaver.broadcast.SAVED");
            fltSaver.addAction("com.renverix.nctdream.bom.AudioCacheSaver.broadcast.CANCELLED");
            fltSaver.addAction("com.renverix.nctdream.bom.AudioCacheSaver.broadcast.ERROR");
            fltSaver.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, fltSaver);
                // Starting from "" means the first startSaver call never matches and always
                // proceeds.
                savingFileName = "";
            }
        }

        // Loader
        if (loaderReceiver == null) {
            // intent filter for incoming broadcasts from Loader
            IntentFilter fltLoader = new IntentFilter("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.LOADED");
            fltLoader.addAction("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fltLoader.addAction("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.CANCELLED");
            fltLoader.addAction("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.ERROR");
            fltLoader.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, fltLoader);
                // Same reset for loads, so the first startLoader call is not taken for a
                // duplicate.
                loadingFileName = "";
            }
        }

        // Updater
        if (updaterReceiver == null) {
            // intent filter for incoming broadcasts from Updater
            IntentFilter fltUpdater = new IntentFilter("com.renverix.nctdream.bom.AudioCacheUpdater.broadcast.SAVED");
            fltUpdater.addAction("com.renverix.nctdream.bom.AudioCacheUpdater.broadcast.CANCELLED");
            fltUpdater.addAction("com.renverix.nctdream.bom.AudioCacheUpdater.broadcast.ERROR");
            fltUpdater.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, fltUpdater);
            }
        }
    }

    @Override
    public void onDestroy() {

        // FileDownloader
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no late worker broadcast can act on the map that is
            // detached below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Saver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Loader
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Updater
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentCache and currentFileName are still set; it starts a save only if
        // a change is newer than the last recorded save.
        saveIfChanged();

        // detach listeners from the current cache
        if (currentCache != null) {
            // The map may still be held in the static registry, so its listeners are cleared to
            // stop it calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** default service cache size, items */
    static int defaultCacheSize() {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /** Registers an AudioCacheMap object by its tag, typically a filename.
     * Null values are allowed and mean the key must be removed.
     * The map is thread safe but the objects are not. */
    public static void registerCache(String tag, AudioCacheMap map) {
        // A null or empty tag is ignored, so such a name can never be stored or looked up.
        if ((tag != null) && (tag.length() > 0)) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
                if (map != null)
                    cacheRegistry.put(tag, map);
                else
                    cacheRegistry.remove(tag);
        }
    }

    /** Returns registered AudioCacheMap object by its tag. */
    public static AudioCacheMap getCache(String tag) {
        AudioCacheMap map = null;
        // Returns null for a null or empty tag, before any registration, or for a tag never
        // registered.
        if ((tag != null) && (tag.length() > 0) && (cacheRegistry != null))
            map = cacheRegistry.get(tag);
        return map;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action matching none of the branches does nothing,
        // and the service still returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.renverix.nctdream.bom.AudioCache.action.START")) {
            // nothing to do, the service is already created
        } else if (action.equals("com.renverix.nctdream.bom.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the current file name is used; if both are empty, startSaver
            // ignores the call.
            String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
            // try current file name
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;
            // save if changed
            if (!intent.getBooleanExtra("com.renverix.nctdream.bom.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                // For example ONLY_IF_CHANGED false saves unconditionally, while true saves only
                // when lastChangeTime is greater than lastSaveTime.
                saveCache(fileName);
            }
        } else if (action.equals("com.renverix.nctdream.bom.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
            // try current file name
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0))
                fileName = currentFileName;
            // startLoader ignores an empty name and a name whose load is already running.
            startLoader(fileName);
        } else if (action.equals("com.renverix.nctdream.bom.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.renverix.nctdream.bom.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renverix.nctdream.bom.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renverix.nctdream.bom.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to FileDownloader and read back from its DOWNLOADED
            // broadcast when autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renverix.nctdream.bom.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.renverix.nctdream.bom.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
            // Only a cached item is deleted; the boolean result is dropped on this path.
            deleteItem(url);
        }

        // The system does not recreate the service by itself after killing it in this mode.
        return START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification) {
        // Incremented on every call, and finishDownload decrements, so each call must be matched
        // by exactly one finishDownload.
        ++activeDownloads;
        // All downloads share one notification id, so repeated calls replace a single foreground
        // notification instead of adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startUpdater(String fileName, String fromUri, String toPath, Intent from) {
        // All three values are required; with any of them missing or empty no updater is started.
        if ((fileName != null) && !fileName.isEmpty() &&
                (fromUri != null) && !fromUri.isEmpty() &&
                (toPath != null) && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.renverix.nctdream.bom.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (from != null) {
                // All extras of the FileDownloader broadcast, such as AUTOPLAY and
                // AUTOPLAY_INTENT, are copied first, and the three specific extras written next
                // override any copies with the same keys.
                updaterIntent.putExtras(from.getExtras());
            }
            updaterIntent.putExtra("com.renverix.nctdream.bom.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.renverix.nctdream.bom.extra.KEY", fromUri);
            updaterIntent.putExtra("com.renverix.nctdream.bom.extra.PATH", toPath);

            // On Android O and later the started service is expected to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /** Marks the file as not found. */
    private static void markNotFound(Context context, String tag) {
        // The flag is stored in the private preferences file "AudioCacheService" under "notfound_"
        // plus the tag; apply writes it to disk asynchronously.
        if ((tag != null) && (tag.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + tag, true);
                    ed.apply();
                }
            }
        }
    }

    /** Returns TRUE if the file was marked as not found. */
    private static boolean isNotFound(Context context, String tag) {
        boolean result = false;
        if ((tag != null) && (tag.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                // A tag never marked reads as false.
                result = sp.getBoolean("notfound_" + tag, false);
            }
        }
        return result;
    }

    /** Starts AudioCacheSaver for the file unless the same file is already being saved. */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null)) {

            // exit if already saving
            if (!fileName.equals(savingFileName)) {

                // Only the file name travels in the intent, so the map must be in the registry
                // under that name before the saver looks it up.
                Intent service = new Intent(this, AudioCacheSaver.class);

                // store a link to this cache map
                registerCache(fileName, cache);

                service.putExtra("com.renverix.nctdream.bom.extra.FILENAME", fileName);

                // start save service
                savingFileName = fileName;
                // The start time, not the finish time, is later copied into lastSaveTime by
                // recordSaveTime; for example a change at 5200 during a save started at 5000 still
                // counts as unsaved afterwards.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, service);
            }
        }
    }

    /** Makes the cache registered under the file name current.
     * If none is registered, registers a new cache object (with copyCurrent the current one) and starts loading it. */
    private void setCurrentFile(String fileName, boolean copyCurrent) {
        // A map registered under this name, for example by an earlier load or by startSaver, wins
        // over creating a new one.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // With copyCurrent and an existing map, the current object itself is registered under
            // the new name, so its items carry over without a copy; otherwise a fresh empty map
            // replaces it.
            if (!copyCurrent || (currentCache == null))
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            // When LOADED arrives and the name is still current, the receiver calls setCurrentFile
            // again with copyCurrent, taking the other branch below.
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // merge the current cache data into the registered one
            if (copyCurrent && (currentCache != null) && (cache != currentCache)) {
                // The registered map receives the current map's data, and the current map object
                // is then dropped in favour of it.
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, even while the load is still running, so the LOADED receiver can
        // tell whether this name is still current.
        currentFileName = fileName;
    }

    /** Merges a loaded cache with the current one, makes it current and deletes its file.
     * Returns TRUE if the loaded cache was registered. */
    private boolean mergeAndDeleteCache(String fileName) {
        // A null, empty or current name returns false at once, so the current file is never merged
        // into itself or deleted.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                // The loaded map takes in the current data and becomes the current map, then it is
                // registered under the current file name, so that name now points at the merged
                // result.
                if ((map != currentCache) && (currentCache != null)) {
                    map.merge(currentCache);
                }
                currentCache = map;
                registerCache(currentFileName, currentCache);
                // The cache file is looked up in the app's private files directory, where
                // getFileStreamPath resolves names.
                File cacheFile = getFileStreamPath(fileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    // The result of the delete is ignored.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    }).execute(cachePath);
                }
                // Marking it stops loadAndMerge from requesting the same file again.
                markNotFound(this, fileName);
                if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
                    // The merged map now lives only under the current file name; its old registry
                    // entry is dropped.
                    cacheRegistry.remove(fileName);
                }
                // On true the LOADED receiver sets lastChangeTime, so the next saveIfChanged
                // writes the merged data.
                return true;
            }
        }
        return false;
    }

    /** Starts AudioCacheLoader for the file unless the same file is already being loaded. */
    void startLoader(String fileName) {
        // Skips null, empty and the name already loading; loadingFileName is cleared by the loader
        // receiver.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.renverix.nctdream.bom.extra.FILENAME", fileName);

            loadingFileName = fileName;
            // Started as an ordinary service, unlike the saver and updater, which are started as
            // foreground services.
            startService(service);
            // A queued name that is now loading no longer needs its queued slot.
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /** Saves current cache if it has any unsaved changes. */
    private void saveIfChanged() {
        // Typically reached from onDestroy and from finishDownload when the last download ends.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves the current map under any given name, not only under currentFileName.
     */
    private void saveCache(String fileName) { startSaver(fileName, currentCache); }

    /** Stores the time the finished save started, so changes made while it ran stay unsaved. */
    static void recordSaveTime(AudioCacheService service) {
        // Static and taking the instance so the saver receiver can call it through
        // AudioCacheService.this.
        service.lastSaveTime = service.saveStartTime;
    }

    /**
     * A change made in the same millisecond as the last save started counts as already saved,
     * since the comparison is strict.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh service has nothing to save until the first status
        // change sets lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /** Updates the change time, broadcasts the state and passes it through to an external listener.
     * Methods may run on the background thread. */
    private AudioCacheApi.StatusListener statusListener = new StatusListener() {
        // Every state change on the current map lands here, so downloads, loads and deletes all
        // mark the cache as changed for the next saveIfChanged.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            // mark changed for saver to know
            lastChangeTime = System.currentTimeMillis();
            // send local broadcast
            broadcastChangeState(key, cacheState);
            // pass through to an external listener
            if (externalListener != null)
                externalListener.onStatusChanged(key, cacheState);
        }
    };

    /** Returns the last path segment, like the 'basename' command. */
    private static String baseName(String url) {
        // For example "/music/a/song.mp3" gives "song.mp3" and "C:\x\y.mp3" gives "y.mp3"; a
        // forward slash is preferred, so "a\b/c" gives "c"; a trailing separator gives "" and null
        // gives "".
        int i;
        String baseName = "";
        if (url != null) {
            // try slash
            i = url.lastIndexOf('/');
            if (i < 0) {
                // try backslash
                i = url.lastIndexOf('\\');
            }
            if (i >= 0) {
                baseName = url.substring(i + 1);
            } else {
                baseName = url;
            }
        }
        return baseName;
    }

    /** Tracks download start. */
    private void markPending(String fromUri) {
        // Created on the first download and reset to null in removePending once empty.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /** Tracks download end. */
    private void removePending(String fromUri) {
        if (pendingUrls != null) {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty()) {
                // Dropping the empty set lets isPending answer false through its null check.
                pendingUrls = null;
            }
        }
    }

    /** Returns TRUE if the download was started by this service and has not finished yet. */
    boolean isPending(String fromUri) {
        // False for a null URI, an empty set, or a URI whose end was already handled.
        return ((pendingUrls != null) && (fromUri != null) && (pendingUrls.contains(fromUri)));
    }

    /** Lazily creates the download notification builder. */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // lazy initialization
        if (downloadNotificationBuilder == null) {
            // The builder is kept and reused, so text and progress set by one update stay on it
            // until the next update overwrites them; ongoing and alert-once stop repeated updates
            // from alerting again.
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    private void finishDownload() {
        // When the count reaches zero or below it is clamped to zero, the current map is saved if
        // it changed, and the foreground notification is removed by passing true.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // save file
            saveIfChanged();
            // stop foreground service since downloads are done
            stopForeground(true);
        }
    }

    /** Starts downloading an item unless it is already pending or cached.
     * Returns TRUE if download started, is already pending or the item was found in cache. */
    public boolean startDownload(String fromUri, boolean overwrite,
                                 boolean autoplay, PendingIntent autoplayIntent) {

        // exit if already in download list
        if (isPending(fromUri)) {
            // An already pending URI returns before the foreground count is touched, so a repeated
            // request does not unbalance it.
            return true;
        }

        // start status notification and put service in foreground state
        showForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());

        // The foreground notification is already up here; each path below either calls
        // finishDownload before returning or marks the URI pending so a later receiver calls it.
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {

            // check cache, return success if item was found
            if (!overwrite && currentCache.isCached(fromUri)) {
                // The item counts as present only if its recorded path still exists on disk; if
                // the file is gone, the request falls through and downloads it again.
                String cachePath = currentCache.getPath(fromUri);
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, cachePath);
                    finishDownload();
                    return true;
                }
            }

            // Without a network the request falls through to finishDownload and returns false.
            if (NetworkChecker.isAvailable()) {

                // Setting QUEUED goes through statusListener, so it also marks the map as changed
                // and broadcasts the state.
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // ensure directory exists
                File cacheDir = new File(currentCache.getDirectory());
                // The result is ignored; an existing directory is left as it is.
                cacheDir.mkdirs();

                // generate the item path and store it in the cache
                String tempPath = currentCache.generatePath(fromUri);
                // The generated path is stored first, so the TO_PATH extra below reads back the
                // same path.
                currentCache.setPath(fromUri, tempPath);

                // start new download
                Intent serviceIntent = new Intent(this, FileDownloader.class);

                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", fromUri);

                // FileDownloader writes the item to this path, which is the path later reported in
                // its broadcasts.
                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.TO_PATH",
                        currentCache.getPath(fromUri));

                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.ACCEPT_HEADER", "audio/*");

                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.AUTOPLAY", autoplay);
                // cache file the download belongs to
                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                // The timestamp goes with every download and cancel request sent to
                // FileDownloader.
                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.renverix.nctdream.bom.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                // False because the cached-file check above has already handled the no-overwrite
                // case.
                serviceIntent.putExtra("com.renverix.nctdream.bom.extra.OVERWRITE", false); // overwrite already checked

                // reject HTML responses
                ArrayList<String> mimeTypes = new ArrayList<String>();
                // A response of type text/html is listed as unacceptable for this download.
                mimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra(
                        "com.renverix.nctdream.bom.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(serviceIntent);
                // Marked only after the request is sent; the DOWNLOADED, CANCELLED and ERROR
                // handlers use this mark to decide whether to call finishDownload.
                markPending(fromUri);
                return true;
            }
        }
        // Reached with no current map, a null or empty URI, or no network.
        finishDownload();
        return false;
    }

    /** Starts a download without overwriting and without autoplay. */
    public boolean queueDownload(String url) {
        // Returns the startDownload result, so true also covers a pending or already cached item.
        return startDownload(url, false, false, null);
    }

    /** Asks FileDownloader to cancel the item if it is queued or downloading. */
    public void cancelDownload(String url) {
        if ((currentCache != null) && (url != null) && (url.length() > 0)) {
            // Only QUEUED or DOWNLOADING items get a cancel request; for any other state, and for
            // a null or empty URL, nothing is sent.
            CacheItem.CacheState state = currentCache.getState(url);
            if ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent in = new Intent("com.renverix.nctdream.bom.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                in.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", url);
                in.putExtra("com.renverix.nctdream.bom.extra.TIMESTAMP",
                        System.currentTimeMillis());
                in.putExtra("com.renverix.nctdream.bom.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                // The CANCELLED broadcast that FileDownloader returns is handled by
                // FileDownloaderReceiver, which sets the state and ends the foreground count.
                startService(in);
            }
        }
    }


    /**
     * Registering first lets the saver find the map by currentFileName.
     */
    private void saveCurrentFile() {
        // add cache to the registry and save
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /** Makes the given cache file current, saving the current one first if it has a name. */
    public void setCacheFile(String fileName) {
        // Three cases: the same name returns at once; an unnamed current map is adopted under the
        // new name with its data; a named one is saved under its own name and then replaced by the
        // map for the new name.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }
                saveCurrentFile();
            }
            // Also reached when currentCache is null, in which case a new map is created and
            // loaded.
            setCurrentFile(fileName, false);
        }
    }

    public String getCacheDirectory() {
        // Returns "" when there is no current map.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    private void broadcastChangeState(String key, CacheItem.CacheState cacheState) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.STATUS_CHANGE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the state as its enum name string under STATUS and the item key under
        // FILE.
        in.putExtra("com.renverix.nctdream.bom.extra.STATUS", cacheState.name());
        in.putExtra("com.renverix.nctdream.bom.extra.FILE", key);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.ALREADY_IN_CACHE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", fromUri);
        in.putExtra("com.renverix.nctdream.bom.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.DOWNLOADING");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", fromUri);
        in.putExtra("com.renverix.nctdream.bom.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(in);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", fromUri);
        in.putExtra("com.renverix.nctdream.bom.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(in);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FROM_URI", fromUri);
        in.putExtra("com.renverix.nctdream.bom.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which file failed.
     */
    void broadcastError() {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FILE", "");
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Used for failed deletes, with the item URI as FILE and a readable message.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.ERROR_MESSAGE", message);
        in.putExtra("com.renverix.nctdream.bom.extra.FILE", file);
        broadcastManager.sendBroadcast(in);
    }

    void broadcastLoaded(String fileName) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(in);
    }

    void broadcastCancelled(String fileName) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastSaved(String fileName) {
        Intent in = new Intent();
        in.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.SAVED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.renverix.nctdream.bom.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(in);
    }


    /**
     * Handles FileDownloader results; a download counts as belonging to the current map if its
     * cache name matches the current file name or the current map contains its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The cache file name that startDownload or cancelDownload stamped on the request,
            // echoed back by FileDownloader.
            String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.AUDIO_CACHE_FILENAME");

            // cached file name is used to compare with the current one and check if it must be updated
            boolean sameCache = ((fileName != null) && fileName.equals(currentFileName));

            if ("com.renverix.nctdream.bom.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
                // A download for another cache that the current map does not contain is ignored
                // here.
                if ((fromUri != null) && (fromUri.length() > 0) && (sameCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.renverix.nctdream.bom.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding a URI that is already pending changes nothing, since the set holds
                    // each URI once.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.renverix.nctdream.bom.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.renverix.nctdream.bom.extra.TO_PATH");
                        // The downloaded flag is set before the state, so anything reacting to the
                        // DOWNLOADED state already sees the flag.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // send the autoplay intent if requested
                        if (intent.getBooleanExtra("com.renverix.nctdream.bom.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renverix.nctdream.bom.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its owner is silently skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // The pending status is read before removePending clears it; a same-cache
                        // download counts as pending even if its mark was lost, so finishDownload
                        // still balances the count.
                        boolean isPending = sameCache || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            finishDownload();
                        }
                    }
                    // A download stamped for another cache file goes to AudioCacheUpdater to
                    // record it in that file; when the current map also contains the URI, both
                    // this branch and the one above run.
                    if (!sameCache) {
                        String toPath = intent.getStringExtra("com.renverix.nctdream.bom.extra.TO_PATH");
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.renverix.nctdream.bom.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (sameCache || currentCache.contains(fromUri))) {
                    // Both sizes default to 0 when the extras are missing.
                    long fileSize = intent.getLongExtra("com.renverix.nctdream.bom.extra.PROGRESS_BYTES", 0);
                    long remoteSize = intent.getLongExtra("com.renverix.nctdream.bom.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.renverix.nctdream.bom.extra.TO_PATH");

                    String displayName = "";
                    if (toPath != null) {
                        displayName = baseName(toPath);
                    }

                    // The byte counts are cast to int for setProgress, whose first argument is the
                    // maximum and second the current value.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) remoteSize, (int) fileSize, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.renverix.nctdream.bom.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (sameCache || currentCache.contains(fromUri))) {
                    // The state becomes CANCELLED, and the count is ended only if this service was
                    // tracking the download.
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (sameCache || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                } else if (isPending(fromUri)) {
                    // a download of the cache file that was current before
                    removePending(fromUri);
                    // The previous cache's item state is not touched here; only the foreground
                    // count is ended.
                    finishDownload();
                }
            }

            if ("com.renverix.nctdream.bom.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (sameCache || currentCache.contains(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.renverix.nctdream.bom.extra.ERROR_MESSAGE");
                    // A non-empty message from FileDownloader is passed on without a FILE extra;
                    // otherwise the generic error broadcast is sent.
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renverix.nctdream.bom.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.renverix.nctdream.bom.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (sameCache || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                } else if (isPending(fromUri)) {
                    // a download of the cache file that was current before
                    removePending(fromUri);
                    // As with cancellation, only the foreground count is ended for a download of
                    // another cache.
                    finishDownload();
                }
            }

        }
    }

    /**
     * Acts only on results whose file name equals savingFileName, so a stale result for an earlier
     * save is ignored; each result frees the save slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renverix.nctdream.bom.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // A null name or a name that differs from savingFileName is ignored.
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                // clear flag only if names match
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // log time to avoid unnecessary re-saving later
                    recordSaveTime(AudioCacheService.this);
                    // notify and clear flag
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // start loading queued file
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // The load waits for the save to finish, then goes through startLoader,
                        // which skips a name already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                // clear flag only if names match
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // A cancelled save records no save time, so the changes stay unsaved for the
                    // next saveIfChanged.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // start loading queued file
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                // clear flag only if names match
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // A failed save also records no save time; the generic error broadcast carries
                    // no file name.
                    broadcastError();
                    savingFileName = "";
                    // start loading queued file
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Skips the current file and any file once marked not found; loadingFileName is not used, so
     * repeated calls may start several loads of the same file.
     */
    public void loadAndMerge(String fileName) {
        if ((fileName.length() > 0) && !isNotFound(this, fileName)
                && !fileName.equals(currentFileName)) {
            // load
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.renverix.nctdream.bom.extra.FILENAME", fileName);
            // The flag is echoed back by the loader and selects the merge path in
            // AudioCacheLoaderReceiver.
            serviceIntent.putExtra("com.renverix.nctdream.bom.extra.MERGE_AND_DELETE", true);
            startService(serviceIntent);
        }
    }

    /**
     * Handles AudioCacheLoader results; merge loads and ordinary loads are told apart by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // A merge load changes the current map and deletes the loaded file instead of
                    // switching files.
                    if (intent.getBooleanExtra("com.renverix.nctdream.bom.extra.MERGE_AND_DELETE", false)) {
                        // merge with the current cache and delete cache file afterwards
                        if (mergeAndDeleteCache(fileName)) {
                            // Marks the merged map as changed so it gets saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // check if still current since file may have changed while loading
                        if (fileName.equals(currentFileName)) {
                            // copyCurrent merges the current map into the one registered under
                            // this name and makes that the current map.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            // mark as changed
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // A load for a file that is no longer current only frees the load
                            // slot; its result is dropped.
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                // check if still current
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // Only the load currently tracked is reported as cancelled.
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                // A missing merge file is marked so loadAndMerge will not ask for it again.
                if (intent.getBooleanExtra("com.renverix.nctdream.bom.extra.MERGE_AND_DELETE", false)) {
                    // just mark file as not found
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // check if still current
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        // A missing file for an ordinary load is reported with the generic error
                        // and frees the load slot.
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renverix.nctdream.bom.extra.FILENAME");
                // Errors of merge loads produce no broadcast and no state change.
                if (intent.getBooleanExtra("com.renverix.nctdream.bom.extra.MERGE_AND_DELETE", false)) {
                    // ignore
                } else {
                    // check if still current
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.renverix.nctdream.bom.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String path = intent.getStringExtra("com.renverix.nctdream.bom.extra.PATH");

                    // send the autoplay intent if requested
                    if (intent.getBooleanExtra("com.renverix.nctdream.bom.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.renverix.nctdream.bom.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // Either way DOWNLOADED is broadcast; only a download this service is tracking
                    // also ends its foreground count.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.KEY");
                // Only a tracked URI ends its foreground count; untracked ones are ignored.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            }

            if ("com.renverix.nctdream.bom.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.KEY");
                // Same handling as cancellation; no error broadcast is sent.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    removePending(fromUri);
                    finishDownload();
                }
            }

        }
    }

    public boolean hasItem(String fromUri) {
        // False when there is no current map.
        return (currentCache != null) && currentCache.contains(fromUri);
    }

    public boolean isCached(String fromUri) {
        return (currentCache != null) && currentCache.isCached(fromUri);
    }

    public String getItemPath(String fromUri) {
        // Returns "" when there is no current map.
        return (currentCache != null) ? currentCache.getPath(fromUri) : "";
    }

    public String getItemTempPath(String fromUri) {
        // Returns "" when there is no current map.
        return (currentCache != null) ? currentCache.getTempPath(fromUri) : "";
    }

    /** Returns CacheItem value by key or an empty CacheItem. */
    public CacheItem getItem(String fromUri) {
        // Never returns null as long as the map's getItem does not.
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    /** Sets the item's downloaded flag. */
    public void setItemFlag(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            // Ignored when there is no current map.
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /** Sets item status. */
    public void setItemState(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setState(fromUri, status);
    }

    /** Sets item priority. */
    public void setItemPriority(String fromUri, int priority) {
        // Ignored when there is no current map.
        if (currentCache != null)
            currentCache.setPriority(fromUri, priority);
    }

    /** Sets item priority and state. */
    public void setItemPriorityState(String fromUri, int priority, CacheItem.CacheState status) {
        if (currentCache != null) {
            // Ignored when there is no current map.
            currentCache.setPriorityAndState(fromUri, priority, status);
        }
    }

    /** Deletes the cached file of an item, clears its downloaded flag and sets its state to READY.
     * Returns TRUE if the item was cached. */
    public boolean deleteItem(final String fromUri) {
        // Returns false for a null or empty URI, no current map, or an item not cached.
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)
                && currentCache.isCached(fromUri)) {
            // Captured so the callback updates the map the file was deleted from, even if the
            // current map changes first.
            final AudioCacheMap cache = currentCache;
            final String path = currentCache.getPath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                final File pathFile = new File(path);
                if (pathFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    // This callback runs after the delete task finishes, when
                                    // currentCache may have been switched or set to null: the
                                    // item is marked in the cache it was deleted from.
                                    if (success) {
                                        // clear the flag and set status to READY
                                        cache.setDownloaded(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    // The file is deleted asynchronously; the callback marks the item and
                    // broadcasts the result.
                    deleteTask.execute(path);
                } else {
                    // file was already deleted
                    currentCache.setDownloaded(fromUri, false);
                    // With the file already gone, the item is marked synchronously and no DELETED
                    // broadcast is sent.
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            // Returns true for any cached item, even when its path is empty and nothing was
            // deleted.
            return true;
        } else {
            return false;
        }
    }
}
