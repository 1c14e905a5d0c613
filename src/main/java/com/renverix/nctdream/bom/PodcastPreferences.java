/*
 * Reads the stored player type and falls back to STREAM when none is saved; a stored name that no
 * PlayerType matches makes valueOf throw IllegalArgumentException.
 */
package com.renverix.nctdream.bom;

import android.content.Context;
import androidx.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}
