package com.ElreRio;

/** Formats a playback position in milliseconds as m:ss; a negative position is "0:00". */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        int seconds = millis > 0 ? millis / 1000 : 0;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
