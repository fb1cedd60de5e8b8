package com.belrato.dangduttopreggaeskaoffline;

import android.content.Context;

/** The player preferences of the app. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
