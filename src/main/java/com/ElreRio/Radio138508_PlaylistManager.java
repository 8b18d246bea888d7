/*
 * Performs playlist loading, expansion and saving one request at a time on the IntentService
 * worker thread, sharing the current playlist through a static field. onHandleIntent dispatches
 * each action to loadPlaylist, a PlaylistExpander or savePlaylist, and every outcome passes
 * through setStatus. setStatus updates the volatile status field and commits it to shared
 * preferences, where the static isLoading, isSaving and isExpanding helpers read it. Results leave
 * as local broadcasts. onStartCommand runs on the main thread and handles CANCEL at once by
 * flagging the service and cancelling the active loader or expander, which the worker checks after
 * its step returns.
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

/*
 * 	Loads, expands and saves the current playlist on the service's worker thread.
 * 
 * 	Handled actions (prefix "com.ElreRio.Radio138508.PlaylistManager.action."):
 * 
 * 				- LOAD		loads the playlist from the file named by the FILENAME extra
 * 				- EXPAND	expands the current playlist from string array resources,
 * 							optionally saving it afterwards
 * 				- SAVE		saves the current playlist to the file named by the FILENAME extra
 * 				- CANCEL	handled in onStartCommand(), cancels running work and stops the service
 * 
 * 	Results are reported through local broadcasts; the last status is kept in shared preferences.
 */

public class Radio138508_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; LOAD and EXPAND replace it on success,
	 * while SAVE and EXPAND read it.
	 */
	private static Playlist				currentPlaylist;
	private LocalBroadcastManager 	broadcastManager; 
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean			cancelled = false;
	/**
	 * Holds the loader of the latest load or save, so CANCEL and onDestroy can mark it cancelled
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
	 * while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus 	status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service; the class name is used to name the worker thread.
	 */
	public Radio138508_PlaylistManager() {
		
		super(Radio138508_PlaylistManager.class.getSimpleName());
		
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {

		final Intent playlistLoadIntent = new Intent("com.ElreRio.Radio138508.PlaylistManager.action.LOAD", null,
				context, Radio138508_PlaylistManager.class);
		
		playlistLoadIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
		playlistLoadIntent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return playlistLoadIntent;

	}
	
	/*
	 * Returns null when the playlist is stale, could not be read or loading was cancelled
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist loadedPlaylist = null;

		// Stored in the field before loading, so a CANCEL arriving on the main thread can flag
		// this loader while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Read before load runs, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				// A cancelled open sets no status here and returns null, leaving the status at
				// LOADING. A failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.timestamp;
					// A non-positive limit accepts every age; otherwise the age must lie in
					// 0..maxAgeMillisecs. For example, a limit of 1000 accepts a file 500 ms old,
					// but a file 1500 ms old, or one stamped after now (negative age), gives
					// STALE.
					if ((maxAgeMillisecs <= 0L) || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// the current playlist and broadcasts.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		/*
		 * Note: defaults to UNKNOWN when no status has been stored
		 */
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status, so any component can call this. A stored name that matches
		// no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ElreRio.Radio138508.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every action and broadcast name used here starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.ElreRio.Radio138508.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio138508_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. If either is missing or save throws
	 * IOException, the status becomes ERROR_SAVING and an error broadcast carries the file name,
	 * which may be null. Success sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so a CANCEL during the save marks this loader; onDestroy
    		// leaves it alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
        	try {
    			loader.save(this, fileName);
    			
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(fileName);
    			
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}
	
    /**
     * Updates both copies of the status; callers must call this before broadcastError, because
     * that method reads the field.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
		final Intent statusIntent = new Intent();
			
		statusIntent.setAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_SAVED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(statusIntent);

	}

    /**
     * commit persists synchronously on the calling thread, so the new status is stored before the
     * broadcast that follows it is sent.
     */
    private void saveStatus(final String name, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.ElreRio.Radio138508.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString(name, status.name());
            	prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so the reason sent is whichever status was set
     * last; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
		final Intent statusIntent = new Intent();
		
		statusIntent.setAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(statusIntent);
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, since an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
	    
    	super.onCreate();
 
    	// Created before any intent is handled; every broadcast helper dereferences it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A loader in use while the status is SAVING is not cancelled, so a save in progress is
		// left to finish; pending or running loads and expansions are cancelled.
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
		// Runs on the worker thread, one intent at a time in arrival order, so the actions never
		// overlap one another.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ElreRio.Radio138508.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns and wins over any result. The
					// flag, the loader and the expander each count, and the status becomes
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent statusIntent = new Intent();
								statusIntent.setAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_LOADED");
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current playlist before
								// listeners are told.
								currentPlaylist = playlist;
								statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
								statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(statusIntent);
							}
						} else {
							final Intent statusIntent = new Intent();
								
							// The status extra carries the reason loadPlaylist set, such as STALE
							// or NOT_FOUND.
							statusIntent.setAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
							statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(statusIntent);
						}
					}
				}
			} else if ("com.ElreRio.Radio138508.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the current playlist; with none set it fails with
				// ERROR_EXPANDING and no playlist id.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id must be supplied: an absent extra reads as 0, which
					// getStringArray rejects by throwing Resources.NotFoundException.
					final int streamsResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs the flag and a file name other than the empty
					// string, and it happens only when expansion succeeds.
					final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null){
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so CANCEL or onDestroy can
							// stop it from the main thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String streams[] = res.getStringArray(streamsResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String types[] = res.getStringArray(typesResId);
								
								// The expanded playlist inherits description, author, genre and
								// version from the source playlist.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.version = playlist.version;
								
								// The new playlist comes from build; currentPlaylist stays the
								// source playlist until expansion succeeds.
								expandedPlaylist = expander.expand (streams, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancelled expander overrides any result, so a cancelled expansion is never
					// published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
				       		 final Intent statusIntent = new Intent();
				       		 statusIntent.setAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				       		 statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				       		 // The expanded playlist replaces the current one, so a later SAVE
				       		 // writes it.
				       		 currentPlaylist = expandedPlaylist;
				       		 statusIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				       		 broadcastManager.sendBroadcast(statusIntent);
				       		 
				        	// The save runs after the expanded broadcast, so listeners first get
				        	// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error.
				        	if (saveAfterExpand) {
				        		savePlaylist(expandedPlaylist, fileName);
				        	}
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ElreRio.Radio138508.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ElreRio.Radio138508.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
		
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while earlier work is still running on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ElreRio.Radio138508.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
    	// Every intent, CANCEL included, is still passed on to the IntentService queue.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
