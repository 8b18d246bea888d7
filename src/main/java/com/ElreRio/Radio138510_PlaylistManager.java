/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action string: LOAD
 * goes through loadPlaylist, EXPAND builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the held playlist through savePlaylist. Each step
 * records its PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. The current playlist sits in a
 * static field shared across instances, and CANCEL is handled in onStartCommand on the main thread
 * by flagging the running loader or expander.
 */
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

public class Radio138510_PlaylistManager extends IntentService {

    /**
     * This prefix matches the action and broadcast names. Extra keys use
     * "com.ElreRio.PlaylistManager.extra.", which this prefix does not produce.
     */
    public static String getPrefix() {
    	return "com.ElreRio.Radio138510.PlaylistManager.";
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and every save, so the main thread cancels whichever one ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; set by a successful load or expand or by
     * setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    public Radio138510_PlaylistManager() {
        super("Radio138510_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because any maxAgeMillis <= 0
     * accepts every timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.ElreRio.Radio138510.PlaylistManager.action.LOAD", null, context, Radio138510_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); // no age limit
		return intent;
    }
    
    /**
     * Reads the persisted status rather than the field, so callers without the service instance
     * can check it; the value is whatever setStatus last committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
 
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so it must be set before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled unless the status is SAVING, so
        // an unfinished load is stopped while a save is left alone; the same field holds both
        // kinds of loader.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ElreRio.Radio138510.PlaylistManager.action.LOAD".equals(action)) {

                // Status is committed before the extras are read, so pollers see LOADING for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with whatever
                // filename was given.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the result: even when loadPlaylist returned a
                    // playlist, a CANCEL that arrived during the load yields CANCELLED_LOADING and
                    // an ERROR broadcast instead of PLAYLIST_LOADED.
                    boolean cancelled = (this.cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander !=null) && expander.isCancelled())
                        );
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        // Only this path publishes the playlist as loadedPlaylist, inside
                        // sendPlaylistLoaded.
                        sendPlaylistLoaded(filename, playlist);
                    } else {
                        // Here the status is whatever loadPlaylist left. That is STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        sendPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                

            } else if ("com.ElreRio.Radio138510.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static playlist, so nothing is expanded until a load
                // has succeeded or setLoadedPlaylist was called.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // Kept so error broadcasts name the playlist that was meant to be expanded.
                    String oldPlaylistId = playlist.id;
                    // A missing id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing here catches it.
                    int filesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID",0);
	                int titlesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptionsResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
            	    String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the boolean extra true
                    // the save still runs and savePlaylist reports ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expPlaylist = null;
                    // Checked before any resource is read, so a CANCEL that came earlier skips the
                    // work.
                    boolean cancelled = this.cancelled;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylistId);

                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
	                        // Stored in the field before expand runs, so onStartCommand or
	                        // onDestroy can cancel it mid-expansion.
	                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                        if (this.expander != null) {
		                        String[] files = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] types = resources.getStringArray(trackTypesResId);
		                        expander.author = playlist.author;
		                        expander.description = playlist.description;
		                        expander.genre = playlist.genre;
		                        expander.version = playlist.version;
		                        expPlaylist = expander.expand(files, titles, descriptions, types).build();
	                        }
                        }
                    }

                    // Rechecked after expand, so a cancel that landed during expansion discards
                    // expPlaylist.
                    cancelled = ((expander != null) && expander.isCancelled());
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylistId);

                    } else if (expPlaylist != null) {
                        // Order matters: status first, then AudioService, then the broadcast,
                        // which also makes expPlaylist the loadedPlaylist, and the save last,
                        // which uses expPlaylist directly.
                        setStatus(PlaylistStatus.EXPANDED);

                        // send event to audio service: we expanded playlist
                        AudioService.onPlaylistExpanded(expPlaylist);
                        // broadcast that the playlist was expanded
                        sendPlaylistExpanded(expPlaylist);
                        // now save playlist, only if we successfully expanded it!
                        if (saveAfterExpanding) {
                            savePlaylist(expPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, oldPlaylistId);
                    }
                } else {
                    // With no playlist held, the error carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                    

            } else if ("com.ElreRio.Radio138510.PlaylistManager.action.SAVE".equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
            	String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
                // A null held playlist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);

            } else if ("com.ElreRio.Radio138510.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with earlier work.
        if ((intent != null) && "com.ElreRio.Radio138510.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // cancel all actions
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by IntentService, and onHandleIntent has no work for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so a receiver calling getLoadedPlaylist already gets
            // this playlist.
            loadedPlaylist = playlist;
            intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can turn the status name back into a value with PlaylistStatus.valueOf.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the held playlist with the expanded one, so a later SAVE writes the
            // expanded version.
            loadedPlaylist = playlist;
            intent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every path that is not cancelled
     * sets a status, while a cancelled load leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // cancelled
                } else if (loader.hasFailed()) {
                    // failed to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file written 90000000 ms before
                    // now, age exceeds the limit and the result is STALE with null returned; a
                    // timestamp in the future gives a negative age and is also stale unless
                    // maxAgeMillis <= 0.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // send it to audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;

    }

    /**
     * Success returns early after the SAVED broadcast; rejected input and an IOException both fall
     * through to ERROR_SAVING and an error broadcast with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
	                return;

                } catch (IOException exc) {
                    exc.printStackTrace();
                    // fall through
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * The STATUS extra is read at send time, so callers set the status before calling this.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.ElreRio.Radio138510.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status was ever stored; a stored name missing from
        // PlaylistStatus makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = null;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ElreRio.Radio138510.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                name = preferences.getString("STATUS", status.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
	}

}
