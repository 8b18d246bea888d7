package com.ElreRio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by key (the track uri). Saver and loader threads touch it, so
 * every access is synchronized. Beyond maxSize entries the oldest one is dropped and its downloaded
 * file deleted; deleteListener hears of it. Every change is told to statusListener, which marks the
 * cache as changed.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder of the downloaded files, set by AudioCacheService when it is created. */
    private static volatile String directory = "";

    public DeleteListener deleteListener;
    public AdHandle.StatusListener statusListener;

    private final int maxSize;
    private final List<CacheItem> dropped = new ArrayList<CacheItem>();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.maxSize = size;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxSize)
                    return false;
                dropped.add(eldest.getValue());
                return true;
            }
        };
    }

    static void setDirectory(String path)
    {
        directory = path;
    }

    public String getDirectory()
    {
        return directory;
    }

    /** The entry for key, made when missing; the caller holds the lock. */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    /** Tells the listeners of a change to key and of the entries dropped meanwhile. */
    private void changed(String key, CacheItem.CacheState state)
    {
        List<CacheItem> gone;
        synchronized (this)
        {
            gone = new ArrayList<CacheItem>(dropped);
            dropped.clear();
        }
        for (CacheItem item : gone)
        {
            if (item.downloaded && item.filePath != null && item.filePath.length() > 0)
            {
                boolean success = new File(item.filePath).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(item.fileName, item.filePath, success);
            }
        }

        AdHandle.StatusListener listener = statusListener;
        if (listener != null && key != null)
            listener.onStatusChanged(key, state);
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            obtain(key).state = state;
        }
        changed(key, state);
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setItemStatus(String key, int flags, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.flags = flags;
            item.state = state;
        }
        changed(key, state);
    }

    public void setValue(String key, int value)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.value = value;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public void setFilePath(String key, String path)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.filePath = path;
            state = item.state;
        }
        changed(key, state);
    }

    /** A file in getDirectory() named after the key: its hash, then the last part of its path. */
    public String createFilePath(String key)
    {
        String name = getName(key).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** The last part of the key's path, without its query. */
    public String getName(String key)
    {
        if (key == null)
            return "";
        String name = key;
        int index = name.indexOf('?');
        if (index >= 0)
            name = name.substring(0, index);
        index = name.lastIndexOf('/');
        if (index >= 0)
            name = name.substring(index + 1);
        return name;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Folds the entries of other, gathered in memory meanwhile, into this map: they replace the
     * loaded ones, except that a file downloaded here stays known when other has none.
     */
    public void merge(AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        List<CacheItem> entries;
        synchronized (other)
        {
            entries = new ArrayList<CacheItem>();
            for (CacheItem item : other.items.values())
                entries.add(item.copy());
        }
        synchronized (this)
        {
            for (CacheItem item : entries)
            {
                CacheItem old = items.get(item.fileName);
                if (old != null && old.downloaded && !item.downloaded)
                {
                    item.downloaded = true;
                    item.filePath = old.filePath;
                }
                items.put(item.fileName, item);
            }
        }
        changed(null, null);
    }

    /** Writes the entries as JSON. */
    public void write(OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            synchronized (this)
            {
                for (CacheItem item : items.values())
                {
                    JSONObject o = new JSONObject();
                    o.put("key", item.fileName);
                    o.put("state", item.state.name());
                    o.put("downloaded", item.downloaded);
                    o.put("path", item.filePath != null ? item.filePath : "");
                    o.put("value", item.value);
                    o.put("flags", item.flags);
                    array.put(o);
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /** Reads a map written by write(OutputStream). */
    public static AudioCacheMap read(InputStream in, int size) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            bytes.write(buffer, 0, n);

        AudioCacheMap map = new AudioCacheMap(size, null);
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.getString("key");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.filePath = o.getString("path");
                item.value = o.getInt("value");
                item.flags = o.getInt("flags");
                map.items.put(item.fileName, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        map.dropped.clear();
        return map;
    }
}
