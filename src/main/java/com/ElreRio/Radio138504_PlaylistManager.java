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
 * IntentService handles one intent at a time on a worker thread. The status is also kept in shared
 * preferences, so the static isLoading, isExpanding and isSaving can read it from any component.
 */
public class Radio138504_PlaylistManager extends IntentService {
	
	// Actions that this service responds to
	public static final String ACTION_CANCEL = Radio138504_PlaylistManager.getPrefix() + "action.CANCEL";
	/**
	 * Built from getPrefix(), which is a static method and so is usable during static field
	 * initialization.
	 */
	static final String ACTION_LOAD = Radio138504_PlaylistManager.getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = Radio138504_PlaylistManager.getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = Radio138504_PlaylistManager.getPrefix() + "action.SAVE";
	// Intent extras
	// Intent extra used by ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and the broadcasts
	static final String EXTRA_FILENAME = "com.ElreRio.PlaylistManager.extra.FILENAME";
		
	// Intent extras used by ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent extra used by the broadcasts
	public static final String EXTRA_PLAYLIST_ID = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";

	// Name of the shared preferences file of this service
	public static final String PREFERENCES = "com.ElreRio.Radio138504.PlaylistManager";
	// Key under which the status is saved in the shared preferences
	static final String PREF_STATUS = "STATUS";
	
	// Intent extra used by ACTION_LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms. Used only when an ACTION_LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long playlistMaxAgeMillisec = 60 * 60 * 24 * 1000;  // 24 hours

	// Intent extras used by all broadcast actions
	public static final String EXTRA_STATUS = "com.ElreRio.PlaylistManager.extra.STATUS";

	// Broadcasts sent
	public static final String BROADCAST_ERROR = Radio138504_PlaylistManager.getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = Radio138504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = Radio138504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Radio138504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio138504_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	// The loaded playlist
	private static Playlist loadedPlaylist;
	// Status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio138504_PlaylistManager() {
		super("Radio138504_PlaylistManager");
	}

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an Intent to load the specified playlist file
	 * without an age limit.
	 * @param context The context to pass to the constructor of the Intent
	 * @param filename The file to load
	 * @return The created Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// EXTRA_MAX_AGE_MILLISECS is set to 0 explicitly, because without it the 24-hour default
		// would apply.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio138504_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the specified playlist file.
	 * @param filename The file to load
	 * @param maxAgeMillisec The maximum age of the saved playlist, or 0 for no limit
	 * @return The loaded playlist, or null in case of error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist newPlaylist = null;
		
		// Kept in a field so that a cancel request in onStartCommand can reach the loader that is
		// currently in use.
		fileStore = new Playlist.PlaylistLoader(); 
		if(fileStore != null) {
			try {
				// Note the current time
				final long now = System.currentTimeMillis();
	
				fileStore.load(this, filename);
				
				// Returns null and sets the status to ERROR_LOADING. A cancelled load is then
				// reported as CANCELLED_LOADING by onHandleIntent.
				if(fileStore.isCancelled() || fileStore.hasFailed()) {
					// Refuse to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					
				} else {
					// A negative age means the saved timestamp is in the future. That also counts
					// as stale.
					final long playlistAge = now - fileStore.timestamp;
					// Example: with a limit of 86,400,000 and a file saved 25 h ago, the age is
					// 90,000,000 and the result is STALE. A limit of 0 or less skips the check.
					if((maxAgeMillisec > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisec))) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the PLAYLIST_LOADED broadcast is sent by
						// the caller.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}

	/**
	 * Reads the playlist service status from the specified Context
	 * @param ctx The Context from which the shared preferences are read
	 * @return The status, or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				// valueOf throws on a name that is not a constant. writeStatus only ever stores
				// name(), so stored values always match.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * Returns the prefix of the action and broadcast names of this service
	 * @return The prefix
	 */
	public static String getPrefix() {
		return "com.ElreRio.Radio138504.PlaylistManager.";
	}

	/**
	 * Sets the loaded playlist of this class
	 * @param newPlaylist The new playlist
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Saves a playlist to file
	 * @param playlistToSave The playlist object to save
	 * @param filenameToSaveTo The file to save to
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
		// A null or empty filename, or a null playlist, gives ERROR_SAVING. A null filename is
		// left out of the error broadcast.
		if(filenameToSaveTo == null || "".equals(filenameToSaveTo)
				|| playlistToSave == null) { 
			// No filename or no playlist to save, can't save anything!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
			return; 
		}
		
		// SAVING is set before writing so that isSaving reports true while the file is written.
		setStatus(PlaylistStatus.SAVING);
		
		fileStore = new Playlist.PlaylistLoader(playlistToSave);
		if(fileStore == null) { 
			return; 
		}

		try {
			fileStore.save(this, filenameToSaveTo);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filenameToSaveTo);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		}
	}

	/**
	 * Changes the playlist service status
	 * @param newStatus The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

	/**
	 * Sends a PLAYLIST_SAVED Intent broadcast
	 * @param filename The name of the saved file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes a playlist service status change to the shared preferences
	 * @param name The name of the changed info
	 * @param newStatus The value to be written
	 */
	private void writeStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(name, newStatus.name());
				// All changes done, commit
				edit.commit();
			}
		}
	}

	/**
	 * Sends an ERROR Intent broadcast with the specified filename, playlist id and status extras.
	 * If filename == null, it is not included at all
	 * If playlist id == null, it is not included at all
	 * @param filename If not null, included as an extra
	 * @param playlistId If not null, included as an extra
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling this, so the broadcast carries the failure reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the loaded playlist
	 * @return This class's loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Whether the service is currently expanding a playlist
	 * @param ctx The context from which the shared preferences are read
	 * @return True if a playlist expansion is underway, false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the service is currently loading (and possibly expanding) a playlist
	 * @param ctx The context from which the shared preferences are read
	 * @return True if a playlist is loading or expanding, false otherwise
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Whether a write operation is pending (or in progress)
	 * @param ctx The context from which the shared preferences are read
	 * @return True if a write operation can be pending or in progress, false otherwise
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING)); // because if a playlist is being expanded,
															  // a call to savePlaylist might be enqueued
	}

	@Override
    public void onCreate() {
		super.onCreate();
        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any pending disk I/O
		if(status != PlaylistStatus.SAVING) {
			if(fileStore != null) {
				if(fileStore.isPending() || fileStore.isRunning()) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		// Cleanup done, finish destruction
		super.onDestroy();
	}
	
	/**
	 * Called from worker thread
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// The intent may be null. Nothing is done then and no broadcast is sent.
		if(workIntent == null) {
			// Can't do anything without an Intent
			return;
		}
				
		final String action = workIntent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			// Set the status to LOADING. 
			// This does not depend on the success of the loading process
			setStatus(PlaylistStatus.LOADING);
			
			// Get the file name
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Get the maximum age of the playlist, defaulting to 24 hours
			long maxAgeMillisec = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, playlistMaxAgeMillisec);
			
			Intent broadcastIntent = null;
			
			if((filename != null) && !("".equals(filename))) {
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				
				// ACTION_CANCEL sets these flags from onStartCommand on the main thread while the
				// load runs, so they are checked after loading returns.
				if(cancelled || ((fileStore != null) && fileStore.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					// Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Send PLAYLIST_LOADED if the playlist was loaded, PLAYLIST_NOT_LOADED otherwise
					if(playlist != null) {
						// Send an Intent that the playlist was loaded
						if(playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist
							Radio138504_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// The broadcast is ready, send it
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist could not be loaded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// The broadcast is ready, send it
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				// No filename provided
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Send a broadcast
				broadcastError(filename, null);
			}
			
		} else if(ACTION_EXPAND.equals(action)) {
			// Set the status to EXPANDING. 
			// This does not depend on the success of the expansion process
			setStatus(PlaylistStatus.EXPANDING);
			
			// The static playlist is captured once, so a concurrent setLoadedPlaylist does not
			// change the expansion source.
			Playlist expandingPlaylist = loadedPlaylist;
			// This local shadows the static field. Until the end of the expansion branch it holds
			// the expansion result, and the static field is reached only through the class name.
			Playlist loadedPlaylist = null;

			String playlistToExpandId = null;
			if(expandingPlaylist != null) {
				playlistToExpandId = expandingPlaylist.id;

				// Resource IDs for the files, titles, descriptions and track types
				int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four resource ids must be supplied. An absent extra yields 0, which is not a
				// valid resource id.
				int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// The place to save the playlist after expanding it
				String saveTo = workIntent.getStringExtra(EXTRA_FILENAME);
				// Should a save operation be performed after expanding a playlist
				boolean saveAfterExpanding =
						(("".equals(saveTo))
						? false
								: workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else {
					if(expandingPlaylist != null) {
						Resources r = getResources();
						if(r != null) {
							// Stored in the field so that onStartCommand can cancel a running
							// expansion.
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
							if(expander != null) {
								String[] playlistToExpand = r.getStringArray(filesResId);
								String[] streamTitles = r.getStringArray(titlesResId);
								String[] streamDescriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Also copy the remaining playlist properties
								expander.description = expandingPlaylist.description;
								expander.author = expandingPlaylist.author;
								expander.genre = expandingPlaylist.genre;
								expander.version = expandingPlaylist.version;
								// Expand the playlist with the resource arrays
								Playlist.PlaylistExpander expandResult = expander.expand(playlistToExpand, streamTitles,
										streamDescriptions, trackTypes);
								// Build the expanded playlist
								loadedPlaylist = expandResult.build();
							}
						}
					}
				}

				// A cancelled expander takes precedence over any result that was built.
				if((expander != null) && expander.isCancelled()) {
					// Expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else {
					// Send a broadcast if the playlist was expanded
					if(loadedPlaylist != null) {
						// EXPANDED is set before any save, so savePlaylist then moves the status
						// on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service of the expanded playlist
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						// Send an Intent that the playlist was expanded
						if(loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist
							Radio138504_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							// The broadcast is ready, send it
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// If the playlist should be saved...
						if(saveAfterExpanding) {
							// Signal the save operation
							savePlaylist(loadedPlaylist, saveTo);
						}
					} else {
						// Playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send a broadcast (but report the id of the playlist that was to be expanded!)
						broadcastError(null, playlistToExpandId);
					}
				}
			} else {
				// Playlist could not be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast an ERROR Intent without any id
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			// Set the status to SAVING. 
			// This does not depend on the success of the saving process
			setStatus(PlaylistStatus.SAVING);
			
			// Get the playlist to save and its file name
			final Playlist playlistToSave = loadedPlaylist;
			// Saves whatever static playlist is current. If it is null, savePlaylist reports
			// ERROR_SAVING.
			final String filenameToSaveTo = workIntent.getStringExtra(EXTRA_FILENAME);
			// Save the playlist
			savePlaylist(playlistToSave, filenameToSaveTo);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		// Check if the current Intent is a cancellation request
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	        // Flag this instance as cancelled
			cancelled = true;
			// Marking the loader CANCELLED makes loadPlaylist stop loading and the ACTION_LOAD
			// branch report CANCELLED_LOADING.
			if(fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stop self after all the currently running intent finishes
			stopSelf();
		}
		
        // See IntentService
        return super.onStartCommand(intent, flags, startId);
    }
}
