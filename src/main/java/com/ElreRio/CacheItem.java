package com.ElreRio;

/** One entry of an audio cache map. CONTRACT STUB: to be completed. */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** True once the file is downloaded into the cache. */
    public boolean downloaded;
    /** The item's key, the track uri, which getFilePath takes. */
    public String fileName;

    public static CacheItem empty() { return new CacheItem(); }
}
