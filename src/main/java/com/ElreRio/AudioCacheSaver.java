/*
 * Each start request puts the service in the foreground and queues one save on a single worker
 * thread. The map is looked up in AudioCacheService's registry when the job runs rather than when
 * it is queued. A save therefore writes the map's state at that moment. writeCacheFile and
 * foregroundNotification are also used by AudioCacheUpdater. onDestroy sets the volatile cancelled
 * flag, so saves still queued answer CANCELLED without writing.
 */
package com.ElreRio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, one save at a time, and answers SAVED, or CANCELLED when the service
 * goes away first, or ERROR.
 */
public class AudioCacheSaver extends Service
{
    static final String BROADCAST_SAVED = "com.ElreRio.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.ElreRio.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ElreRio.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ElreRio.extra.FILENAME";

    /**
     * Differs from AudioCacheUpdater's id, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x0ac5;

    private LocalBroadcastManager broadcastManager;
    private ExecutorService worker;
    private volatile boolean cancelled;

    /** Writes map to filename in the files folder of context. */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name, so the file holds only this map's
        // JSON afterwards.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
    }

    /** The notification a cache helper shows while it runs in the foreground. */
    static Notification foregroundNotification(Context context)
    {
        // Ongoing, so the user cannot swipe it away while the helper is working; the title comes
        // from a string resource.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // Called on every start, before the work is queued, so the service is in the foreground
        // while the save waits and runs.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));

        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                save(filename);
                // Stops the service only when this is the latest start id; newer queued saves keep
                // it running.
                stopSelf(startId);
            }
        });
        // A killed service is not restarted, so a pending save is not redelivered.
        return START_NOT_STICKY;
    }

    private void save(String filename)
    {
        if (cancelled)
        {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }

        // A filename with no registered map answers ERROR instead of writing an empty file over
        // the saved one.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
        {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }

        try
        {
            writeCacheFile(this, filename, map);
            broadcast(BROADCAST_SAVED, filename);
        }
        catch (IOException e)
        {
            // Reached when opening, writing or closing the file fails.
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Volatile, so the worker sees it; jobs that run after shutdown answer CANCELLED.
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
