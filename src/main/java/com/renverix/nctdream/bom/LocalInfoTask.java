package com.renverix.nctdream.bom;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track file on the device (a path); the callback gets null when they cannot
 * be read.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read. A path the retriever cannot open throws, and that gives
            // the null result.
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on the failing path too.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
