package com.ElreRio;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. CONTRACT STUB: bodies to be completed. */
public class AudioItem implements Parcelable
{
    /** The kind of track, parsed from the station's track_types entry. */
    public enum Type
    {
        LIVE_STREAM, PLAYLIST_LINK, ASSET, REMOTE_FILE;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM || this == PLAYLIST_LINK;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() { return type == Type.ASSET; }
    public boolean isRemote() { return type != Type.ASSET; }
    public boolean isCacheable() { return type == Type.REMOTE_FILE; }
    public boolean isSameAs(AudioItem other) { return false; }
    public static boolean areSame(AudioItem a, AudioItem b) { return false; }
    public static AudioItem empty() { return null; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { }
    public static final Parcelable.Creator<AudioItem> CREATOR = null;
}
