package com.ElreRio;

import android.content.Context;

/** Player preferences of the screens. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The radio screens always drive a stream player. */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
