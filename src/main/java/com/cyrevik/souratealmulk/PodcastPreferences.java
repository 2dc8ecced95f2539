/*
 * Reads the player type stored under "player_type" in the default shared preferences, with STREAM
 * when nothing is stored; a stored name that matches no PlayerType constant makes valueOf throw.
 */
package com.cyrevik.souratealmulk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
