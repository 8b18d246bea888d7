package com.ElreRio;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A station's list of tracks. CONTRACT STUB: bodies to be completed. */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }
    public enum PlaylistSource { AUTOMATIC }

    /** The owner screen's class name: the key of "the same playlist". */
    public String id;
    /** The playlist's name, "RadioNNNNNN/radio_playlist_K", which is also its asset folder. */
    public String name;
    /** The folder its asset tracks are opened from. */
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String version;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();

    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) { return false; }
    public static void validateState() { }

    public int size() { return 0; }
    public AudioItem getItem(int index) { return null; }
    public AudioItem getCurrentItem() { return null; }
    public int getCurrentIndex() { return -1; }
    public void setCurrentIndex(int index) { }
    public boolean isValidIndex(int index) { return false; }
    public boolean isCurrentIndex(int index) { return false; }
    public String getUri(int index) { return null; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public boolean next(AdvanceReason reason) { return false; }
    public boolean previous() { return false; }
    public boolean isSameAs(Playlist other) { return false; }

    /** Reads and writes a playlist file in app storage. */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, epoch milliseconds. */
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String fileName) throws IOException { }
        public Playlist readPlaylist(Context context) { return null; }
        public void save(Context context, String fileName) throws IOException { }
        public boolean hasFailed() { return false; }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }

    /** Builds a playlist from a station's four arrays, expanding playlist links into their streams. */
    public static class PlaylistExpander
    {
        public String id;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String genre;
        public String version;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { }
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) { return this; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
