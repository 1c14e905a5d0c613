package com.renverix.nctdream.bom;

/**
 * How the player plays tracks.
 */
enum PlayerType {
    /**
     * The only mode, and the one PodcastPreferences falls back to.
     */
    STREAM
}
