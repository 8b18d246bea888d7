/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * intents whose action strings start with ACTION_PREFIX, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so other components can query progress through the static readStatus helpers without binding to
 * the service. The static currentPlaylist links the actions: a load sets it, an expand reads it as
 * the base and replaces it, and a save writes it out. Cancel intents are intercepted in
 * onStartCommand on the main thread, which flags the running loader or expander; onHandleIntent
 * checks those flags after the work returns.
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

public class Radio138516_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.ElreRio.Radio138516.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the action strings, so receivers must read extras by
     * these exact constants rather than by building keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.ElreRio.PlaylistManager.";
    
    /**
     * Actions sent out to local receivers, as opposed to the request actions below, which this
     * service handles.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file that holds the persisted status under KEY_STATUS; it outlives any one
     * service instance and can be read through any ContextWrapper.
     */
    private static final String PLAYLISTMANAGER_PREFS_NAME = "com.ElreRio.Radio138516.PlaylistManager";
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Replaced by every load and save; volatile because onStartCommand and onDestroy on the main
     * thread write its state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a cancel intent; once set, every later load or expand handled by this same
     * instance reports as cancelled.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it
     * to fill EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist stays reachable from the static getters after this service instance
     * stops.
     */
    private static Playlist currentPlaylist;
    
    public Radio138516_PlaylistManager()
    {
        super("Radio138516_PlaylistManager");
    }
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context, Radio138516_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the data is
     * fresh enough; otherwise it returns null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND, or leaves LOADING unchanged when cancelled so the caller can detect the cancel.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field before loading so a cancel arriving on the main thread can mark this
        // exact loader as cancelled.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when the read finished.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
                {
                    boolean playlistOk = true;
                    long age = now - this.playlistStore.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a stored timestamp 90,000,000 ms
                    // old, the age exceeds the limit and the playlist is STALE; a negative age,
                    // meaning a timestamp in the future, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        playlistOk = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                    
                    if (playlistOk)
                    {
                        playlist = this.playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation, so it is notified even if the load is reported as
                        // cancelled afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the status that putStatus stored as an enum name and returns UNKNOWN when no status
     * was ever written; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader and written, and the result is reported as SAVED with a
     * saved broadcast, or as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, where onDestroy sees it, but onDestroy leaves it alone while
            // the status is SAVING so a save is not marked cancelled.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null)
            {
                try
                {
                    this.playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than a live instance, so they answer even when
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows already sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from this.status, so callers must call setStatus before this method;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left running on destroy, but a pending or running load is marked
        // cancelled, and the expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING)
        {
            // the playlist manager is being destroyed
            if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (this.expander != null)
        {
            if (this.expander.isPending() || this.expander.isRunning())
            {
                this.expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // returns true for the whole time this request is being handled.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                
                // A missing or empty filename fails before any loader is created, so playlistStore
                // still holds whatever an earlier request left in it.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // The cancel flags are checked after the load returns, because onStartCommand
                    // may set them while it runs; a cancel wins over a loaded result, which is
                    // then dropped without updating currentPlaylist.
                    if (this.cancelRequested ||
                            (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result is reported with the status loadPlaylist left behind, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons
                        // apart.
                        if (playlist == null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding needs a base from an earlier successful load or a call to
                // setCurrentPlaylist.
                Playlist basePlaylist = currentPlaylist;
                
                if (basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Each resource id defaults to 0, which is not a valid resource, so an intent
                    // missing one of these extras makes getStringArray throw
                    // Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because "".equals(null) is false; with the
                    // flag set, it reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    
                    if (this.cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel the
                            // expansion while it runs.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                
                                // The expanded playlist keeps the base playlist's metadata, and
                                // only its track list comes from the resource arrays.
                                this.expander.author = basePlaylist.author;
                                this.expander.genre = basePlaylist.genre;
                                this.expander.description = basePlaylist.description;
                                this.expander.version = basePlaylist.version;
                                
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // The main thread may cancel the expander during expand, so this is checked
                    // before the result is published.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // Reached only when no cancel was seen; when resources are null,
                            // expandedPlaylist stays null and the else branch reports
                            // ERROR_EXPANDING instead.
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // broadcast for the service to change the playlist
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast and before the
                            // optional save, so receivers see the EXPANDED broadcast first and any
                            // saved or error broadcast after it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                            
                            if (save)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is still
                // null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel reaches work that is already running; the cancel intent is still passed to super and
     * later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelRequested = true;
                
                if (this.playlistStore != null)
                {
                    // The loader is cancelled by writing its state directly, while the expander is
                    // cancelled through its cancel method.
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
