/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isExpanding can check progress from any ContextWrapper. A successful load or expand stores its
 * result in the static loadedPlaylist, which later EXPAND and SAVE requests use as input, so a
 * load has to succeed before either is useful. ACTION_CANCEL is caught in onStartCommand, which
 * marks the current loader and expander cancelled while the worker may still be busy.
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

public class Radio138503_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The loader and expander currently at work are volatile because onStartCommand and onDestroy
	 * read and cancel them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; sendError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS, so the status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Static, so it is shared by every instance: written by setLoadedPlaylist and by the loaded
     * and expanded broadcasts, and read as the input for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist loadedPlaylist;
	
	private static final String PREFIX = "com.ElreRio.Radio138503.PlaylistManager.";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.ElreRio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ElreRio.PlaylistManager.extra.STATUS";
	
    static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
			PREFIX + "broadcast.ERROR";
	
	public Radio138503_PlaylistManager()
	{
		super("Radio138503_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent r = new Intent(Radio138503_PlaylistManager.ACTION_LOAD, null, context, Radio138503_PlaylistManager.class);
		r.putExtra(Radio138503_PlaylistManager.EXTRA_FILENAME, filename);
		r.putExtra(Radio138503_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return r;
	}
	
	/**
	 * Returns the playlist, or null with a status that says why: NOT_FOUND, STALE or
	 * ERROR_LOADING, or no new status when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try
		{
			final long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null, with ERROR_LOADING after a failure; onHandleIntent checks for
			// cancellation itself.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			// An age below zero, from a timestamp later than now, also counts as stale. For
			// example, with maxAgeMillis 86400000 and a loader timestamp 90000000 ms before
			// currentTime, fileAge exceeds the limit and STALE is returned.
			final long fileAge = currentTime - loader.timestamp;
			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist body is read only after the age check passes, and AudioService is told
			// about it before the caller broadcasts it.
			Playlist loadedPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	/**
	 * Reads the status persisted by saveStatus and gives UNKNOWN when none has been stored;
	 * saveStatus stores enum names, which valueOf parses back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;	
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ElreRio.Radio138503.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						defaultStatus.name()));
		}
		return status;
	}

    public static String getPrefix()
    {
        return PREFIX;
    }
	
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio138503_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING before any write is
	 * tried. Otherwise the playlist is wrapped in a new loader, which onDestroy does not cancel
	 * while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;	
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * Every status change goes both to the field, which this instance's broadcasts read, and to
	 * SharedPreferences, which the static query methods read.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.ElreRio.Radio138503.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit blocks until the write is done, which is acceptable because every
				// setStatus call runs on the worker thread.
				editor.commit();
			}
		}	
	}
	
	/**
	 * A null filename or id is left out of the broadcast; receivers tell failures apart by
	 * EXTRA_STATUS.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);	
	}

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Radio138503_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Radio138503_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Radio138503_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving keeps its state while status is SAVING; an active load or
		// expand is marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent == null)
			return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
			// A null or empty filename fails at once with ERROR_LOADING, before any file access.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;			
			}
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading and takes priority over the result: even a
			// playlist that was read is dropped and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (loadedPlaylist != null)
				sendPlaylistLoaded(filename, loadedPlaylist);
			else
			{
				// The broadcast carries STALE, NOT_FOUND or ERROR_LOADING in EXTRA_STATUS so
				// receivers can tell the failure cases apart.
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_STATUS, status.name());
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			}
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
			// Expansion works on the static loadedPlaylist, so an earlier load or
			// setLoadedPlaylist call is needed; without one the request ends with ERROR_EXPANDING.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
				return;
			}
			final String sourceId = sourcePlaylist.id;
            final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs both the flag and a filename other than the empty string; a
            // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean resave = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, sourcePlaylist.id);
			}
            else if (sourcePlaylist != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.name);
                    if (expander != null)
					{
						final String[] filesArray = res.getStringArray(filesResId);
						final String[] titlesArray = res.getStringArray(titlesResId);
						final String[] descriptionsArray = res.getStringArray(descriptionsResId);
						final String[] trackTypesArray = res.getStringArray(trackTypesResId);
						// Copies the metadata so the expanded playlist keeps the source's
						// description, genre, author and version.
						expander.description = sourcePlaylist.description;
						expander.genre = sourcePlaylist.genre;
						expander.author = sourcePlaylist.author;
						expander.version = sourcePlaylist.version;
						expandedPlaylist = expander.expand(filesArray, titlesArray,
								descriptionsArray, trackTypesArray).build();
					}
                }
            }
			// A cancel that arrives during expand or build discards the result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, sourcePlaylist.id);
				return;
			}
			// Order matters here: status becomes EXPANDED, AudioService and receivers get the new
			// playlist, which also replaces loadedPlaylist, and only then is it saved, moving
			// status on to SAVED or ERROR_SAVING.
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				sendPlaylistExpanded(expandedPlaylist);
				if (resave)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, sourceId);
			}
		}
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever loadedPlaylist holds, meaning the last playlist that was loaded or
            // expanded.
            setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the worker
		// while onHandleIntent is still busy with an earlier request. The CANCEL intent itself is
		// still queued and is ignored there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendPlaylistLoaded(String filename, Playlist loadedPlaylist)
	{
		if (loadedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored statically because the broadcast carries only its filename
			// and id; receivers get it through getLoadedPlaylist.
			Radio138503_PlaylistManager.loadedPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio138503_PlaylistManager.loadedPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
