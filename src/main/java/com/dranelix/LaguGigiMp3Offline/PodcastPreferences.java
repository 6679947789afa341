/*
 * Reads the player type from the app's private preferences, falling back to STREAM when none is
 * stored.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;

/**
 * The player settings, kept in the "PodcastPreferences" preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {}

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
