/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, and reports each
 * outcome through local broadcasts and through a status string kept in private shared preferences.
 * onHandleIntent picks the job from the intent's action. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and stores it in the static currentPlaylist. EXPAND builds a new
 * playlist from four string-array resources on top of currentPlaylist and can save it afterwards.
 * SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand on the main thread,
 * so it can reach a running job through the volatile loader, expander and cancelled fields, while
 * the static status helpers let other components poll progress.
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

public class Radio138528_PlaylistManager extends IntentService
{
	/**
	 * Actions are prefixed with "com.ElreRio.Radio138528", which matches getActionPrefix().
	 * Extras below are prefixed with just "com.ElreRio". Senders and receivers must build keys
	 * the same way.
	 */
	private static final String ACTION_LOAD = ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ".PlaylistManager.action.CANCEL";
	
	/**
	 * Name of the private preferences file holding the single "STATUS" key, which setStatus writes
	 * and readStatus reads.
	 */
	private static final String SHARED_PREFS_FILENAME = "com.ElreRio.Radio138528.PlaylistManager";

	/**
	 * Broadcast actions are built as "com.ElreRio.Radio138528" + BROADCAST_PREFIX + one of the
	 * suffixes below. For example, ".ERROR" gives
	 * "com.ElreRio.Radio138528.PlaylistManager.broadcast.ERROR", which starts with
	 * getActionPrefix().
	 */
	private static final String BROADCAST_PREFIX = ".PlaylistManager.broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ".ERROR";
	
	private static final String EXTRA_FILENAME = ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = ".PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status, which the broadcasts report; other components see only
     * the copy saved to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so every later load or expand that this instance
     * handles takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Set in onCreate, before any intent is handled; every broadcast goes through it to receivers
	 * in this app only.
	 */
	private LocalBroadcastManager broadcastManager;
    
    public Radio138528_PlaylistManager()
    {
    	super("Radio138528_PlaylistManager");
    }
    
	/**
	 * Builds an explicit LOAD intent for this service. It passes a max age of 0, so loads started
	 * this way never report STALE. An intent without this extra gets a one-day limit in
	 * onHandleIntent instead.
	 */
	static Intent createLoadIntent(
		Context context, 
		String filename)
	{
		Intent intent = new Intent(
			"com.ElreRio.Radio138528" + 
			ACTION_LOAD, 
			null, 
			context, 
			Radio138528_PlaylistManager.class);
		
		intent.putExtra(
			"com.ElreRio" + EXTRA_FILENAME, 
			filename);
		
		// A max age of 0 disables the staleness check:
		intent.putExtra(
			"com.ElreRio" + EXTRA_MAX_AGE_MILLISECS, 
			(long)0);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
	 * status stays as the caller set it; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
		String filename, 
		long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so the age compares the file's timestamp with
				// the start of the load. A future timestamp gives a negative age, which also
				// counts as stale when a max age is set. For example, a max age of 86,400,000 with
				// a file written 90,000,000 ms earlier gives STALE and a null result.
				long nowMillisecs = System.currentTimeMillis();
				
				// Try to load from a file, first:
				playlistLoader.load(
					this, 
					filename);
				
				if (!playlistLoader.isCancelled() && 
					!playlistLoader.hasFailed())
				{
					long ageMillisecs = 
						nowMillisecs - 
						playlistLoader.timestamp;
	
					if (maxAgeMillisecs > 0 && 
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
			        	// The playlist is read only for a fresh file, and AudioService receives it
			        	// before onHandleIntent sends any broadcast.
			        	playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
			        	AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!playlistLoader.isCancelled())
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
		
		return playlist;
	}
	
	/**
	 * Reads the saved status through any ContextWrapper and returns UNKNOWN when the key was never
	 * written. A stored string that names no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        	SHARED_PREFS_FILENAME, 
        	Context.MODE_PRIVATE);
        
        if (sharedPreferences != null && 
        	sharedPreferences.contains("STATUS"))
        {
        	status = PlaylistStatus.valueOf(sharedPreferences.getString(
        		"STATUS", 
        		PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
	
	/**
	 * Shared start of this service's action and broadcast strings, trailing dot included, for
	 * receivers that filter on it.
	 */
	public static String getActionPrefix()
	{
		return "com.ElreRio.Radio138528.PlaylistManager.";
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
    	// During a save, playlistLoader holds the saver, so the SAVING check keeps teardown from
    	// marking a save in progress as cancelled.
    	if (status != PlaylistStatus.SAVING &&
    		playlistLoader != null &&
    		(playlistLoader.isPending() || 
    		playlistLoader.isRunning()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		
    	if (playlistExpander != null &&
    		(playlistExpander.isPending() || 
    		playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}
    	
        super.onDestroy();
    }
    
	static void setCurrentPlaylist(
		Playlist playlist)
	{
		currentPlaylist = playlist;
	}
    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    
	/**
	 * Returns true for both LOADING and EXPANDING, so an expand counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return 
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true for SAVING and EXPANDING, but not for LOADING.
	 */
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
    
    
	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before the
	 * step that follows sends its broadcast.
	 */
	private void saveStatus(
		String key,
		PlaylistStatus value)
	{
        SharedPreferences sharedPreferences = getSharedPreferences(
        	SHARED_PREFS_FILENAME, 
        	Context.MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null)
            {
                editor.putString(
                	key, 
                	value.name());
                
                editor.commit();
            }
        }
	}
	
	/**
	 * Keeps the field and the saved copy in step; every status change after construction goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        
		saveStatus("STATUS", status);
	}
	

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        
        if (("com.ElreRio.Radio138528" + ACTION_LOAD).equals(action))
        {
        	// LOADING is saved before any check, so pollers see the job as started even when the
        	// filename then turns out to be empty.
        	setStatus(PlaylistStatus.LOADING);
        	
            final String filename = intent.getStringExtra("com.ElreRio" + EXTRA_FILENAME);
            // Callers that leave out the max-age extra get a limit of one day, 86,400,000 ms.
            final long maxAgeMillisecs = intent.getLongExtra(
            	"com.ElreRio" + EXTRA_MAX_AGE_MILLISECS,
            	(long)1000 * 60 * 60 * 24); // 1 day
            
            if (filename == null || 
            	"".equals(filename))
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	sendErrorBroadcast(filename, null);
            }
            else
            {
	        	Playlist playlist = loadPlaylist(
	        		filename, 
	        		maxAgeMillisecs);
	        	
	    		// Cancellation is checked after loadPlaylist returns, using the service flag and
	    		// both workers' own state. A CANCEL that arrives during the load, or an expander
	    		// left cancelled by an earlier EXPAND, overrides even a successful load, and the
	    		// loaded playlist is dropped.
	    		if (cancelled ||
	    			(playlistLoader != null && 
    				playlistLoader.isCancelled()) ||
    				(playlistExpander != null && 
	        		playlistExpander.isCancelled()))
	    		{
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            sendErrorBroadcast(filename, null);
	    		}
	    		else
	    		{
		            // A null playlist covers not-found, stale and read errors. The NOT_LOADED
		            // broadcast carries the status that loadPlaylist set, so receivers can tell
		            // these cases apart.
		            if (playlist == null)
		            {
		                Intent broadcastIntent = new Intent();
		                
		                broadcastIntent.setAction(
		                	"com.ElreRio.Radio138528" + 
		                	BROADCAST_PREFIX + 
		                	BROADCAST_PLAYLIST_NOT_LOADED);
		                
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra(
		                	"com.ElreRio" + EXTRA_STATUS, 
		                	status.name());
		                
		                broadcastIntent.putExtra(
		                	"com.ElreRio" + EXTRA_FILENAME,
		                	filename);
		                
		                broadcastManager.sendBroadcast(broadcastIntent);
		            }
		            else if (playlist != null)
		            {
		                Intent broadcastIntent = new Intent();
		                
		                broadcastIntent.setAction(
		                	"com.ElreRio.Radio138528" +
		                	BROADCAST_PREFIX + 
		                	BROADCAST_PLAYLIST_LOADED);
		                
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                
		        		// currentPlaylist is replaced before the broadcast goes out, so receivers
		        		// of PLAYLIST_LOADED can read it through getCurrentPlaylist.
		        		Radio138528_PlaylistManager.currentPlaylist = playlist;
		        		
		                broadcastIntent.putExtra(
		                	"com.ElreRio" + EXTRA_FILENAME, 
		                	filename);
		                
		                broadcastIntent.putExtra(
		                	"com.ElreRio" + EXTRA_PLAYLIST_ID, 
		                	playlist.id);
		                
		                broadcastManager.sendBroadcast(broadcastIntent);
		            }
	    		}
            }
        }
        else if (("com.ElreRio.Radio138528" + ACTION_EXPAND).equals(action))
        {
        	// EXPAND needs a currentPlaylist from an earlier LOAD or from setCurrentPlaylist.
        	// Without one it fails at once, and its error broadcast has neither a filename nor an
        	// id.
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist currentPlaylist = Radio138528_PlaylistManager.currentPlaylist;
        	
        	if (currentPlaylist == null)
        	{
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            sendErrorBroadcast(null, null);
	            return;
        	}
        	
        	String playlistId = currentPlaylist.id;
        	
            final int filesResId = intent.getIntExtra(
            	"com.ElreRio" + EXTRA_FILES_RES_ID, 
            	0);
            
            final int titlesResId = intent.getIntExtra(
            	"com.ElreRio" + EXTRA_TITLES_RES_ID, 
            	0);
            
            final int descriptionsResId = intent.getIntExtra(
            	"com.ElreRio" + EXTRA_DESCRIPTIONS_RES_ID, 
            	0);
            
            final int trackTypesResId = intent.getIntExtra(
            	"com.ElreRio" + EXTRA_TRACK_TYPES_RES_ID, 
            	0);
            
            final String filename = intent.getStringExtra("com.ElreRio" + EXTRA_FILENAME);
            
            // Saving after expansion is off unless the extra asks for it, and an empty filename
            // turns it off. A null filename still passes this check and is then rejected by
            // savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = (
            	"".equals(filename) ? false : intent.getBooleanExtra(
            		"com.ElreRio" + EXTRA_SAVE_AFTER_EXPANDING, 
            		false));
            
            Playlist expandedPlaylist;
            
            if (cancelled)
            {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            sendErrorBroadcast(null, currentPlaylist.id);
	            expandedPlaylist = null;
            }
            else
            {
	        	Resources resources = getResources();
	        	
	        	if (resources != null)
	        	{
	        		// Each EXPAND creates a new expander, seeded with the current playlist's id
	        		// and name and, below, its author, genre, description and version.
	        		playlistExpander = new Playlist.PlaylistExpander(
	            		currentPlaylist.id,
	            		currentPlaylist.name);
	        		
	        		if (playlistExpander != null)
	        		{
			            String[] files = resources.getStringArray(filesResId);
			            String[] titles = resources.getStringArray(titlesResId);
			            String[] descriptions = resources.getStringArray(descriptionsResId);
			            String[] trackTypes = resources.getStringArray(trackTypesResId);
			            
			            playlistExpander.author = currentPlaylist.author;
			            playlistExpander.genre = currentPlaylist.genre;
			            playlistExpander.description = currentPlaylist.description;
			            playlistExpander.version = currentPlaylist.version;
			            
			        	expandedPlaylist = (
			        		playlistExpander.expand(
				        		files, 
				        		titles, 
				        		descriptions, 
				        		trackTypes))
			        	.build();
	        		}
	        		else
	        		{
	        			expandedPlaylist = null;
	        		}
	        	}
	        	else
	        	{
	        		expandedPlaylist = null;
	        	}
            }
            
    		// A cancelled expander wins over any result, so a CANCEL during expansion discards
    		// whatever expand built. The error carries the id captured before expansion began.
    		if (playlistExpander != null && 
        		playlistExpander.isCancelled())
    		{
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            sendErrorBroadcast(null, playlistId);
    		}
            else if (expandedPlaylist == null)
            {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            sendErrorBroadcast(null, playlistId);
            }
            else
            {
	        	// AudioService receives the expanded playlist before the EXPANDED broadcast.
	        	// currentPlaylist is then replaced, so a later SAVE writes the expanded version.
	        	setStatus(PlaylistStatus.EXPANDED);
	        	
	        	AudioService.onPlaylistExpanded(expandedPlaylist);
	        	
	            if (expandedPlaylist != null)
	            {
	                Intent broadcastIntent = new Intent();
	                
	                broadcastIntent.setAction(
	                	"com.ElreRio.Radio138528" +
	                	BROADCAST_PREFIX + 
	                	BROADCAST_PLAYLIST_EXPANDED);
	                
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                
	        		Radio138528_PlaylistManager.currentPlaylist = expandedPlaylist;
	        		
	                broadcastIntent.putExtra(
	                	"com.ElreRio" + EXTRA_PLAYLIST_ID,
	                	expandedPlaylist.id);
	                
	                broadcastManager.sendBroadcast(broadcastIntent);
	            }
	            
	            // The save runs on the same worker thread, so the status moves from EXPANDED to
	            // SAVING and then to SAVED or ERROR_SAVING, and the matching broadcast follows the
	            // EXPANDED one.
	            if (saveAfterExpanding)
	            {
	            	savePlaylist(
	            		expandedPlaylist, 
	            		filename);
	            }
            }
        }
        else if (("com.ElreRio.Radio138528" + ACTION_SAVE).equals(action))
        {
        	// SAVE writes whatever currentPlaylist holds at this moment; if it holds nothing,
        	// savePlaylist reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	
            savePlaylist(
            	currentPlaylist, 
            	intent.getStringExtra("com.ElreRio" + EXTRA_FILENAME));
        }
    }

    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL handled here can reach a
     * job already inside onHandleIntent. The CANCEL intent is still passed to super and queued,
     * but no branch of onHandleIntent matches it. stopSelf then ends the service, and onDestroy
     * runs its own cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
	        String action = intent.getAction();
	        
	        if (("com.ElreRio.Radio138528" + ACTION_CANCEL).equals(action))
	        {
	    		cancelled = true;
	    		
	        	if (playlistLoader != null)
	        	{
	        		// The loader is cancelled by setting its state directly, while the expander
	        		// has its own cancel method.
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	
	        	if (playlistExpander != null)
	        	{
	        		playlistExpander.cancel();
	        	}
	        	
		        this.stopSelf();
	        }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Called by SAVE and by EXPAND when save-after-expanding is set. A null playlist, or a null or
     * empty filename, fails with ERROR_SAVING before any file is touched.
     */
    private void savePlaylist(
    	Playlist playlist, 
    	String filename)
    {
        if (playlist == null || 
        	filename == null || 
        	"".equals(filename))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else
        {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// The save reuses the playlistLoader field, so CANCEL in onStartCommand and the check
        	// in onDestroy reach the saver through the same reference.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	
        	if (playlistLoader != null)
        	{
	            try
	            {
	            	playlistLoader.save(
	            		this, 
	            		filename);
	            	
	            	// SAVED and the PLAYLIST_SAVED broadcast follow only a save call that returned
	            	// without an IOException.
	            	setStatus(PlaylistStatus.SAVED);
	            	
	            	sendSavedBroadcast(filename);
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
	                sendErrorBroadcast(filename, null);
	            }
        	}
        }
    }
    
    /**
     * Always carries the current status name, and adds the filename and playlist id only when they
     * are non-null. Receivers must treat both extras as optional and use the status to tell which
     * job failed.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(
        	"com.ElreRio.Radio138528" +
        	BROADCAST_PREFIX + 
        	BROADCAST_ERROR);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(
        	"com.ElreRio" + EXTRA_STATUS, 
        	status.name());
        
        if (filename != null)
        {
	        broadcastIntent.putExtra(
	        	"com.ElreRio" + EXTRA_FILENAME, 
	        	filename);
        }
        
        if (playlistId != null)
        {
	        broadcastIntent.putExtra(
	        	"com.ElreRio" + EXTRA_PLAYLIST_ID, 
	        	playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the filename; unlike the error broadcast, it has no status extra.
     */
    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(
        	"com.ElreRio.Radio138528" +
        	BROADCAST_PREFIX + 
        	BROADCAST_PLAYLIST_SAVED);
        
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(
        	"com.ElreRio" + EXTRA_FILENAME, 
        	filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
