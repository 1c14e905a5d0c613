package com.renverix.nctdream.bom;

/**
 * Tags read from a track's file: artist, album and year. A tag the file lacks is null.
 */
public class TrackInfo {
    /**
     * Each field holds the retriever's string as it comes, unparsed, the year included.
     */
    public String artist;
    public String album;
    public String year;
}
