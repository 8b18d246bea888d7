/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread. It keeps a process-wide current playlist in a static field: a successful load or
 * expansion replaces it, and a save writes it out. Every step records its progress through
 * setStatus, which stores the status in a volatile field and under the "STATUS" key in private
 * shared preferences, so the static helpers can query it without a service instance. Results go
 * out as local broadcasts carrying the file path, playlist id or status name. A CANCEL intent is
 * caught in onStartCommand, which marks the running loader or expander cancelled before
 * onHandleIntent checks for it.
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

public class Radio138520_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance; EXPAND and SAVE read it, and successful
	 * LOAD and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * These three are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Never reset once set, so it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelRequested;

	public Radio138520_PlaylistManager() {
		super("Radio138520_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filepath) {
		Intent intent = new Intent("com.ElreRio.Radio138520.PlaylistManager.action.LOAD", null, context, Radio138520_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filepath);
		// A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
		// would default to 86400000 ms, one day.
		intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, when the file is stale, missing or
	 * unreadable. On a cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filepath, long maxage) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus status;

			try {
				// The time is taken before the load, so the age runs from the request. For
				// example, with maxage 86400000 and a file stamped 90000000 ms earlier, age
				// exceeds maxage, the status becomes STALE and null is returned. A timestamp in
				// the future gives a negative age, which is also STALE unless maxage is 0 or less.
				final long timestamp_now = System.currentTimeMillis();

				loader.load(this, filepath);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = timestamp_now - loader.timestamp;

					if (maxage <= 0 || (age >= 0 && age <= maxage)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in loadedPlaylist or broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		return playlist;
	}

	private static final String source = "com.ElreRio.Radio138520.PlaylistManager";

	/**
	 * Reads the persisted status rather than the instance field and gives UNKNOWN when the key is
	 * absent; valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences file = contextWrapper.getSharedPreferences(source, Context.MODE_PRIVATE);

		if (file != null) {
			if (file.contains("STATUS"))
				res = PlaylistStatus.valueOf(file.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return res;
	}

	/**
	 * Yields the preferences name plus '.', which is the prefix of every action and broadcast
	 * string used in this class.
	 */
	public static String getActionPrefix() {
		return source + '.';
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Radio138520_PlaylistManager.loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filepath) {
		// The error broadcast leaves out the FILENAME extra when filepath is null.
		if (playlist == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field with a saving loader; onDestroy checks for SAVING so it does
		// not cancel this one.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {
			loader.save(this, filepath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filepath);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	/**
	 * The field is set first and then committed, so a later readStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filepath) {
		Intent intent = new Intent();
		intent.setAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add data.
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filepath);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences file = getSharedPreferences(source, Context.MODE_PRIVATE);

		if (file != null) {
			SharedPreferences.Editor editor = file.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller calls setStatus before this, as every call
	 * here does.
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add data.
		intent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filepath);
		if (playlistId != null) intent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers go through readStatus, so they reflect the last persisted step even when no
	 * job is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so a save in
		// flight is not interrupted; a busy expander is cancelled in all cases.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	// This method is executed in a background thread, different from the main.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ElreRio.Radio138520.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filepath = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing.
				long max_age_millis = intent.getLongExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filepath == null || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
					return;
				}

				Playlist playlist = loadPlaylist(filepath, max_age_millis);

				// Even a loaded playlist is dropped if any cancel flag is set, giving
				// CANCELLED_LOADING and no PLAYLIST_LOADED broadcast.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filepath, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent myIntent = new Intent();
						myIntent.setAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_LOADED");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on a successful, uncancelled load.
						loadedPlaylist = playlist;
						// Add data.
						myIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filepath);
						myIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(myIntent);
					}
				} else {
					Intent myIntent = new Intent();
					myIntent.setAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Add data.
					myIntent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", status.name());
					myIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filepath);
					broadcastManager.sendBroadcast(myIntent);
				}
			} else if ("com.ElreRio.Radio138520.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once into a local so the whole expansion works on one
				// playlist.
				final Playlist playlist = loadedPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expanded = null;
				final String playlistId = playlist.id;

				// A missing extra leaves an id at 0, which getStringArray cannot resolve, so the
				// caller must supply all four string-array ids.
				final int filesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filepath = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				// Only an empty path turns saving off here; a null path with the flag set still
				// calls savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(filepath) && intent.getBooleanExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					final Resources res = getResources();

					if (res != null) {
						// The expander gets the source playlist's id and name, then its author,
						// genre, description and version.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(trackTypesResId);

							playlistExpander.author = playlist.author;
							playlistExpander.genre = playlist.genre;
							playlistExpander.description = playlist.description;
							playlistExpander.version = playlist.version;

							// The four arrays are passed in this order: files, titles,
							// descriptions, track types.
							expanded = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// Checked after expand, so a cancel during expansion discards the result instead
				// of publishing it.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then loadedPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent myIntent = new Intent();
						myIntent.setAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						// Add data.
						myIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(myIntent);
					}

					// Saving changes the status from EXPANDED to SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(expanded, filepath);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.ElreRio.Radio138520.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if no playlist is loaded or the
				// path is empty.
				setStatus(PlaylistStatus.SAVING);
				final String filepath = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filepath);
			} else if ("com.ElreRio.Radio138520.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing in this component.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so the job now running is flagged at
		// once instead of after it ends; the CANCEL intent still goes to the queue, where
		// onHandleIntent ignores it.
		if (intent != null && "com.ElreRio.Radio138520.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stopping the service brings onDestroy, which cancels whatever is still pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
