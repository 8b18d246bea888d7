package com.ElreRio;

/** Receives a track's tags on the main thread; null when the track has none or cannot be read. */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
