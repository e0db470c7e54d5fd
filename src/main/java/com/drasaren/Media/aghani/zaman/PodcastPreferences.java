package com.drasaren.Media.aghani.zaman;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The podcast settings the album screens read on every start, kept in the app's default shared
 * preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    // A missing setting means streaming.
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
