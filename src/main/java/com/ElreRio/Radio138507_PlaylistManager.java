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
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread. Status
 * is also written to SharedPreferences so other components can read it through the static getters
 * without binding.
 */
public class Radio138507_PlaylistManager extends IntentService
{

	// Data
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it is never cleared for the life of this instance, so every later intent handled
	 * by it reports a cancel.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio138507_PlaylistManager()
	{
		super("Radio138507_PlaylistManager");
	}

	// Identifying playlists
	public static String getActionPrefix() {
		// The trailing dot is cut off to form the preferences file name,
		// "com.ElreRio.Radio138507.PlaylistManager". Action strings append to it directly.
		return "com.ElreRio.Radio138507.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Status
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name with no matching constant,
			// so renaming a PlaylistStatus constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well as expanding.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted with commit, which writes synchronously, so a reader right after sees the new
		// value. All callers run on the worker thread.
		putStatus("STATUS", status);
	}
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	// Intents
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Radio138507_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
		// A value of 0 turns off the age check in loadPlaylist; the one-day default applies only
		// when this extra is absent.
		intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Service lifecycle
	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		// A loader that is saving is not cancelled while status is SAVING, so the file write is
		// not cut short.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, before super queues the intent, because onHandleIntent would
			// not see it until the current job ends. Once queued, it matches no branch there and
			// does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// The loading action is being performed
				setStatus(PlaylistStatus.LOADING);

				// What is the playlist to be loaded?
				final String fileName = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				// One day by default
				final long maxAgeInMillis = intent.getLongExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// An empty or null name is reported with no FILENAME extra.
				if (fileName == null || "".equals(fileName)) {
					// An error has occurred; report it to interested parties.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// expander may be one left over from an earlier EXPAND in this instance; if that
				// one was cancelled, this load is reported as cancelled too.
				final Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
				// Check whether loading was cancelled
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Load cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// The current playlist is set before the broadcast so receivers calling
						// getCurrentPlaylist see the new one.
						final Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add data that is not persisted in SharedPreferences to this broadcastable action.
						setCurrentPlaylist(playlist);
						localIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
						localIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					final Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Add data that is not persisted in SharedPreferences to this broadcastable action.
					localIntent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// The expanding action is being performed
				setStatus(PlaylistStatus.EXPANDING);

				// What is the current playlist to be expanded?
				final Playlist pl = currentPlaylist;
				if (pl == null) {
					// There is no playlist to expand; report it to interested parties.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion so every error broadcast below can carry the source
				// id.
				String plId = pl != null? pl.id : null;

				// What are the parameters and the kind of expansion to be performed?
				final int filesId      = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID"           , 0),
						  titlesId     = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID"          , 0),
						  descriptionsId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"    , 0),
						  trackTypesId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID"      , 0);
				final String fileName = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				// A null name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING after EXPANDED.
				final boolean saveAfterExpanding = 
						!"".equals(fileName)
						&& intent.getBooleanExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Expanding cancelled; report it to interested parties.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (pl != null) ? pl.id : null);
				}
				else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						// Create the expander for the playlist
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						// Each resource id defaults to 0 when its extra is absent, and
						// getStringArray(0) throws Resources.NotFoundException, so callers must
						// pass all four.
						if (expander != null) {
							// Load the expansion resources
							final String files[] =       res.getStringArray(filesId),
										 titles[] =      res.getStringArray(titlesId),
										 descriptions[] =  res.getStringArray(descriptionsId),
										 trackTypes[] =  res.getStringArray(trackTypesId);

							// Expand the playlist
							expander.genre       = pl.genre;
							expander.author      = pl.author;
							expander.description = pl.description;
							expander.version     = pl.version;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Check whether expanding was cancelled
				if (expander != null && expander.isCancelled()) {
					// Expanding cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the source playlist pl, not the expanded one, which becomes current
					// just below.
					AudioService.onPlaylistExpanded(pl);
					if (expandedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add data that is not persisted in SharedPreferences to this broadcastable action.
						setCurrentPlaylist(expandedPlaylist);
						localIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the stored status then moves on
					// to SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// Save the expanded playlist
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else { 
					// An error has occurred; report it to interested parties.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// The saving action is being performed
				setStatus(PlaylistStatus.SAVING);

				// What is the current playlist to be saved?
				final Playlist pl = currentPlaylist;
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final String fileName = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");

				// Save the playlist by overwriting its file.
				savePlaylist(pl, fileName);
			}
		}
	}

	/**
	 * Loads the playlist from the file with the given name, unless it is older than the given age.
	 * @param fileName the file name of the playlist to be loaded
	 * @param maxAgeInMillis if positive, the maximum age of a playlist that is accepted
	 * @return the loaded Playlist object, if any
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The reference time for the age of the loaded list.
			long lastFetchedOnline = System.currentTimeMillis();
			loader.load(this, fileName);
			// A failure sets ERROR_LOADING; a cancel returns without changing status.
			if (loader.isCancelled()
					|| loader.hasFailed())
			{
				// Load cancelled or failed
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: now 1,000,000 and lastModified 900,000 give an age of 100,000 ms, which a
			// one-day limit of 86,400,000 accepts. A negative age, from a timestamp in the future,
			// is treated as stale.
			final long age = lastFetchedOnline - loader.timestamp;
			if (maxAgeInMillis > 0
					&& (age < 0 || age > maxAgeInMillis)) {
				// The list is too old to use
				setStatus(PlaylistStatus.STALE);
				return null;
			} 
			result = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			e.printStackTrace();
			return null;
		}

		return result;
	}

	private void savePlaylist(Playlist pl, String fileName) {
		// If the list cannot be saved, broadcast the error to interested parties.
		if (pl == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// The saving action is being performed
		setStatus(PlaylistStatus.SAVING);

		// This replaces the field, so CANCEL and onDestroy now act on the saving loader.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			// Falls through to the error report below.
			e.printStackTrace();
		}

		// If the list fails to save, broadcast the error to interested parties.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add data that is not persisted in SharedPreferences to this broadcastable action.
		localIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fileName, String currentPlaylistIdAfterCancel) {
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status just before calling this, so the extra names the failure being
		// reported.
		localIntent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			// Add data that is not persisted in SharedPreferences to this broadcastable action.
			localIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", fileName);
		}
		if (currentPlaylistIdAfterCancel != null) {
			// Add data that is not persisted in SharedPreferences to this broadcastable action.
			localIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistIdAfterCancel);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
