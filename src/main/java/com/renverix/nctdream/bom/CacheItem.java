package com.renverix.nctdream.bom;

/** One entry of the audio cache: its state, its file and whether the file has been downloaded. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * A new entry is NONE, with no file and an empty filename.
     */
    public CacheState state = CacheState.NONE;
    /** TRUE once the file has been downloaded completely. */
    public boolean hasFile;
    /** Path of the cached file, empty until a download is started. */
    public String filename = "";
    public int priority;

    /** Returns an item that is not in any cache. */
    public static CacheItem empty() {
        // A new instance each time, so changing one does not touch another.
        return new CacheItem();
    }
}
