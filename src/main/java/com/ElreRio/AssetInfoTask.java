package com.ElreRio;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track. CONTRACT STUB. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    public AssetInfoTask(TrackInfoCallback callback) { }

    @Override protected TrackInfo doInBackground(AssetFileDescriptor... files) { return null; }
}
