/*
 * Reads a track's tags in doInBackground and hands them to the callback in onPostExecute. Http and
 * https uris open through the header-map overload of setDataSource, and any other string opens
 * through the plain one. A RuntimeException from opening or reading yields null. The retriever is
 * released on every path, after the result is computed.
 */
package com.ElreRio;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote track; the callback gets null when it has none or cannot be read. */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public UrlInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // The finally block runs after both the return of readTags and the catch, so the
            // retriever is released whether reading succeeded or failed.
            release(retriever);
        }
    }

    @Override protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
