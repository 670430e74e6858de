package com.soldetro.kantalagadjdoll;

import android.content.Context;

/** The player settings kept in the app's preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Returns the saved player type, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.soldetro.kantalagadjdoll.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
