/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file
 * through Playlist.PlaylistLoader and accept it only if its timestamp is within a maximum age.
 * Expand requests build a full playlist from four resource string arrays with
 * Playlist.PlaylistExpander, and save requests write the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, so static helpers such
 * as readStatus and isBusy can query progress from any ContextWrapper. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field; a cancel intent is
 * handled on the main thread in onStartCommand, setting flags the worker checks.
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

public class Radio138502_PlaylistManager extends IntentService {

	/**
	 * Intent actions this service accepts; CANCEL is acted on in onStartCommand, the other three
	 * in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.ElreRio.Radio138502.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ElreRio.Radio138502.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ElreRio.Radio138502.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ElreRio.Radio138502.PlaylistManager.action.CANCEL";
	/**
	 * Local broadcast actions; each is sent with CATEGORY_DEFAULT, and ERROR and
	 * PLAYLIST_NOT_LOADED also carry EXTRA_STATUS holding a PlaylistStatus name.
	 */
	protected static final String PLAYLIST_SAVED = "com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_LOADED = "com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_EXPANDED = "com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String PLAYLIST_NOT_LOADED = "com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ERROR = "com.ElreRio.Radio138502.PlaylistManager.broadcast.ERROR";
	protected static final String EXTRA_FILENAME = "com.ElreRio.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_STATUS = "com.ElreRio.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum playlist age in milliseconds for a load; when absent the load handler uses
	 * 24*60*60*1000 = 86400000, and zero or a negative value turns the age check off.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISEC = "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared preferences file and key where updateStatus persists the status name, so other
	 * components can read it through readStatus.
	 */
	private static final String PREFS_NAME = "com.ElreRio.Radio138502.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false, so it affects every later intent handled by
	 * this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and expander in use, replaced by each load, save or expand and reached from the
	 * main thread by onDestroy and the cancel path.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status, reported by broadcastError and the not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Latest loaded or expanded playlist; static, so it is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist, and both expand and save work from it.
	 */
	private static Playlist currentPlaylist;

	public Radio138502_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio138502_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish; a pending or running load
		// is marked cancelled, and an active expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancelling here rather than in onHandleIntent matters because the worker thread
			// handles intents one at a time and would reach a queued cancel only after the work it
			// should stop.
			if (ACTION_CANCEL.equals(action)) {
				// cancel any action
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than one day is treated as stale.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
					24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {

				Playlist playlist = loadPlaylist(filename, maxAge);
				// A result is announced only if nothing was cancelled during the load: not the
				// service flag, not the loader, and not an expander left from an earlier intent;
				// otherwise the status becomes CANCELLED_LOADING even when a playlist was read.
				if (!cancelled
						&& (playlistLoader == null || !playlistLoader
								.isCancelled())
						&& (playlistExpander == null || !playlistExpander
								.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							// Kept as the current playlist so a following expand or save works on
							// it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled.
						broadcastIntent.putExtra(Radio138502_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				final String playlistId = playlistToExpand.id;
				final Resources resources = getResources();
				// Each resource id defaults to 0 when the intent lacks it.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						Radio138502_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracktypesResId = intent.getIntExtra(
						Radio138502_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested by the extra and refused for an empty file name; a missing
				// file name passes this test, and savePlaylist then ends in ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent
						.getBooleanExtra(
								Radio138502_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// the track lists are read from the resource arrays named in the intent
				Playlist expandedPlaylist = null;
				// With the cancel flag set, no expander is created and the cancellation is
				// reported at once.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					if (resources != null) {
						// The expander receives the id and name, then the remaining metadata, so
						// the expanded playlist keeps the source playlist's details.
						playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.genre = playlistToExpand.genre;
							playlistExpander.version = playlistToExpand.version;
							// The arrays are passed as files, titles, descriptions, then track
							// types, and build() produces the expanded playlist.
							expandedPlaylist = playlistExpander
									.expand(
											resources.getStringArray(filesResId),
											resources.getStringArray(titlesResId),
											resources.getStringArray(descriptionsResId),
											resources.getStringArray(tracktypesResId))
											.build();
						}
					}
				}

				// A cancelled expander takes priority over any result, so the expanded playlist is
				// neither installed nor broadcast.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before listeners get the broadcast and before the
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// The save runs after the expanded broadcast, so the status moves on
							// from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither a file name nor an id.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist only when the loader finished and its timestamp is fresh. Every other
	 * path returns null and leaves the reason in status: STALE, ERROR_LOADING, NOT_FOUND, or
	 * LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long timestamp = playlistLoader.timestamp;
					long age = now - timestamp;
					// Example: with maxAge 86400000 and a file stamped two hours earlier, age is
					// 7200000 and the playlist is fresh. A timestamp in the future gives a
					// negative age and counts as stale, while maxAge 0, as createLoadIntent sets,
					// accepts any age.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = playlistLoader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file reports NOT_FOUND instead of a general load error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Creates an intent that makes this service load a playlist from a file,
	 * regardless of its age.
	 * 
	 * @param _context
	 *            the caller context
	 * @param filename
	 *            the file name to get the playlist from
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context _context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				_context,
				Radio138502_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0l);
		return intent;
	}

	/**
	 * Writes the playlist through a loader built around it. A null playlist, a null or empty file
	 * name, or an IOException all end in ERROR_SAVING plus an error broadcast, while success
	 * returns early after SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		Playlist.PlaylistLoader loader = null;
		if (playlist != null && filename != null && !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it, though onDestroy leaves loaders
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if ((loader = playlistLoader) == null) { return; }
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every status change goes to the field and to shared preferences; commit writes synchronously
	 * on the worker thread, so the stored value is current before the next step runs.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STATUS_KEY, newStatus);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last stored status, or UNKNOWN if none was stored.
	 * 
	 * @see android.content.Context#getSharedPreferences(java.lang.String, int)
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				// The stored value is written only by storeStatus as an enum name, which valueOf
				// maps back.
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts expansion as loading too, while isBusy counts saving or expanding.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reports the current status name, so callers set the status first; the file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename,
			String tempPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (tempPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Leading part shared by the action and broadcast strings above; the extra keys use a shorter
	 * prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.ElreRio.Radio138502.PlaylistManager.";
	}
}
