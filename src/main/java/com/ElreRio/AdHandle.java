/*
 * Declares the operations its clients run on one bound audio cache: setters and lookups for items
 * addressed by a string key, plus actions that take a whole cache file name.
 */
package com.ElreRio;

/** A bound audio cache as its clients see it; AudioCacheService implements it. */
public interface AdHandle
{
    interface StatusListener
    {
        /**
         * Receives the key of the changed item and its state after the change.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setStatus(String key, CacheItem.CacheState state);
    void setItemFlag(String key, boolean flag);
    void setItemStatus(String key, int flags, CacheItem.CacheState state);
    void setItemValue(String key, int value);
    void startMergeAndDelete(String filename);
    void selectCache(String filename);
    void cancelDownload(String key);
    String getCacheDirPath();
    CacheItem getItem(String key);
    boolean containsItem(String key);
    boolean isDownloaded(String key);
    String getFilePath(String key);
    String getItemName(String key);
}
