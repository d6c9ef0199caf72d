/*
 * Reads the chosen player type from the app's private preferences file.
 */
package com.cyremex.newsongs;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept in the app's preferences, STREAM when none is kept. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.cyremex.newsongs.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        try {
            // A stored name that matches no PlayerType constant makes valueOf throw, and that name
            // then falls back to STREAM just like a missing value.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
