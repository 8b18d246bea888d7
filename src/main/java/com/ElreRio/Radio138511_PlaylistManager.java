/*
 * Runs playlist load, expand, save and cancel requests as a background intent service and reports
 * each outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. A successful load or expand replaces the static
 * currentPlaylist and notifies AudioService; an expand can then save its result, and a save writes
 * whatever currentPlaylist holds. Cancel intents are caught in onStartCommand on the main thread,
 * which sets a flag and cancels the active loader or expander, while the worker thread checks
 * those flags after each step.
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

public class Radio138511_PlaylistManager extends IntentService {
	/**
	 * The returned prefix matches the start of every action and broadcast string below, which
	 * continue with "action." or "broadcast.".
	 */
	public static String getActionPrefix() {
	    return "com.ElreRio.Radio138511.PlaylistManager.";
	}
	private static final String PREFS_NAME = "com.ElreRio.Radio138511.PlaylistManager";
	
	private static final String ACTION_LOAD   = "com.ElreRio.Radio138511.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElreRio.Radio138511.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.ElreRio.Radio138511.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElreRio.Radio138511.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST       = "com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST   = "com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST     = "com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST        = "com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST                 = "com.ElreRio.Radio138511.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The extra keys use a shorter prefix than the actions, so getActionPrefix does not cover
	 * them.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS  = "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS             = "com.ElreRio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID        = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID       = "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID      = "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME           = "com.ElreRio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager localBroadcastManager;	
	/**
	 * These fields are written on the worker thread by onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy; volatile makes writes on one thread visible on
	 * the other.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared, so every later load or expand handled by this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio138511_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name goes through
	 * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusId = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(statusId);
			}
		}				
		
		return ret;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; LOAD and EXPAND replace it on success and SAVE
	 * reads it.
	 */
	private static Playlist currentPlaylist = null;

	public Radio138511_PlaylistManager() {
		super("Radio138511_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless status is SAVING, because savePlaylist
		// keeps its save in the same loader field.
		if ((status != PlaylistStatus.SAVING) &&
		    (loader != null) &&
		    (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes the preference synchronously, so readStatus sees the new value once this
	 * returns; sendErrorBroadcast and the not-loaded broadcast copy the status field, so setStatus
	 * must come before them.
	 */
	private void setStatus(final PlaylistStatus status) {
	    this.status = status;
		putStatusPref("STATUS", status);	    
	}

	
	private void putStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {			
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either extra
	 * to be absent.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}			
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING without touching
	 * the loader; otherwise the playlist is wrapped in a new loader stored in the shared field,
	 * where cancel handling can reach it.
	 */
	private void savePlaylist(final Playlist playlist,
			                  final String filename) {
		boolean err = false;
		if ((playlist == null) ||
		    (filename == null) || "".equals(filename)) {
			err = true;
		} else {
		    setStatus(PlaylistStatus.SAVING);
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {															    
		    	try {
				    loader.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
				    sendSavedBroadcast(filename);				    				    
			    } catch (IOException e) {
				    err = true;
				    e.printStackTrace();				    	
			    }
	    	}				
		}		
		if (err) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    sendErrorBroadcast(filename, null);					    
		}
	}
	
	/**
	 * Returns a playlist only when it is FRESH. STALE, NOT_FOUND and ERROR_LOADING return null. A
	 * cancelled load returns null with status still LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			                      final long maxAgeMSecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {								
			try {
				final long timeBeforeLoading = System.currentTimeMillis();				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age runs from the loader's timestamp to the start of this load: a timestamp
					// 3,600,000 ms earlier under a one-day limit of 86,400,000 ms gives FRESH,
					// while a timestamp later than the start gives a negative age and STALE unless
					// maxAgeMSecs is zero or less.
					final long ageMSecs = timeBeforeLoading - loader.timestamp;
					if ((maxAgeMSecs <= 0) ||
						((ageMSecs >= 0L) && (ageMSecs <= maxAgeMSecs))) {												
					    ret = loader.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(ret);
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
		return ret;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is LOADING from the start, so isLoading answers true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// one day.
				final long maxAgeMSecs = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								24L * 60 * 60 * 1000);				
				Playlist playlist = null;
				final boolean ok;
				boolean err = false;
				if ((filename == null) || "".equals(filename)) {					
					ok = false;
					err = true;
				} else {
					playlist = loadPlaylist(filename, maxAgeMSecs);
				    // The load counts as cancelled if the service-wide flag, the loader, or an
				    // expander left from an earlier expand was cancelled.
				    ok = !cancelled && ((loader == null) || !loader.isCancelled()) &&
				    	 ((expander == null) || !expander.isCancelled());
			    }
				// ok with a null playlist means the file was stale, missing or unreadable; the
				// not-loaded broadcast carries the status set by loadPlaylist so receivers can
				// tell which.
				if (ok) {
					if (playlist != null) {
					    final Intent bcast = new Intent();
					    bcast.setAction(PLAYLIST_LOADED_BROADCAST);
					    bcast.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = playlist;
					    bcast.putExtra(EXTRA_FILENAME, filename);
					    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    localBroadcastManager.sendBroadcast(bcast);	
					} else {
				    	final Intent bcast = new Intent();
				    	bcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					    bcast.addCategory(Intent.CATEGORY_DEFAULT);
					    bcast.putExtra(EXTRA_STATUS, status.name());
					    bcast.putExtra(EXTRA_FILENAME, filename);
					    localBroadcastManager.sendBroadcast(bcast);	
					}
				} else {					
				    // err comes only from a null or empty filename; any other failure reaching
				    // here is a cancellation.
				    if (err) {
				    	setStatus(PlaylistStatus.ERROR_LOADING);
				    	sendErrorBroadcast(filename, null);
				    } else {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	sendErrorBroadcast(filename, null);
				    }					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must have
				// supplied one first.
				final Playlist initPlaylist = currentPlaylist;
				if (initPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final Playlist expandedPlaylist;
				final String initPlaylistId = initPlaylist.id;
				// Each missing resource id extra defaults to 0; the four ids must name string
				// arrays, passed to expand in the order files, titles, descriptions, track types.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs a filename other than the empty string and the save
				// flag; a null filename still passes this check, and savePlaylist then ends in
				// ERROR_SAVING.
				boolean ok = !"".equals(filename);
				if (ok) {
					ok = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// A cancel received before this point skips expansion and reports
				// CANCELLED_EXPANDING with the initial playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, initPlaylist.id);
					expandedPlaylist = null;
				} else if (initPlaylist == null) {
					expandedPlaylist = null;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						expander = new Playlist.PlaylistExpander(initPlaylist.id, initPlaylist.name);
						if (expander == null) {
						    expandedPlaylist = null;
						} else {
						    final String[] files = resources.getStringArray(filesResId);
						    final String[] titles = resources.getStringArray(titlesResId);
						    final String[] descrs = resources.getStringArray(descrsResId);
						    final String[] trackTypes = resources.getStringArray(trackTypesResId);				
						    final Playlist.PlaylistExpander currentExpander = expander;
						    // Description, author, version and genre are copied from the initial
						    // playlist because the expander is built only from its id and name.
						    currentExpander.description = initPlaylist.description;
						    currentExpander.author = initPlaylist.author;
						    currentExpander.version = initPlaylist.version;
						    currentExpander.genre = initPlaylist.genre;
						    expandedPlaylist =
						    	currentExpander.expand(files, titles, descrs, trackTypes).build();
						}											    	
					}
				}				
				// Checked after expansion because onStartCommand can cancel the expander from the
				// main thread while expand runs.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, initPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);					
					// AudioService learns of the expanded playlist before the broadcast goes out
					// and before any save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent bcast = new Intent();
						bcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
		                bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    localBroadcastManager.sendBroadcast(bcast);						
					}
					if (ok) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, initPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes currentPlaylist as it stands; with no current playlist, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker thread is still busy; the cancel intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both helpers answer true
	 * during an expand.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
