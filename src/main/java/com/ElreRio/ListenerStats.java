package com.ElreRio;

/** A live stream's statistics, as the station server's stats page gives them. */
public class ListenerStats
{
    public int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    private static final ListenerStats EMPTY = new ListenerStats();

    /** The one "no stats" value, compared by reference. */
    public static ListenerStats empty() { return EMPTY; }

    /** The stream's current song title, never null. */
    public String getSongTitle() { return songTitle != null ? songTitle : ""; }
}
