package com.renverix.nctdream.bom;

/**
 * The figures of a stream server's Shoutcast report (7.html). The screens tell "no report" by
 * identity with {@link #empty()}.
 */
public class TrackMetadata {
    /**
     * Every "no report" result is this one shared object, so its fields must never be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /** 1 while the server has a source (online), 0 when offline. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is package-visible and can be set to null; readers still get a string.
        return songTitle != null ? songTitle : "";
    }
}
