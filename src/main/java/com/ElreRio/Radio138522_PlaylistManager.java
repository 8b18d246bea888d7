package com.ElreRio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving the
 * {@link Playlist} in the background and informing the caller of the
 * results with local broadcasts.
 */
public class Radio138522_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. broadcastPlaylist and setCurrentPlaylist write
     * it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Every load and every save replaces it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so it holds for the
     * life of this instance. A new instance starts false.
     */
    private volatile boolean cancelRequested;

    public Radio138522_PlaylistManager() {
        super("Radio138522_PlaylistManager");
    }

    /**
     * Creates an {@link #actionLoadPlaylist} intent that accepts a playlist of any age
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(actionLoadPlaylist, null, context, Radio138522_PlaylistManager.class);
        intent.putExtra(extraPlaylistFilename, filename);
        // Zero means any age: loadPlaylist accepts every file when the limit is zero or less.
        intent.putExtra(extraMaxStalePlaylistAgeMillis, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress and an absent task are both left alone; only an active or pending
        // load is marked cancelled.
        if (PlaylistStatus.SAVING == status || fileTask == null) {
            // a running save is left to finish
        } else {
            if (fileTask.isRunning() || fileTask.isPending()) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (actionLoadPlaylist.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraPlaylistFilename);
                // When the extra is absent the limit is one day, 86,400,000 ms.
                final long maxStalePlaylistAgeMillis = intent.getLongExtra(extraMaxStalePlaylistAgeMillis, DEFAULT_STALE_PLAYLIST_AGE_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // then carries no filename for null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxStalePlaylistAgeMillis);
                // Cancellation is checked before the result. A cancelled loader counts as
                // cancelled, as does an expander from an earlier expand that was
                // cancelled.
                if (cancelRequested
                        || (fileTask != null && fileTask.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPlaylistNotLoadedBroadcast);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(extraStatus, status.name());
                    broadcastIntent.putExtra(extraPlaylistFilename, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastPlaylist(actionPlaylistLoadedBroadcast,
                            playlist, filename,
                            playlist.id);
                }
            } else if (actionExpandPlaylist.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so the null check and the expansion use the same playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = playlistToExpand.id;
                Playlist playlist = null;

                // All four extras must name existing string-array resources. A missing extra gives
                // 0, which getStringArray rejects with Resources.NotFoundException.
                final int filenamesRes = intent.getIntExtra(extraFilesResId, 0);
                final int titlesRes = intent.getIntExtra(extraTitlesResId, 0);
                final int descriptionsRes = intent.getIntExtra(extraDescriptionsResId, 0);
                final int typesRes = intent.getIntExtra(extraTypesResId, 0);

                final String filename = intent.getStringExtra(extraPlaylistFilename);
                // Saving needs a non-empty filename. A null name still passes here, and
                // savePlaylist then ends with ERROR_SAVING.
                final boolean thenSave = !"".equals(filename)
                        ? intent.getBooleanExtra(extraSaveAfterExpanding, false)
                        : false;

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filenamesRes);
                            final String[] titles = resources.getStringArray(titlesRes);
                            final String[] descriptions = resources.getStringArray(descriptionsRes);
                            final String[] types = resources.getStringArray(typesRes);
                            // take over the metadata of the original playlist
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.genre = playlistToExpand.genre;
                            expander.version = playlistToExpand.version;
                            playlist = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives during expand wins over any playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // broadcastPlaylist also makes the expanded playlist the current one, so a
                        // later save action writes the expanded version.
                        broadcastPlaylist(actionPlaylistExpandedBroadcast,
                                playlist, null,
                                playlist.id);
                    }
                    // Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (thenSave) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (actionSavePlaylist.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment. Null gives ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(extraPlaylistFilename));
            } else if (actionCancel.equals(action)) {
            }
        }
    }

    /**
     * @see #actionLoadPlaylist
     */
    private Playlist loadPlaylist(String playlistFilename, long maxStalePlaylistAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();

                fileTask.load(this, playlistFilename);

                // A loader that is cancelled or failed yields null. A cancelled one leaves the status
                // at LOADING; a failed one sets ERROR_LOADING.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    final long lastModified = fileTask.timestamp;
                    // For example, now = 1,000,000 and lastModified = 400,000 give age 600,000 ms,
                    // which is accepted when the limit is at least 600,000. A negative age,
                    // meaning a timestamp in the future, counts as STALE unless the limit is zero
                    // or less.
                    long age = now - lastModified;
                    if (maxStalePlaylistAgeMillis <= 0
                            || (age >= 0 && age <= maxStalePlaylistAgeMillis)) {
                        // Only a fresh file is built and made active. A stale one returns null
                        // with STALE.
                        playlist = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @see #actionSavePlaylist
     */
    private void savePlaylist(Playlist playlistToSave, String filenameString) {
        // A null playlist and a null or empty name are all rejected before any file work.
        if (playlistToSave == null || filenameString == null || "".equals(filenameString)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameString, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing fileTask with the save task lets onDestroy see SAVING and leave it running.
        fileTask = new Playlist.PlaylistLoader(playlistToSave);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.save(this, filenameString);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filenameString);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameString, null);
        }
    }

    /**
     * Keeps the playlist as the current one and broadcasts the given action
     *
     * @param forAction   The action to broadcast
     * @param playlist    The playlist to keep as the current one
     * @param filenameUri Optional filename extra
     * @param channelId   The playlist id extra
     */
    private void broadcastPlaylist(String forAction, Playlist playlist, CharSequence filenameUri, String channelId) {
        final Intent broadcastIntent;

        // A null playlist keeps the previous current one but is still broadcast.
        if (playlist != null){
            currentPlaylist = playlist;
        }

        broadcastIntent = new Intent();
        broadcastIntent.setAction(forAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (filenameUri != null) {
            broadcastIntent.putExtra(extraPlaylistFilename, filenameUri.toString());
        }
        broadcastIntent.putExtra(extraChannelId, channelId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filenameToSave) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPlaylistSavedBroadcast);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraPlaylistFilename, filenameToSave);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus newState) {
        status = newState;
        // Persisted so readStatus and the static checks can see it from other components.
        persistStatus(KEY_PLAYLIST_STATUS, newState);
    }

    private void persistStatus(final String itemName, final PlaylistStatus itemValue) {
        // This preference file name must match the one readStatus uses.
        final SharedPreferences settings = getSharedPreferences("com.ElreRio.Radio138522.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor;
        if (settings != null) {
            settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(itemName, itemValue.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows.
                settingsEditor.commit();
            }
        }
    }

    private void broadcastError(String errorFilename, String playlistId) {
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(actionErrorBroadcast);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stood at the failure, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcastIntent.putExtra(extraStatus, status.name());
        if (errorFilename != null) {
            broadcastIntent.putExtra(extraPlaylistFilename, errorFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extraChannelId, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request stops any running work and the service
        if (intent != null && actionCancel.equals(intent.getAction())) {
            // This runs on the main thread, so it can reach a load or expand that is already
            // running on the worker thread.
            cancelRequested = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent handles it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper target) {
        final PlaylistStatus playlistUnknown = PlaylistStatus.UNKNOWN;
        PlaylistStatus playlistStatus = playlistUnknown;

        final SharedPreferences settings = target.getSharedPreferences("com.ElreRio.Radio138522.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_PLAYLIST_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(settings.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper target) {
        PlaylistStatus status = readStatus(target);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoading(ContextWrapper target) {
        boolean loading;
        final PlaylistStatus status = readStatus(target);
        // EXPANDING also counts as loading.
        loading = PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper target) {
        PlaylistStatus status = readStatus(target);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    public static String getActionPrefix() {
        return "com.ElreRio.Radio138522.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlistFromActivity) {
        currentPlaylist = playlistFromActivity;
    }

    /**
     * Loads a Playlist ensuring its age is newer than a relative number of milliseconds from now
     */
    public static final String actionLoadPlaylist = "com.ElreRio.Radio138522.PlaylistManager.action.LOAD";
    /**
     * Expands the current in-memory {@link Playlist} with data from
     * string-array resources, and optionally saves it
     */
    public static final String actionExpandPlaylist = "com.ElreRio.Radio138522.PlaylistManager.action.EXPAND";
    /**
     * Saves the current in-memory {@link Playlist} to a file
     */
    public static final String actionSavePlaylist = "com.ElreRio.Radio138522.PlaylistManager.action.SAVE";
    /**
     * Cancels a running load, expand or save and stops the service
     */
    public static final String actionCancel = "com.ElreRio.Radio138522.PlaylistManager.action.CANCEL";
    /**
     * Event to broadcast when a Playlist has been loaded
     */
    public static final String actionPlaylistLoadedBroadcast = "com.ElreRio.Radio138522.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Event to broadcast when a Playlist has been expanded
     */
    public static final String actionPlaylistExpandedBroadcast = "com.ElreRio.Radio138522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Event to broadcast when a Playlist could not be loaded
     */
    public static final String actionPlaylistNotLoadedBroadcast = "com.ElreRio.Radio138522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Event to broadcast when a Playlist has been saved
     */
    public static final String actionPlaylistSavedBroadcast = "com.ElreRio.Radio138522.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Event to broadcast when an action fails or is cancelled
     */
    public static final String actionErrorBroadcast = "com.ElreRio.Radio138522.PlaylistManager.broadcast.ERROR";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Maximum age of a loaded Playlist when the Intent does not give one: one day
     */
    private static final long DEFAULT_STALE_PLAYLIST_AGE_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String extraPlaylistFilename = "com.ElreRio.PlaylistManager.extra.FILENAME";
    /**
     * Optional extra used to pass along to {@link #actionLoadPlaylist} how old
     * the loaded Playlist is allowed to be - in milliseconds; zero or less
     * accepts any age
     */
    private static final String extraMaxStalePlaylistAgeMillis = "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Optional extra used to pass along the resource ID of a String-array with
     * the filenames to expand the current Playlist with
     */
    public static final String extraFilesResId = "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Optional extra used to pass along the resource ID of a String-array with
     * the titles to expand the current Playlist with
     */
    public static final String extraTitlesResId = "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Optional extra used to pass along the resource ID of a String-array with
     * the descriptions to expand the current Playlist with
     */
    public static final String extraDescriptionsResId = "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Optional extra used to pass along the resource ID of a String-array with
     * the track-types to expand the current Playlist with
     */
    public static final String extraTypesResId = "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Optional extra used for saving an {@link #actionExpandPlaylist} result
     */
    public static final String extraSaveAfterExpanding = "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extraChannelId = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extraStatus = "com.ElreRio.PlaylistManager.extra.STATUS";
}
