/*
 * Runs playlist loading, expanding and saving as queued intents on one background worker thread,
 * with the LOAD, EXPAND, SAVE and CANCEL action names built from a shared prefix. Each step
 * records its PlaylistStatus both in a field and in shared preferences, so static helpers can read
 * progress without binding to the service. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error) and as calls into AudioService. The latest playlist is kept in a static
 * field: LOAD, EXPAND or setLastPlaylist set it, and EXPAND and SAVE read it, so one of those must
 * come first. CANCEL is handled in onStartCommand on the main thread, so it can flag the running
 * loader or expander while the worker is still busy.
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

public class Radio138521_PlaylistManager extends IntentService {
	
	/**
	 * Each action and broadcast name is this prefix plus a suffix. With its trailing dot dropped,
	 * the prefix is also the shared-preferences file name that holds the status.
	 */
	private final static String actionPrefix = "com.ElreRio.Radio138521.PlaylistManager.";
	/**
	 * Extra keys use a separate prefix that lacks the Radio138521 part, so senders must build keys
	 * from this value and not from actionPrefix.
	 */
	private final static String extraPrefix = "com.ElreRio.PlaylistManager.extra.";
	
  /*
   *  Синхронизация – плестът се разширява и/или съхранява на паралелна нишка.
   *  Размяната на обекти става чрез синхронизирани (volatile)  членове.
   */

	private volatile boolean cancelled;//set by the CANCEL action

	/**
	 * Replaced by every load or save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader storage;//reads or writes the playlist file
	private volatile Playlist.PlaylistExpander expander;//used to expand the playlist
	
	/**
	 * Static so that it outlives a single service instance: IntentService stops itself when its
	 * queue empties, yet a later EXPAND or SAVE still finds the playlist.
	 */
	private static Playlist lastPlaylist;//the latest loaded/expanded Playlist
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the stored value, and the
	 * broadcasts report its name.
	 */
	private volatile PlaylistStatus status;
	
	public Radio138521_PlaylistManager() {
		super("Radio138521_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored status keeps the previous value
		// until the first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit; a LOAD
	 * intent that lacks this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent iLoad = new Intent(actionPrefix + "action.LOAD", null, context, Radio138521_PlaylistManager.class);
		iLoad.putExtra(extraPrefix + "FILENAME", filename);
		iLoad.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);//no age limit
		return iLoad;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh enough; every
	 * other path returns null after setting a status that gives the reason. Example: with maxAge
	 * 86400000, a timestamp 90000000 ms old gives STALE, and a timestamp in the future gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees the cancel and reports
				// CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = currentTime - storage.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = storage.readPlaylist(Radio138521_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						//the playlist file is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// Caught before IOException because it is a subclass of it; a missing file maps to
				// NOT_FOUND and not to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException er) {
				er.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and also in isSaving, because an EXPAND request can save its
		// result.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same file name as saveStatus: the action prefix without its trailing dot,
		// opened in mode 0 (private).
		SharedPreferences preferences = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), 0);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored text is not a constant
			// name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		Radio138521_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING; a pending or running load is marked CANCELLED
		// directly through its state field.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((actionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
				// The 24-hour default applies only when the extra is absent.
				long maxAge = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000 /* 24 hours */);
				// A null or empty name fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal wins over a loaded result, so the request reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled
							|| storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
					{//loading task cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before the broadcast is sent, so a receiver
								// can read it through getLastPlaylist.
								lastPlaylist = playlist;
								i.putExtra(extraPrefix + "FILENAME", filename);
								i.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason that loadPlaylist set, such as STALE or
							// NOT_FOUND.
							i.putExtra(extraPrefix + "STATUS", status.name());
							i.putExtra(extraPrefix + "FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ((actionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once, so later changes to the static field do not affect this run.
				final Playlist source = lastPlaylist;
				if (source == null) {
					//no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String playlistId = source.id;
				// Each id names a string array resource, and expand takes the four arrays
				// together. A missing extra gives 0, which is not a valid resource id.
				int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(extraPrefix + "FILENAME");
				// An empty name turns saving off. A null name leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAndExpand = "".equals(filename) ? false : intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING",
						false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source, so the expanded playlist keeps
							// its description, author, version and genre.
							expander.description = source.description;
							expander.author = source.author;
							expander.version = source.version;
							expander.genre = source.genre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(source);
					Intent i = new Intent();
					i.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (playlist != null) {
						lastPlaylist = playlist;
						i.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then a saved or error broadcast.
					if (saveAndExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((actionPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever lastPlaylist holds; with no playlist or no file name, the
				// request ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(extraPrefix + "FILENAME"));
			} else if ((actionPrefix + "action.CANCEL").equals(action)) {
				//cancelled is set in onStartCommand
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty name. If either is missing, or save throws, the
	 * method sets ERROR_SAVING and broadcasts an error with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException er) {
				er.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every change is written through to preferences so that readStatus sees it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraPrefix + "FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * STATUS always comes from the current field, so callers must set the status first. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(extraPrefix + "STATUS", status.name());
		if (filename != null) {
			i.putExtra(extraPrefix + "FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the request is queued, so CANCEL takes effect at once and
		// does not wait behind the current job. The CANCEL intent itself is still queued and does
		// nothing in onHandleIntent.
		if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;//set here because onHandleIntent may still be busy loading or expanding
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// After the stop, onDestroy cancels any loader or expander that is still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
