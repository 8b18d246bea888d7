package com.ElreRio;

import android.app.Activity;
import android.content.Context;

/** Names the station a screen shares when no track is playing: the screen's own title. */
public final class StationNames
{
    private StationNames()
    {
    }

    /** Each screen is one station, so its default station is its own, 0. */
    public static int getDefaultStationId(Context context)
    {
        return 0;
    }

    /** The title of the screen, or the app's name for any other context. */
    public static String getStationName(Context context, int stationId)
    {
        if (context instanceof Activity && ((Activity) context).getTitle() != null)
            return ((Activity) context).getTitle().toString();
        return context.getString(R.string.app_name);
    }
}
