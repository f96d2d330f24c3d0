/*
 * Reads the chosen player type from a private preferences file, falling back to STREAM when none
 * is stored.
 */
package com.sydetia.DJsodasweet;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.sydetia.DJsodasweet.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
