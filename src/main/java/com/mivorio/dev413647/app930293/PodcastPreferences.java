package com.mivorio.dev413647.app930293;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings, kept in the app's default preferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /** The chosen player type (its enum name), PlayerType.STREAM by default. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
