/*
 * Reads the tags of one asset track off the calling thread: doInBackground opens the first
 * descriptor with MediaMetadataRetriever, and onPostExecute passes the resulting TrackInfo, or
 * null, to the callback.
 */
package com.ElreRio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track; the callback gets null when it has none or cannot be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is used; any others are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length limit reading to this asset's slice of the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Runs on success and on failure, so the retriever and descriptor are freed even when
            // setDataSource throws; a failed close is ignored so it cannot replace the result.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
