/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so other components can check progress
 * through the static readStatus helpers without binding to the service. The static loadedPlaylist
 * links the requests: LOAD stores the playlist it reads, EXPAND reads it and replaces it with the
 * expanded result, and SAVE writes whatever it holds. EXPAND and SAVE therefore need an earlier
 * successful LOAD or a setLoadedPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the work that is running.
 */
package com.ElreRio;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio138514_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string in this class starts with this prefix, while extra keys
     * use a shorter one without the class part.
     */
    public static String getActionPrefix() { return "com.ElreRio.Radio138514.PlaylistManager."; }

    public Radio138514_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio138514_PlaylistManager");
    }

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, or the reverse, so each thread must see the other's latest
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and stopSelf is called straight after, so it is not cleared
     * for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; a later EXPAND or SAVE may run in a new instance.
     */
    private static Playlist loadedPlaylist;

    /**
     * Keeps the field and the stored copy in step; every caller runs on the worker thread, so the
     * blocking commit in saveStatus never stalls the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ElreRio.Radio138514.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from
     * status.name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.ElreRio.Radio138514.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These helpers read the stored status rather than the instance field, so any Activity or
     * other ContextWrapper in the app can use them while the service runs or after it stops.
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(android.content.ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Carries the current status name so a receiver can tell which step failed; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Bad input is rejected with ERROR_SAVING before a loader is built. The loader is kept in the
     * field so that CANCEL and onDestroy can reach it; only IOException is caught here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only on the FRESH path; the STALE, NOT_FOUND and ERROR_LOADING paths
     * leave the result null. A cancelled loader that has not failed changes no status here, and
     * the caller handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. With
                // maxAgeMillis 86,400,000 and a timestamp 7,200,000 ms before now, age is
                // 7,200,000 and the playlist is FRESH; a timestamp 90,000,000 ms before now, or
                // any time after now, gives STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Passing 0 as the maximum age makes loadPlaylist accept a stored playlist of any age,
     * overriding the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(android.content.Context context, String filename) {
        Intent intent = new Intent("com.ElreRio.Radio138514.PlaylistManager.action.LOAD", null, context,
                Radio138514_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override public void onCreate() { super.onCreate(); broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); }

    /**
     * This runs on the main thread while the worker may be busy. CANCEL is therefore handled here
     * at once instead of waiting in the queue. All intents, CANCEL included, still go to super,
     * which queues them for onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ElreRio.Radio138514.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so a save in progress is not marked cancelled; a
        // load that is still pending or running is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            if ("com.ElreRio.Radio138514.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when
                // the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel seen after loading turns the outcome into CANCELLED_LOADING even if
                    // a playlist was read, and the static playlist is left as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The static playlist is replaced only on success, so a failed load keeps the
                    // previous one available to EXPAND and SAVE.
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intentResult = new Intent();
                            intentResult.setAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(loadedPlaylist);
                            intentResult.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
                            intentResult.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(intentResult);
                        }
                    } else {
                        Intent intentResult = new Intent();
                        intentResult.setAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        intentResult.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
                        intentResult.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intentResult);
                    }
                }
            } else if ("com.ElreRio.Radio138514.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four ids default to 0, so the caller must supply all four string-array
                    // resource ids; the arrays go to expand in the order files, titles,
                    // descriptions, track types.
                    int filesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is set and the filename is not empty. A
                    // missing (null) filename still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false :
                            intent.getBooleanExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // These fields are copied by hand because the expander
                                    // constructor takes only the id and name.
                                    expander.author = playlist.author;
                                    expander.version = playlist.version;
                                    expander.genre = playlist.genre;
                                    expander.description = playlist.description;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand outranks any result, and the static playlist is not
                    // replaced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Order on success: EXPANDED status, AudioService notified, static playlist
                    // replaced, broadcast sent, then the optional save. A SAVED or ERROR_SAVING
                    // status therefore follows EXPANDED.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            result.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {  //  if playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ElreRio.Radio138514.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds, which is the last loaded or expanded
                // playlist; when it is null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ElreRio.Radio138514.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}
