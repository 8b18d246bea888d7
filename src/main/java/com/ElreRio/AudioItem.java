package com.ElreRio;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
    /** The kind of track, parsed from the station's track_types entry. */
    public enum Type
    {
        /** A live stream played straight from its URL. */
        LIVE_STREAM("stream"),
        /** A .pls or .m3u link, replaced by the streams it lists when the playlist is expanded. */
        PLAYLIST_LINK("playlist"),
        /** An mp3 in the playlist's asset folder. */
        ASSET("asset"),
        /** A remote on-demand file. */
        REMOTE_FILE("file");

        /** The word for this type in the track_types arrays and the playlist file. */
        public final String token;

        Type(String token)
        {
            this.token = token;
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM || this == PLAYLIST_LINK;
        }

        /** The type of a track_types entry; an unknown word is taken as an asset. */
        public static Type fromToken(String token)
        {
            for (Type type : values()) {
                if (type.token.equalsIgnoreCase(token)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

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

    /** The same track: the same uri and type. */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) { return a == b || a != null && a.isSameAs(b); }

    /** A shared item that matches no track. */
    public static AudioItem empty() { return EMPTY; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
