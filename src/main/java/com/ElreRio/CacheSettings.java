package com.ElreRio;

/** Whether the audio cache may download, and whether queued items are fetched again. */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    public static boolean isCacheEnabled()
    {
        return true;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
