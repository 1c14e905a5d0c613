package com.renverix.nctdream.bom;

/**
 * Receives the tags of a file track on the main thread; null when the file could not be read.
 */
public interface TrackInfoCallback {
    /**
     * Implementations must take null, which means an unreadable file rather than missing tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
