/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a named file through a PlaylistLoader
 * and, on success, makes the result the process-wide current playlist. An EXPAND rebuilds that
 * current playlist with tracks from four string-array resources and may then save it, and a SAVE
 * writes the current playlist to a file. Every state change goes through setStatus, which also
 * persists it, so the static isLoading, isSaving and isExpanding checks can read it from any
 * Context. CANCEL is acted on in onStartCommand on the main thread by flagging the running loader
 * or expander, and the worker checks those flags after its call returns.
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

public class Radio138515_PlaylistManager extends IntentService {	
	/**
	 * Preferences file that holds the last status under the key STATUS; getStatus reads it and
	 * saveStatus writes it.
	 */
	private static final String SHARED_PREFERENCES = "com.ElreRio.Radio138515.PlaylistManager";
	
	/**
	 * Request actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.ElreRio.Radio138515.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElreRio.Radio138515.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElreRio.Radio138515.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElreRio.Radio138515.PlaylistManager.action.CANCEL";
	
	/**
	 * Outcome broadcasts go through the LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.ElreRio.Radio138515.PlaylistManager.broadcast.ERROR";
	
	/**
	 * FILENAME and PLAYLIST_ID are used both on requests and on outcome broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ElreRio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ElreRio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared by getPlaylist, setPlaylist and
	 * the EXPAND and SAVE handlers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL; the LOAD and EXPAND handlers test it after their work to choose the
	 * cancelled outcome.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio138515_PlaylistManager() {
		super("Radio138515_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio138515_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; leaving the extra out
		// instead gives the 86400000 ms default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null if the loader is cancelled or has failed, if the playlist is stale, or if the
	 * file is missing or unreadable. The status is set to match, except after a cancelled open,
	 * where it stays LOADING.
	 */
	private Playlist loadPlaylist(String maybeFileName, long maybeMaxAge) {
		Playlist result = null;
		// Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {			
			try {
				// Taken before load, so the time spent reading the file does not add to its age.
				long now = System.currentTimeMillis();
				loader.load(Radio138515_PlaylistManager.this, maybeFileName);
				
				// A cancelled loader leaves the status as it was; the caller sees isCancelled and
				// reports CANCELLED_LOADING.
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					// nothing to read
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// a positive max age rejects playlists saved too long ago (or in the future)
					long age = now - loader.timestamp;
					// Example: a max age of 86400000 and a file saved 25 hours ago give an age of
					// 90000000, over the limit, so the result is STALE.
					if (maybeMaxAge > 0
							&& (age < 0 || age > maybeMaxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
						
					} else {
						result = loader.readPlaylist(Radio138515_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before onHandleIntent replaces
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
				
			} catch (FileNotFoundException e) {
				// The null result then reaches the NOT_LOADED broadcast, which carries NOT_FOUND
				// as its status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return result;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Matches the action and broadcast constants only. Extra keys use the shorter
	 * "com.ElreRio.PlaylistManager." prefix.
	 */
	public static String getActionPrefix() {
		return "com.ElreRio.Radio138515.PlaylistManager.";
	}
	
	/**
	 * EXPAND and SAVE requests act on whatever is stored here when they are handled.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an ERROR broadcast and
	 * nothing written; otherwise the status goes to SAVING, then SAVED or ERROR_SAVING, each
	 * followed by its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String maybeFilename) {
		if (playlist == null
				|| maybeFilename == null
				|| "".equals(maybeFilename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(maybeFilename, null);
		
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Held in the field; onDestroy leaves it uncancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				
			} else {
				try {
					loader.save(Radio138515_PlaylistManager.this, maybeFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(maybeFilename);
					
				} catch (IOException e) {			
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(maybeFilename, null);
				}
			}	
		}
	}
	
	/**
	 * Each status change comes through here so the field used by the broadcasts and the persisted
	 * copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(tag, status.name());
				// commit writes synchronously, so a getStatus right after setStatus returns the
				// new value.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
	 * save.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs this; onHandleIntent runs only after onCreate, so it is set
		// by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks an unfinished load cancelled when the service goes away, except while the status
		// is SAVING, so a save in progress is not flagged.
		if (status != PlaylistStatus.SAVING 
				&& loader != null
				&& (loader.isRunning() 
						|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null	
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its single worker thread with one queued intent at a time, so
	 * the LOAD, EXPAND and SAVE branches never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String maybeFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maybeMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (maybeFilename == null
						|| "".equals(maybeFilename)) {					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(maybeFilename, null);
					
				} else {
					final Playlist playlist = loadPlaylist(maybeFilename, maybeMaxAge);				
				
					// Cancellation wins over a result: even if loadPlaylist returned a playlist,
					// CANCELLED_LOADING is reported and currentPlaylist keeps its old value.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(maybeFilename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared one that later EXPAND and
							// SAVE requests act on.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, maybeFilename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent unableIntent = new Intent();
						unableIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						unableIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell the cases apart.
						unableIntent.putExtra(EXTRA_STATUS, status.name());
						unableIntent.putExtra(EXTRA_FILENAME, maybeFilename);
						broadcastManager.sendBroadcast(unableIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the whole expand works on one playlist even if
				// setPlaylist runs meanwhile.
				final Playlist existingPlaylist = currentPlaylist;
				
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					final String maybePlaylistId = existingPlaylist.id;
					
					// Each of these extras names a string-array resource; an absent one reads as
					// 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String maybeFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still lets the extra decide,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean maybeSaveAfterExpanding = "".equals(maybeFilename) ? false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						
					} else if (existingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Starts from the existing id and name and copies description, genre,
							// author and version below, so only the tracks come from the
							// resources.
							expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
							
							if (expander != null) {

					            final String[] files = resources.getStringArray(filesResId);
					            final String[] titles = resources.getStringArray(titlesResId);
					            final String[] descriptions = resources.getStringArray(descriptionsResId);
					            final String[] trackTypes = resources.getStringArray(trackTypesResId);

					            expander.description = existingPlaylist.description;
								expander.genre = existingPlaylist.genre;
								expander.author = existingPlaylist.author;
								expander.version = existingPlaylist.version;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that reached the expander while expand ran wins over any playlist
					// it built, which is then dropped.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, maybePlaylistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped in only after AudioService has the new playlist and before
							// the optional save, which writes this same playlist.
							currentPlaylist = playlist;						
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs inside this same request, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (maybeSaveAfterExpanding) {
							savePlaylist(playlist, maybeFilename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, maybePlaylistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is shared when this request is handled; with none,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			} 
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {					
					expander.cancel();
				}
				// Stopping the service makes onDestroy run, which also cancels a loader or
				// expander that is still pending.
				stopSelf();
			}
		}

		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
