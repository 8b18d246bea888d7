package com.ElreRio;

/** One entry of an audio cache map. */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** True once the file is downloaded into the cache. */
    public boolean downloaded;
    /** The item's key, the track uri, which getFilePath takes. */
    public String fileName;
    /** Where the downloaded file is kept. */
    public String filePath;
    /** A per-item value, the stored playback position; 0 when reset. */
    public int value;
    public int flags;

    public static CacheItem empty() { return new CacheItem(); }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.filePath = filePath;
        item.value = value;
        item.flags = flags;
        return item;
    }
}
