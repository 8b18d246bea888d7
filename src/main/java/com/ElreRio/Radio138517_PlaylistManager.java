/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a PlaylistStatus both in a field and in
 * a private SharedPreferences file, so other components can query it through the static getStatus,
 * isLoading, isSaving and isExpanding. A load reads a file through a PlaylistLoader and makes the
 * result the static current playlist; expand and save then work on that current playlist. An
 * expand builds a new playlist from the current one plus four string-array resources, replaces the
 * current playlist with it, and can save it afterwards. Cancel intents are handled on the main
 * thread in onStartCommand, which marks the shared volatile loader and expander as cancelled; the
 * worker checks these after each step.
 */
package com.ElreRio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio138517_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance between intents; it is set after a
	 * successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load and save; volatile because onStartCommand and onDestroy change its
	 * state on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent in onStartCommand; the worker reads it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; setStatus keeps it and the stored preference in step, and
	 * error broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.ElreRio.Radio138517.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.ElreRio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int; used as the max age when a
	 * load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MAX_PLAYLIST_CACHE_TIME_MILLISECS = 24 * 60 * 60 * 1000;  // one day

	private static final String PREF_FILE = "com.ElreRio.Radio138517.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	public Radio138517_PlaylistManager() {
		super("Radio138517_PlaylistManager");
	}

	/**
	 * Creates an intent asking this service to load the given playlist file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, because loadPlaylist applies the age limit
		// only when it is positive.
		Intent intent = new Intent(Radio138517_PlaylistManager.ACTION_LOAD, null, context, Radio138517_PlaylistManager.class);
		intent.putExtra(Radio138517_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio138517_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the playlist or null; on null the reason is left in status (ERROR_LOADING, STALE or
	 * NOT_FOUND).
	 */
	private Playlist loadPlaylist (String filename, long maxPlaylistCacheTimeMillisecs) {
		PlaylistStatus errorStatus;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// Load playlist
			long nowTimeMillisecs = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// A cancel returns without changing status; onHandleIntent then checks the cancel flags.
			if (playlistStore.isCancelled())
				return null;
			if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// If playlist is too old and cache mode requested, then return error
			long savePlaylistTimeMillisecs = playlistStore.timestamp;
			long deltaTimeMillisecs = nowTimeMillisecs - savePlaylistTimeMillisecs;
			// Example: with the one-day limit of 86,400,000 ms, a file whose timestamp is
			// 90,000,000 ms old is STALE; a negative delta, meaning a timestamp in the future, is
			// also treated as STALE.
			if (maxPlaylistCacheTimeMillisecs > 0 && (deltaTimeMillisecs < 0 || deltaTimeMillisecs > maxPlaylistCacheTimeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Build playlist structures
			Playlist playlist = playlistStore.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the playlist before onHandleIntent makes it current and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

			// Return playlist
			return playlist;
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, so receivers can tell it apart from other I/O
			// errors through EXTRA_STATUS.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return null;
	}

	/**
	 * Reads the stored status rather than the instance field, so it works from any component
	 * without a service instance; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read status from application-wide preferences
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS)) {
			String s = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() {
		return Radio138517_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks its input, marks SAVING, and writes through a new loader that wraps the playlist; it
	 * ends either SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Save playlist
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		try {
			playlistStore.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	/**
	 * Every status change is written to preferences at once, so the static queries match the
	 * field.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(
				BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus aStatus) {
		// Save status into application-wide preferences file
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (pref != null) {
			editor = pref.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, since an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this being set, so onCreate must run before any intent
		// is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is running or pending is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isRunning() ||
				playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent passes 0 to load
			// regardless of age.
			long maxPlaylistCacheTimeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_CACHE_TIME_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxPlaylistCacheTimeMillisecs);
			// Checked whatever loadPlaylist returned, so a cancel turns any outcome into
			// CANCELLED_LOADING.
			if (cancelled ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// broadcast PLAYLIST_LOADED
					Intent aIntent = new Intent();
					aIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					aIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before the broadcast, so receivers that call
					// getCurrentPlaylist see it.
					Radio138517_PlaylistManager.setCurrentPlaylist(playlist);
					aIntent.putExtra(EXTRA_FILENAME, filename);
					aIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(aIntent);
				}
			} else {
				// broadcast PLAYLIST_NOT_LOADED
				Intent aIntent = new Intent();
				aIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				aIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				aIntent.putExtra(EXTRA_STATUS, status.name());
				aIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(aIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist origPlaylist = Radio138517_PlaylistManager.getCurrentPlaylist();
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String origPlaylistId = origPlaylist.id;
			// These four resource ids name the string arrays passed to expand as the files,
			// titles, descriptions and types.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String newFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves only when asked to and when the filename is not empty; a null filename passes
			// this check and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpand = ! "".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;

			// Expand current playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					// Create a playlist expander
					playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						playlistExpander.author = origPlaylist.author;
						playlistExpander.genre = origPlaylist.genre;
						playlistExpander.description = origPlaylist.description;
						playlistExpander.version = origPlaylist.version;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel during expansion gives CANCELLED_EXPANDING even if a playlist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist, before currentPlaylist is replaced.
			AudioService.onPlaylistExpanded(newPlaylist);

			// broadcast PLAYLIST_EXPANDED
			if (newPlaylist != null) {
				Intent aIntent = new Intent();
				aIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				aIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast goes out.
				Radio138517_PlaylistManager.setCurrentPlaylist(newPlaylist);
				aIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(aIntent);
			}

			// Save playlist
			if (saveAfterExpand) {
				// After EXPANDED the status moves on to SAVING and then to SAVED or ERROR_SAVING.
				savePlaylist(newPlaylist, newFilename);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = Radio138517_PlaylistManager.getCurrentPlaylist();
			// Saves the current playlist; if there is none, or the filename is empty, the status
			// becomes ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping the service leads to onDestroy, which also cancels a running loader or
			// expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
