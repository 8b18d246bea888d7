/*
 * Each start request queues one load on a single worker thread, so loads run one at a time in
 * arrival order and off the main thread. After a load, stopSelf with that request's start id ends
 * the service only when no newer request has arrived. onDestroy sets the volatile cancelled flag
 * and shuts the worker down. Loads still queued then run, see the flag and answer CANCELLED
 * without touching the file.
 */
package com.ElreRio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map with
 * AudioCacheService.registerCacheMap before it answers LOADED. A missing file answers
 * FILE_NOT_FOUND, a bad one ERROR, and a load the service did not live to start CANCELLED. Each
 * answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service
{
    static final String BROADCAST_LOADED = "com.ElreRio.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ElreRio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.ElreRio.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ElreRio.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ElreRio.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ElreRio.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;
    private ExecutorService worker;
    private volatile boolean cancelled;

    /** Reads the cache file filename of context; null when there is none. */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException
    {
        // A missing file gives null instead of an exception, so load can answer FILE_NOT_FOUND
        // apart from ERROR.
        File f = context.getFileStreamPath(filename);
        if (!f.exists())
            return null;

        InputStream in = new FileInputStream(f);
        try
        {
            // The loaded map gets the default cache size as its entry limit; malformed content
            // comes back as an IOException from read.
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
        finally
        {
            // Closed in finally so the stream is released when read throws too.
            in.close();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // One thread per service instance keeps loads sequential.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // The extras are read on the main thread and captured as finals for the queued job.
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        final boolean merge = intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                load(filename, merge);
                // stopSelf(startId) is ignored when a later start has come in, so queued loads
                // keep the service alive.
                stopSelf(startId);
            }
        });
        // A killed service is not restarted, so a load that never ran is simply lost.
        return START_NOT_STICKY;
    }

    private void load(String filename, boolean merge)
    {
        // Set by onDestroy on the main thread; volatile makes the write visible on the worker.
        if (cancelled)
        {
            broadcast(BROADCAST_CANCELLED, filename, merge);
            return;
        }

        try
        {
            AudioCacheMap map = readCacheFile(this, filename);
            if (map == null)
            {
                broadcast(BROADCAST_FILE_NOT_FOUND, filename, merge);
                return;
            }
            // Registered before LOADED is sent, so a receiver of LOADED can already fetch the map.
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(BROADCAST_LOADED, filename, merge);
        }
        catch (IOException e)
        {
            // Covers both I/O failures and bad content, since AudioCacheMap.read wraps JSON and
            // enum errors in IOException.
            broadcast(BROADCAST_ERROR, filename, merge);
        }
    }

    private void broadcast(String action, String filename, boolean merge)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        // shutdown lets queued jobs still run, and each of them answers CANCELLED because the flag
        // is already set.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service; binding is not offered.
        return null;
    }
}
