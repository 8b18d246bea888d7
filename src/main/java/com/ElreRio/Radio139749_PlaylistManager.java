/*
 * Runs playlist loading, expansion and saving as queued work on the service's worker thread, one
 * intent at a time, and reports results through local broadcasts whose actions start with the
 * action prefix. A load reads a file through PlaylistLoader, checks its age and stores the result
 * in the static current playlist. An expand takes that current playlist, fills it from
 * string-array resources through PlaylistExpander and may then save it, and a save writes the
 * current playlist through PlaylistLoader. Each step records a PlaylistStatus in a field and in
 * shared preferences, so the static is-queries can read progress from any context. Cancel intents
 * are acted on in onStartCommand, before they reach the queue.
 */
package com.ElreRio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ElreRio.Playlist.PlaylistExpander;
import com.ElreRio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio139749_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.ElreRio.Radio139749.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.ElreRio.Radio139749.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.ElreRio.Radio139749.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ElreRio.Radio139749.PlaylistManager.action.SAVE";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.ElreRio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ElreRio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared by every instance and by callers through the static getter and setter; an expand or
     * save works on whatever this holds, so a load or setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile,
     * as for the worker and status fields below.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * The status that broadcastError and the not-loaded broadcast report, so it has to be set
     * before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio139749_PlaylistManager() {
        super("Radio139749_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so the file is used however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio139749_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Returns the read playlist only when the file loaded and is fresh enough; other outcomes
     * return null and leave the reason in the status (STALE, NOT_FOUND or ERROR_LOADING), while a
     * plain cancel leaves the status for the caller to set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) return null;

        Playlist ret = null;
        try {
            // Taken before load() so the time spent opening does not add to the file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // loader is cancelled or interrupted
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: now 10,000 and timestamp 4,000 give age 6,000, which passes a max age
                // of 8,000 but is STALE for 5,000; a timestamp later than now gives a negative
                // age, which is STALE unless the check is off.
                long age = now - playlistLoader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    ret = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(ret);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Returns UNKNOWN when the preference file or the STATUS key is absent; the stored text is the
     * enum name written by writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.ElreRio.Radio139749.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Every broadcast action is this prefix plus a "broadcast." suffix, so receivers must filter
     * on the same strings.
     */
    public static String getActionPrefix() {
        return "com.ElreRio.Radio139749.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException from save all end in
     * ERROR_SAVING and an error broadcast; only a completed save reaches SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy together, so the static queries and the
     * broadcasts see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ElreRio.Radio139749.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so a caller waiting on either step sees the service as
     * busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so stopping the service does not cut a save
        // short; a loader still loading or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        // Status goes to LOADING first so isLoading reports true while the file is read.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit is one day in milliseconds; createLoadIntent sets 0
            // instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load so a cancel that arrived during it turns the result into
            // CANCELLED_LOADING, even when a playlist was read.
            if (cancelled || this.playlistLoader != null && playlistLoader.isCancelled() ||
                    this.playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers that
                    // call getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, such as STALE or NOT_FOUND.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = partialPlaylist.id;
            // The four string-array ids name parallel arrays that are handed together to the
            // expander.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a filename other than empty; a null
            // filename passes this test but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylist.id);
            } else if (partialPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new PlaylistExpander(partialPlaylist.id,
                            partialPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata the expander does not take in its constructor is copied from
                        // the partial playlist so the built playlist keeps it.
                        playlistExpander.description = partialPlaylist.description;
                        playlistExpander.author = partialPlaylist.author;
                        playlistExpander.genre = partialPlaylist.genre;
                        playlistExpander.version = partialPlaylist.version;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel from onStartCommand during the expand wins over any built result.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then the current playlist is replaced and announced,
                // and only then does the optional save run, moving the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the current playlist, so a load or expand must have set it; with none,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // at once instead of waiting behind the running intent; super still queues the cancel
        // intent, whose branch in onHandleIntent does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // Stopping the service also runs onDestroy, which cancels any worker still running or
            // pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
