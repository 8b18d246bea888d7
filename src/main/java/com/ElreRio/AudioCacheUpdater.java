/*
 * Each start request puts the service in the foreground and queues one job on a single worker
 * thread, so updates to a cache file never interleave. A job does work only for
 * ACTION_SET_DOWNLOADED. Any other action, or a null intent, just releases its start id without a
 * broadcast. The key's path, downloaded flag and state are set in memory before the whole map is
 * written back. When the map is the registered one, the app's live copy changes too.
 */
package com.ElreRio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered map, else the file's own, else a new one), writes that file and answers SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; or CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends Service
{
    static final String ACTION_SET_DOWNLOADED = "com.ElreRio.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.ElreRio.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.ElreRio.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ElreRio.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 0x0ac6;

    private LocalBroadcastManager broadcastManager;
    private ExecutorService worker;
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Foreground before the action is checked, so even an ignored request briefly shows the
        // notification.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));

        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the worker thread because it reads and writes files.
                if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction()))
                    setDownloaded(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void setDownloaded(Intent intent)
    {
        // The extras are read before the cancel check, so a CANCELLED answer still carries KEY.
        String filename = intent.getStringExtra("com.ElreRio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ElreRio.extra.KEY");
        String path = intent.getStringExtra("com.ElreRio.extra.PATH");

        if (cancelled)
        {
            broadcast(BROADCAST_CANCELLED, key);
            return;
        }

        try
        {
            // The registered map comes first because it holds in-memory changes the file may lack.
            // Otherwise the file is read, and if it does not exist a new map of default size is
            // made, so the first download creates the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = AudioCacheLoader.readCacheFile(this, filename);
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

            // On a registered map each of these three setters tells its status listener. The first
            // two report the old state, and only setStatus reports DOWNLOADED.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Rewrites the whole file from the map, not just this key.
            AudioCacheSaver.writeCacheFile(this, filename, map);
        }
        catch (IOException e)
        {
            // Covers a failed read of an existing file or a failed write; no SAVED is sent in that
            // case.
            broadcast(BROADCAST_ERROR, key);
            return;
        }

        Intent saved = new Intent(BROADCAST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.ElreRio.extra.KEY", key);
        saved.putExtra("com.ElreRio.extra.PATH", path);
        // A request without AUTOPLAY passes false on.
        saved.putExtra("com.ElreRio.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ElreRio.extra.AUTOPLAY", false));
        // The pending intent is copied only when the request carried one.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ElreRio.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            saved.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", autoplayIntent);
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcast(String action, String key)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElreRio.extra.KEY", key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Volatile, so queued jobs on the worker see it and answer CANCELLED.
        cancelled = true;
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
