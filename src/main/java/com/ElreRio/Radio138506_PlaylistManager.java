/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. onHandleIntent
 * dispatches on the intent action, and each outcome is reported as a local broadcast. Every status
 * change goes through setStatus, which updates the volatile field and commits it to a private
 * SharedPreferences file, so the static getStatus and is* helpers can report progress to other
 * components without binding. The last loaded or expanded playlist lives in a static field shared
 * across instances. Cancel requests are handled in onStartCommand on the main thread: it flags the
 * service and the active loader or expander, and the worker checks those flags after each step.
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

public class Radio138506_PlaylistManager extends IntentService 
{
	/**
	 * All action and broadcast strings are built from getActionPrefix(), so changing the prefix
	 * renames every one of them together.
	 */
	static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	/**
	 * These are sent only through the LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	/**
	 * setStatus and putStatus write the status into this private preferences file under
	 * PREF_STATUS, and getStatus reads it from there.
	 */
	private static final String PREF_FILENAME =
		"com.ElreRio.Radio138506.PlaylistManager";
	private static final String PREF_STATUS =
		"STATUS";
	private static final String EXTRA_FILENAME =
		"com.ElreRio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.ElreRio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.ElreRio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These are read only for ACTION_EXPAND and passed to Resources.getStringArray, so each must
	 * be present: a missing extra reads as 0, and getStringArray throws
	 * Resources.NotFoundException for that id.
	 */
	static final String EXTRA_FILES_RES_ID =
		"com.ElreRio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.ElreRio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives each service instance; it is set by setCurrentPlaylist or a
	 * successful load or expand, and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio138506_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super(Radio138506_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) 
	{
	    Intent ret = new Intent(ACTION_LOAD, null, context, Radio138506_PlaylistManager.class);
	    ret.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // file of any age; without the extra, onHandleIntent uses 24 hours instead.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return ret;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// The stored string always comes from PlaylistStatus.name() in putStatus, so valueOf
			// maps it back to the same constant.
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	public static String getActionPrefix()
	{
		return "com.ElreRio.Radio138506.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While the status is SAVING, the loader is the one savePlaylist writes through, so it is
		// not marked cancelled; in every other state a pending or running loader is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			// Intents are handled one at a time in arrival order, so a LOAD, EXPAND and SAVE
			// queued in that order run one after another.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The int product 1000*60*60*24 = 86,400,000 ms stays below the int limit of
				// 2,147,483,647 before it is widened to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // Reusable for 24h
				
				Playlist pl = null;
				// The error broadcast carries the filename extra only when it is not null, so an
				// empty name is still passed on.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				pl = loadPlaylist(filename, maxAge);
				// A cancel that arrives after the loader has finished still discards the result
				// here, although loadPlaylist has already passed it to AudioService.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (pl != null)
				{
					if (pl != null)
					{
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver that calls getCurrentPlaylist gets
						// this playlist.
						currentPlaylist = pl;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(bcast);
					}
				}
				else
				{
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPl = null;
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of the expansion.
				final Playlist oldPl = currentPlaylist; 
				if (oldPl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPl.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Trace: with filename null, !"".equals(null) is true, so the extra alone decides;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if (oldPl != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander keeps the old id and name, and the copied metadata makes
						// the expanded playlist keep the same description, author, genre and
						// version.
						expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = oldPl.description;
							expander.author = oldPl.author;
							expander.genre = oldPl.genre;
							expander.version = oldPl.version;
							// The four arrays are handed to expand together, so their entries are
							// expected to line up by index.
							newPl = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expand discards the built playlist and leaves currentPlaylist
				// unchanged.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (newPl != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(oldPl);				

					if (newPl != null)
					{
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPl;
						bcast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
						broadcaster.sendBroadcast(bcast);
					}
					
					if (saveAfterExpanding)
					{
						// Runs on the same worker thread right away and sends its own SAVED or
						// error broadcast after the EXPANDED one.
						savePlaylist(newPl, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds now; a null playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs before super queues the intent, so a cancel takes effect at once instead of
		// waiting behind the work it cancels.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			// stopSelf asks the system to destroy the service, which runs onDestroy.
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent does nothing for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, finds no file or throws; it sets
	 * the matching status in each of these cases except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled())
				{
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge, so the result is STALE; a negative age, meaning a timestamp
					// in the future, is also stale; maxAge 0 skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy, seeing the SAVING status, leaves this write
			// alone.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status rather than the field, so any component with a
		// context can call them.
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context); 
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status before calling this.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcast);
	}

	private void broadcastPlaylistSaved(String filename) 
	{
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persisted through commit, which writes synchronously, so getStatus sees the new value
		// before the worker takes its next step.
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
}
