/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it to a file, one queued intent at a time, and reports each
 * outcome through local broadcasts. Every status change goes through setStatus, which also writes
 * it to SharedPreferences, so the static getStatus and is… helpers can report progress even when
 * no service instance is running. The working playlist lives in a static field: a successful load
 * or expand replaces it, and later EXPAND and SAVE intents read it, so an expand needs a prior
 * load or setCurrentPlaylist. A CANCEL intent is caught in onStartCommand and marks the running
 * loader or expander as cancelled; the worker checks this after each step.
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

public class Radio138518_PlaylistManager extends IntentService
{	
	// Intent actions
	private static final String ACTION_PREFIX = "com.ElreRio.Radio138518.PlaylistManager.";
	/**
	 * Each action is matched in onHandleIntent; CANCEL is also matched earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX +
			"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + 
			"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX +
			"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX +
			"action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + 
			"broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
			"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
			"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX +
			"ERROR";
	
	// Extras use a prefix without the station number
	private static final String EXTRA_PREFIX = "com.ElreRio.PlaylistManager.";
	
	// Extras for intents that LOAD, EXPAND or SAVE playlists
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
			"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"extra.TRACK_TYPES_RES_ID";
	
	// Broadcast extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + 
			"extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
			"extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + 
			"extra.STATUS";
	
	// Persistence
	private static final String PERSISTENCE_NAME = "com.ElreRio.Radio138518.PlaylistManager";
	/**
	 * The stored value is the enum's name(), which getStatus parses back with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand sets the cancel flags on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty,
	 * and is still there for later EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist;

	public Radio138518_PlaylistManager() 
	{
		super("Radio138518_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio138518_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	/**
	 * Returns null when the data is stale, the file is missing, loading fails or loading was
	 * cancelled. On cancel the status is left at LOADING, and the caller changes it to
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
	    Playlist result = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null)
	    {
	    	try 
	    	{
	    		// The time is read before loading, so the age is measured from when the request
	    		// started. Example: with maxAgeMillis 3600000 and a timestamp two hours old,
	    		// ageMillis is 7200000, which exceeds the limit, so the status becomes STALE. A
	    		// timestamp in the future gives a negative age and is also STALE.
	    		long nowMillis = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.hasFailed()) 
	    		{
	    			long ageMillis = nowMillis - loader.timestamp;
	    			if (maxAgeMillis > 0L && 
	    				(ageMillis < 0L || ageMillis > maxAgeMillis))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	    	    		result = loader.readPlaylist(this);
	    	    		// Not interrupted and not too old, so keep what was loaded
	    	    		setStatus(PlaylistStatus.FRESH);
	    	    		// The audio service gets the playlist before onHandleIntent stores it and
	    	    		// sends the LOADED broadcast.
	    	    		AudioService.onPlaylistLoaded(result);
	    			}
	    		}
	    		else if (loader.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
				setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
	    
	    return result;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PERSISTENCE_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * Returns the same text as ACTION_PREFIX.
	 */
	public static String getActionPrefix()
	{
		return "com.ElreRio.Radio138518.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
	 * broadcast. Only a successful save returns early and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
	    if (playlist != null && filename != null && !"".equals(filename))
	    {
		    setStatus(PlaylistStatus.SAVING);
		    // The loader field is reused for saving. onDestroy does not cancel it while the status
		    // is SAVING.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null)
		    {
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
		    }
	    }
	    
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * The field serves this instance's broadcasts, and the stored copy serves the static queries.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
    }
	
    private void broadcastPlaylistSaved(String filename) 
    {
	    Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
		SharedPreferences preferences = getSharedPreferences(PERSISTENCE_NAME, 
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows.
				editor.commit();
			}
		}
    }

    private void broadcastError(String filename, String playlistId) 
    {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the status name to learn which failure or cancellation happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status != null)
		{
			result = (status == PlaylistStatus.EXPANDING);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status != null)
		{
			result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status != null)
		{
			result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
		return result;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	/**
	 * A running save is left to finish. A pending or running load or expansion is marked
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
	    super.onDestroy();
	}

	/**
	 * Runs on the service's worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so even a bad request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority, so a playlist read while a cancel arrived is
					// thrown away.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent answerIntent = new Intent();
							answerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load.
							currentPlaylist = loadedPlaylist;
							answerIntent.putExtra(EXTRA_FILENAME, filename);
							answerIntent.putExtra(EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(answerIntent);
						}
					}
					else
					{
						Intent answerIntent = new Intent();
						answerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING. If the load was stopped without a failure, it stays
						// LOADING.
						answerIntent.putExtra(EXTRA_STATUS, status.name());
						answerIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(answerIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				// EXPANDING is stored before checking that there is a playlist to expand. With
				// none, the status ends as ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null)
				{
					String id = currentPlaylist.id;
					
					// A missing resource-id extra gives 0, which is then passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only by the extra, and an empty filename turns it off.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is kept in the field so onStartCommand and
								// onDestroy can cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.name);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expander gets only the id and name at construction; the
									// rest of the metadata is copied here.
									Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.genre = currentPlaylist.genre;
									playlistExpander.version = currentPlaylist.version;
									expandedPlaylist = playlistExpander
											.expand(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}

					// Checked after expanding, so a result built during a cancel is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						// The audio service gets the expanded playlist before the broadcast is
						// sent and before currentPlaylist is replaced.
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent answerIntent = new Intent();
							answerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							answerIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(answerIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// SAVING is set here and again inside savePlaylist, so the status is SAVING even
				// when the arguments are rejected.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel reaches the loader or
	 * expander while the worker is still busy. The cancel intent is then queued like any other and
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
