/*
 * Each start request becomes a Job added to jobs on the main thread, and a single worker thread
 * runs the jobs' downloads in arrival order. When a download ends, the worker removes its job and
 * stops the service once the list is empty. A cancel only sets a job's flag, which the worker
 * checks before connecting and between reads. Every outcome goes out as a local broadcast built by
 * result(), so receivers can match it by FROM_URI and cache file name.
 */
package com.ElreRio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI (http) to TO_PATH, one request after another, and tells of it with the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, each with FROM_URI and
 * AUDIO_CACHE_FILENAME. The file is written beside TO_PATH and moved there when complete. A reply
 * whose Content-Type is listed in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the
 * requests for FROM_URI and AUDIO_CACHE_FILENAME made up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service
{
    static final String ACTION_CANCEL = "com.ElreRio.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.ElreRio.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.ElreRio.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.ElreRio.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.ElreRio.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ElreRio.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.ElreRio.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ElreRio.extra.TO_PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ElreRio.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.ElreRio.extra.TIMESTAMP";
    static final String EXTRA_AUTOPLAY = "com.ElreRio.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.ElreRio.extra.AUTOPLAY_INTENT";

    /** Progress is told at most this often, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /** One requested download. */
    private static class Job
    {
        final Intent request;
        final String from;
        final String to;
        final String cacheFile;
        final long timestamp;
        /**
         * Volatile because the main thread sets it, in onStartCommand or onDestroy, while the
         * worker thread reads it.
         */
        volatile boolean cancelled;

        Job(Intent request)
        {
            this.request = request;
            from = request.getStringExtra(EXTRA_FROM_URI);
            to = request.getStringExtra(EXTRA_TO_PATH);
            cacheFile = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A request without TIMESTAMP gets 0, so any cancel for its uri covers it.
            timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        }
    }

    /**
     * The main thread adds and iterates while the worker removes; a copy-on-write list lets each
     * loop run over a snapshot without ConcurrentModificationException.
     */
    private final List<Job> jobs = new CopyOnWriteArrayList<Job>();
    private volatile int lastStartId;
    private LocalBroadcastManager broadcastManager;
    private ExecutorService worker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // One thread means at most one download runs at a time and queued requests wait their
        // turn.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A cancel without TIMESTAMP gets Long.MAX_VALUE and matches every job for that uri.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
            for (Job job : jobs)
            {
                // A null cache file name in the cancel matches any job's name. For example, a
                // cancel with timestamp 100 flags a job stamped 90 but not one stamped 120, made
                // after it.
                if (job.from != null && job.from.equals(from) && job.timestamp <= timestamp
                        && (cacheFile == null || cacheFile.equals(job.cacheFile)))
                    job.cancelled = true;
            }
            // Recording the cancel's startId keeps a later stopSelf from the worker current, and a
            // cancel arriving with nothing queued stops the service at once.
            lastStartId = startId;
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }

        final Job job = new Job(intent);
        jobs.add(job);
        lastStartId = startId;
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                download(job);
                // The job is removed before the idle check; otherwise the finished job would keep
                // the list non-empty and the service would never stop.
                jobs.remove(job);
                stopIfIdle(lastStartId);
            }
        });
        return START_NOT_STICKY;
    }

    private void stopIfIdle(int startId)
    {
        if (jobs.isEmpty())
            stopSelf(startId);
    }

    private void download(Job job)
    {
        Intent downloading = result(BROADCAST_DOWNLOADING, job);
        downloading.putExtra(EXTRA_TO_PATH, job.to);
        broadcastManager.sendBroadcast(downloading);

        File target = new File(job.to);
        // Without OVERWRITE an existing target counts as downloaded and no connection is made.
        if (!job.request.getBooleanExtra("com.ElreRio.extra.OVERWRITE", false) && target.exists())
        {
            downloaded(job);
            return;
        }

        // Data goes to the .part file first, so TO_PATH holds either nothing new or a complete
        // file.
        File part = new File(job.to + ".part");
        HttpURLConnection connection = null;
        try
        {
            // Cancelled before connecting: no .part file exists yet, so CANCELLED is all that is
            // needed.
            if (job.cancelled)
            {
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, job));
                return;
            }

            URLConnection urlConnection = new URL(job.from).openConnection();
            // Addresses of other schemes, such as file: or ftp:, open non-http connections and end
            // here with ERROR.
            if (!(urlConnection instanceof HttpURLConnection))
            {
                error(job, "Not an http address: " + job.from);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            String accept = job.request.getStringExtra("com.ElreRio.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Reading the code sends the request; any code other than 200, such as 206 or a
            // redirect the connection did not follow, is an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                error(job, "HTTP " + code + " " + connection.getResponseMessage() + ": " + job.from);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    job.request.getStringArrayListExtra("com.ElreRio.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null)
            {
                // Parameters are dropped before comparing: "Audio/MPEG; charset=x" becomes
                // "Audio/MPEG", which matches a listed "audio/mpeg" because the comparison ignores
                // case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable)
                {
                    if (type.equalsIgnoreCase(mimeType))
                    {
                        error(job, "Unacceptable content type " + mimeType + ": " + job.from);
                        return;
                    }
                }
            }

            // This is -1 when the server gives no length, and that -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting the clock now means the first PROGRESS comes at least 500 ms in, so a short
            // download sends none.
            long lastProgress = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                int n;
                // The flag is checked only between 16 KiB reads, so a read blocked on the network
                // delays the cancel until it returns.
                while (!job.cancelled && (n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // With reads ending at 300 ms and 600 ms after the last report, only the 600
                    // ms one sends PROGRESS.
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        Intent progress = result(BROADCAST_PROGRESS, job);
                        progress.putExtra(EXTRA_TO_PATH, job.to);
                        progress.putExtra("com.ElreRio.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.ElreRio.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // A transfer stopped by the flag ends as CANCELLED, not ERROR, and leaves no partial
            // file.
            if (job.cancelled)
            {
                part.delete();
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, job));
                return;
            }
            // A failed rename is thrown so that it takes the same path as a failed transfer, which
            // deletes the .part file and sends ERROR.
            if (!part.renameTo(target))
                throw new IOException("Unable to move " + part + " to " + target);

            downloaded(job);
        }
        catch (IOException e)
        {
            part.delete();
            error(job, e.toString());
        }
        finally
        {
            // Runs on every return above too, so each opened connection is disconnected.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void downloaded(Job job)
    {
        Intent intent = result(BROADCAST_DOWNLOADED, job);
        intent.putExtra(EXTRA_TO_PATH, job.to);
        // AUTOPLAY and the autoplay PendingIntent are only copied from the request; the receiver
        // of DOWNLOADED decides whether to play.
        intent.putExtra(EXTRA_AUTOPLAY, job.request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = job.request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        broadcastManager.sendBroadcast(intent);
    }

    private void error(Job job, String message)
    {
        Intent intent = result(BROADCAST_ERROR, job);
        intent.putExtra("com.ElreRio.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /** A broadcast about job with FROM_URI and AUDIO_CACHE_FILENAME. */
    private static Intent result(String action, Job job)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, job.from);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, job.cacheFile);
        return intent;
    }

    @Override
    public void onDestroy()
    {
        // Flagging every job makes the running download stop at its next read. shutdown() still
        // lets queued tasks run, and each then sends DOWNLOADING followed by CANCELLED, unless its
        // target already exists without OVERWRITE.
        for (Job job : jobs)
            job.cancelled = true;
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Requests arrive only as start commands; binding yields null.
        return null;
    }
}
