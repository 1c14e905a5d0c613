/*
 * Requests run one at a time on the IntentService worker thread. Cancels are kept in a static map
 * of address to time, checked before a download starts and between buffer reads. Data goes to the
 * temp path from AudioCacheMap.tempPath and is renamed onto TO_PATH only when complete, so a
 * partial file never sits there.
 */
package com.renverix.nctdream.bom;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches an address into the file at TO_PATH, one request after another, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A CANCEL stops the downloads of its address that were asked for before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.renverix.nctdream.bom.FileDownloader.action.CANCEL";

    /** Time of the last CANCEL of each address. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a CANCEL is noted at once, so that it reaches the download running on the worker
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The queued copy records its time again when it reaches the worker; if it carries a
            // TIMESTAMP, the entry stays the same.
            cancel(intent);
        } else {
            download(intent);
        }
    }

    private static void cancel(Intent intent) {
        String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
        if (fromUri != null) {
            // Without a TIMESTAMP, the current time is used, which cancels every download of that
            // address stamped earlier.
            cancelTimes.put(fromUri, intent.getLongExtra("com.renverix.nctdream.bom.extra.TIMESTAMP",
                    System.currentTimeMillis()));
        }
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // For example, a download stamped 1000 with a cancel at 1500 is cancelled, while a later
        // request stamped 2000 goes ahead. Entries are never removed.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.renverix.nctdream.bom.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.renverix.nctdream.bom.extra.TO_PATH");
        // A missing TIMESTAMP defaults to 0, so any recorded cancel of the address stops the
        // download.
        long timestamp = intent.getLongExtra("com.renverix.nctdream.bom.extra.TIMESTAMP", 0);
        File file = new File(toPath);
        File tempFile = new File(AudioCacheMap.tempPath(toPath));

        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // An existing target counts as done unless OVERWRITE asks for a fresh copy.
        if (file.exists() && !intent.getBooleanExtra("com.renverix.nctdream.bom.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.renverix.nctdream.bom.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails; for example, 404 gives 4 and 304 gives 3.
            if ((code / 100) != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.renverix.nctdream.bom.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; list entries must be lowercase to match.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // getContentLength gives -1 when the size is unknown, which is sent on as TOTAL_BYTES
            // 0.
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[16384];
                long done = 0, lastReport = 0;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // progress for the notification's bar, at most twice a second
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.renverix.nctdream.bom.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.renverix.nctdream.bom.extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS");
                    }
                }
            } finally {
                // The output is closed before the rename, so the moved file is complete.
                out.close();
                in.close();
            }
            if (cancelled) {
                tempFile.delete();
                broadcast(intent, "CANCELLED");
            } else if (tempFile.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                // The rename failure falls into the catch below, which deletes the temp file and
                // broadcasts ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            tempFile.delete();
            Intent error = new Intent(intent);
            error.putExtra("com.renverix.nctdream.bom.extra.ERROR_MESSAGE",
                    (e.getMessage() != null) ? e.getMessage() : e.toString());
            broadcast(error, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends the event with the request's extras. */
    private void broadcast(Intent request, String event) {
        // The action is built from the event name, for example
        // "com.renverix.nctdream.bom.FileDownloader.broadcast.DOWNLOADED".
        Intent broadcastIntent = new Intent("com.renverix.nctdream.bom.FileDownloader.broadcast." + event);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
