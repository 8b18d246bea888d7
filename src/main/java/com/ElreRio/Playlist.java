/*
 * Holds a station's tracks together with the index of the current one and the shuffle and repeat
 * modes, and moves that index for next and previous. PlaylistLoader stores a playlist as one JSON
 * object in a private app file and reads it back: load must reach FINISHED before readPlaylist
 * returns anything. PlaylistExpander builds a playlist from four parallel string arrays, fetching
 * each http or https playlist link and putting the streams it lists in its place. build gives null
 * once a link fails or the expander is cancelled. isExpandable tells callers in advance whether
 * such network work will be needed.
 */
package com.ElreRio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A station's list of tracks, with the track being played and the shuffle and repeat modes. */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /**
     * next uses the reason: only a completed track is repeated under ONE_TRACK, and only a manual
     * move wraps past the end when repeat is off.
     */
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

    /**
     * Package-visible so the loader and the expander can fill it directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Set only through setCurrentIndex, next and previous; the getters check it against the size
     * again before using it.
     */
    private int currentIndex = -1;
    /**
     * One generator shared by every playlist, used only for shuffle picks.
     */
    private static final Random random = new Random();

    /** True when any of the station's entries is a playlist link, which only the playlist manager expands. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        // Stops at the shorter of the two arrays, so extra entries in the longer one are never
        // checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistLink(files[i], AudioItem.Type.fromToken(types[i]))) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistLink(String file, AudioItem.Type type)
    {
        return type == AudioItem.Type.PLAYLIST_LINK && file != null
                && (file.startsWith("http://") || file.startsWith("https://"));
    }

    public static void validateState() { }

    public int size() { return items.size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() { return isValidIndex(currentIndex) ? currentIndex : -1; }

    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, compared with AudioItem.areSame.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the stored uri; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one. At the
     * end it wraps to the first when repeating all tracks or when the user asked, else it stays
     * and returns false. A completed track is played again when repeating one track.
     */
    public boolean next(AdvanceReason reason)
    {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // The index is left unchanged and true is returned, so the same track plays again; this
        // needs a valid current index.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // With a current track the pick skips it: size 5 and current 2 give nextInt(4) in
            // 0..3, and values from 2 up are shifted by one, giving 0, 1, 3 or 4. With no current
            // track any of the 5 can come up.
            int index = random.nextInt(isValidIndex(currentIndex) ? size - 1 : size);
            currentIndex = isValidIndex(currentIndex) && index >= currentIndex ? index + 1 : index;
            return true;
        }
        // From -1, meaning no current track, this moves to track 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping from the first to the last. */
    public boolean previous()
    {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // From the first track, or from no current track, this goes to the last one; shuffle and
        // repeat play no part here.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : size - 1;
        return true;
    }

    /**
     * Playlists match by id alone, so a playlist with a null id never matches any other.
     */
    public boolean isSameAs(Playlist other) { return other != null && id != null && id.equals(other.id); }

    /** Reads and writes a playlist file in app storage. */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread; read between the steps of the file I/O. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled before it starts returns quietly, with nothing read and no
            // exception.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel during the read returns without parsing, so state stays CANCELLED
                    // and readPlaylist later returns null.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp is required: a file without it throws JSONException and ends as
                // FAILED.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist read by load, or null when nothing was read. */
        public Playlist readPlaylist(Context context)
        {
            // Works only on the JSON kept by a load that finished.
            if (state != LoaderState.FINISHED || json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // A field saved as null is left out of the file by put, so the null fallback here
                // brings it back as null.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                result.version = json.optString("version", null);
                // An unknown mode or source name throws IllegalArgumentException, which is caught
                // below like a JSON error.
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Each item needs a uri and a type; title and description may be missing.
                    result.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.fromToken(item.getString("type"))));
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time of saving. */
        public void save(Context context, String fileName) throws IOException
        {
            // Unlike load, a cancelled save throws InterruptedIOException, so callers can tell it
            // did not write anything.
            if (!start()) {
                throw new InterruptedIOException("cancelled");
            }
            byte[] bytes;
            try {
                // The same time is written into the file and kept in the field.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                out.put("version", playlist.version);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.token));
                }
                out.put("items", array);
                // The whole file is built in memory before the file is opened, so a JSON error
                // leaves any earlier file untouched.
                bytes = out.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            // The last cancel check; once the file is opened the write goes ahead.
            if (state == LoaderState.CANCELLED) {
                throw new InterruptedIOException("cancelled");
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                os.write(bytes);
                finish(LoaderState.FINISHED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                os.close();
            }
        }

        /**
         * Check and set happen under one lock with finish, so neither method replaces a CANCELLED
         * state.
         */
        private synchronized boolean start()
        {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState end)
        {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean hasFailed() { return state == LoaderState.FAILED; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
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

        /**
         * Used as both the connect timeout and the read timeout for each link.
         */
        private static final int TIMEOUT_MILLIS = 5000;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;
        private volatile boolean cancelled;
        /**
         * Held while a link is being read, so that cancel on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not used here.
         */
        public PlaylistExpander(Context context) { }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per entry; a playlist link is replaced by the streams it lists, read over
         * the network, so this runs on a worker thread when the entries hold links.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            pending = false;
            running = true;
            try {
                // Stops at a cancel or at the first failed link. titles, descriptions and types
                // are read at the same index, so they must be at least as long as files.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    if (!isPlaylistLink(files[i], type)) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        List<String[]> streams = readLink(files[i]);
                        for (String[] stream : streams) {
                            // A non-empty station title wins. Otherwise the link's TitleN is used,
                            // or the empty station title when the link gives none. With an empty
                            // title and Title1=Jazz the track is named Jazz.
                            items.add(new AudioItem(stream[0], titles[i].length() > 0 || stream[1] == null ? titles[i] : stream[1],
                                    descriptions[i], AudioItem.Type.LIVE_STREAM));
                        }
                        // A link that yields no streams counts as a failure. A non-200 reply or a
                        // cancel inside readLink also gives an empty list.
                        failed = streams.isEmpty();
                    } catch (IOException e) {
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The streams a .pls or .m3u link lists, each as {url, its TitleN or null}. */
        private List<String[]> readLink(String link) throws IOException
        {
            List<String[]> streams = new ArrayList<String[]>();
            URL base = new URL(link);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            connection = conn;
            try {
                if (cancelled || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return streams;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                List<String> files = new ArrayList<String>();
                List<String> titles = new ArrayList<String>();
                List<String> lines = new ArrayList<String>();
                String line;
                // Reads both formats: PLS FileN and TitleN keys, matched without regard to case,
                // and M3U lines that are not empty, not a # comment, not a [section] header, and
                // either have no '=' or contain "://", as a URL with a query does.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    // A line that starts with '=' gets an empty key and goes to the M3U branch.
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    if (key.matches("file\\d+")) {
                        files.add(key.substring(4));
                        titles.add(null);
                        lines.add(line.substring(eq + 1).trim());
                    } else if (key.matches("title\\d+")) {
                        // A title whose number matches no earlier FileN entry is dropped. M3U
                        // entries record "" and so never get a title.
                        int n = files.indexOf(key.substring(5));
                        if (n >= 0) {
                            titles.set(n, line.substring(eq + 1).trim());
                        }
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && (eq < 0 || line.contains("://"))) {
                        files.add("");
                        titles.add(null);
                        lines.add(line);
                    }
                }
                for (int i = 0; i < lines.size(); i++) {
                    streams.add(new String[] { new URL(base, lines.get(i)).toString(), titles.get(i) });
                }
                return streams;
            } finally {
                conn.disconnect();
                // Cleared so that a later cancel does not disconnect a connection that is already
                // finished.
                connection = null;
            }
        }

        /** The playlist built, or null when expanding failed or was cancelled. */
        public Playlist build()
        {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Without its own folder, the playlist uses its name as the asset folder.
            playlist.folder = folder != null ? folder : name;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.version = version;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist starts with no current track, since its index is left at -1.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel()
        {
            // The flag is set before the disconnect, so the loops see it. The disconnect makes a
            // blocked response or read end with an IOException, which expand catches.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() { return cancelled; }
        /**
         * A cancelled expander is never reported as pending, even if it never ran.
         */
        public boolean isPending() { return pending && !cancelled; }
        public boolean isRunning() { return running; }
    }
}
