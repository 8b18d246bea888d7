/*
 * Carries the tags that readTags extracts; any tag the track lacks stays null.
 */
package com.ElreRio;

/** A track's tags. */
public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
}
