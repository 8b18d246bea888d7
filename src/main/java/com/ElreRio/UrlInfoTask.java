package com.ElreRio;

/** Reads the tags of a remote track. CONTRACT STUB. */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
    public UrlInfoTask(TrackInfoCallback callback) { }

    @Override protected TrackInfo doInBackground(String... uris) { return null; }
}
