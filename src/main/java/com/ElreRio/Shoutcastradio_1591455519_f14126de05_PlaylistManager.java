/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each result
 * through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. Each
 * step records a PlaylistStatus both in the instance and in shared preferences, so other
 * components can poll it through the static getStatus helpers. A loaded or expanded playlist goes
 * into a static field that EXPAND and SAVE then work on. CANCEL is handled in onStartCommand,
 * before the intent reaches the queue: it sets a flag, cancels the active loader or expander and
 * stops the service.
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

public class Shoutcastradio_1591455519_f14126de05_PlaylistManager extends IntentService 
{
    /**
     * Shared across instances and static callers; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and also read or written by
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by CANCEL and never cleared in this instance, so once it is set, every later LOAD
     * or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1591455519_f14126de05_PlaylistManager() {
        super("Shoutcastradio_1591455519_f14126de05_PlaylistManager");
        this.cancelled = false;
        this.expander = null;
        this.loader = null;
        this.status = PlaylistStatus.UNKNOWN;
    }

    
    /**
     * A max age of 0 means loadPlaylist applies no age limit, so a saved playlist loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1591455519_f14126de05_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    
    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and its
     * timestamp is within maxAgeMillis. Any other outcome returns null and sets the status to
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null and leaves the status
     * unchanged, so onHandleIntent sets it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                final boolean loaderCancelled = this.loader.isCancelled();
                if (!loaderCancelled) {
                    if (!this.loader.hasFailed()) {

                        // Example: with the default limit of 86,400,000, a file whose timestamp is
                        // 90,000,000 ms old is STALE. A negative age, from a timestamp later than
                        // the start time, is also STALE unless the limit is 0 or less.
                        final long age = currentTimeMillis - this.loader.timestamp;
                        if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {

                            playlist = this.loader.readPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist here, before onHandleIntent
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {

                            this.setStatus(PlaylistStatus.STALE);
                        }
                    } else {

                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    /**
     * Matches the start of the action, broadcast and preference-file names used here; the extra
     * keys use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.";
    }

    
    static Playlist getCurrentPlaylist() {
        return Shoutcastradio_1591455519_f14126de05_PlaylistManager.currentPlaylist;
    }

    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Shoutcastradio_1591455519_f14126de05_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    
    /**
     * Reads the status last committed by setStatus and returns UNKNOWN if none was ever written. A
     * stored string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) 
	{
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String string = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(string);
        }
        return playlistStatus;
    }

    
    static boolean isExpanding(final ContextWrapper contextWrapper) 
	{
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Like the other helpers here, this goes through getStatus, so it sees the last persisted
     * value rather than a live instance field.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) 
	{
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) 
	{
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void persistStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    
    /**
     * Every status change goes through here, which keeps the field read by the broadcasts equal to
     * the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.persistStatus("STATUS", status);
    }

    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status moves from SAVING to SAVED or ERROR_SAVING, and a broadcast follows in each case. The
     * save replaces this.loader, and onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
				try {
						this.loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
		            ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
        }
    }

    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    
    /**
     * The STATUS extra is the current status name, so callers set the status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this field, which is ready because onHandleIntent runs only
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; any other pending or running loader is marked
        // CANCELLED, and a live expander is cancelled.
        if (status != PlaylistStatus.SAVING 
				&& this.loader != null 
				&& (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.LOAD".equals(action)) 
			{
				// The LOAD outcome is an ERROR broadcast for an empty filename or a cancelled
				// load, PLAYLIST_LOADED with the filename and playlist id, or PLAYLIST_NOT_LOADED
				// carrying the status.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86,400,000 ms; createLoadIntent always sets 0, which
				// means no limit.
				final long maxAgeMillis = intent.getLongExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) 
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} 
				else 
				{
					final Playlist loadPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even over a playlist already read, which is then dropped.
					// A cancelled expander left from an earlier EXPAND in this instance also
					// counts.
					if (this.cancelled 
							|| (this.loader != null && this.loader.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} 
					else 
					{
						if (loadPlaylist != null) 
						{
							if (loadPlaylist != null) 
							{
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory("android.intent.category.DEFAULT");
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers can fetch it through getCurrentPlaylist.
								Shoutcastradio_1591455519_f14126de05_PlaylistManager.currentPlaylist = loadPlaylist;
								loadedIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
						} 
						else 
						{
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// The status tells receivers the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra("com.ElreRio.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.EXPAND".equals(action)) 
			{
				// EXPAND works on the shared playlist from an earlier load. With no playlist it
				// broadcasts ERROR_EXPANDING without an id.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Shoutcastradio_1591455519_f14126de05_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) 
				{
					final String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, and
					// getStringArray(0) below then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist playlist = null;
					Playlist expandedPlaylist;
					// A CANCEL that has already been received skips the expansion and reports
					// CANCELLED_EXPANDING.
					if (this.cancelled) {
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					}
					else
					{
						expandedPlaylist = playlist;
						if (currentPlaylist != null) 
						{
							final Resources resources = this.getResources();
							expandedPlaylist = playlist;
							if (resources != null)
							{
								// Each request gets a new expander, seeded with the current
								// playlist's id and name and then with its description, author,
								// genre and version, before the four string arrays are passed to
								// expand.
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (this.expander != null) 
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									final Playlist.PlaylistExpander expander = this.expander;
									expander.description = currentPlaylist.description;
									expander.author = currentPlaylist.author;
									expander.genre = currentPlaylist.genre;
									expander.version = currentPlaylist.version;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else
									expandedPlaylist = playlist;
							}
						}
					}
					// This check runs after the build, so a CANCEL that arrives during expand
					// gives CANCELLED_EXPANDING even when a playlist was built.
					if (this.expander != null && this.expander.isCancelled()) 
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) 
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist; currentPlaylist is
						// replaced only after this call.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) 
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							Shoutcastradio_1591455519_f14126de05_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.ElreRio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) 
						{
							// The save runs after the PLAYLIST_EXPANDED broadcast, so a save
							// failure changes the status from EXPANDED to ERROR_SAVING afterwards.
							savePlaylist(expandedPlaylist, filename);
						}
					} 
					else 
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} 
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again and then reports its own result.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist2 = Shoutcastradio_1591455519_f14126de05_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.FILENAME");
				this.savePlaylist(currentPlaylist2, filename);
			}
			else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the loader and expander fields are read by the worker thread, which
                // may still be inside onHandleIntent.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // onDestroy then cancels anything still running. The CANCEL intent still goes to
                // super, but onHandleIntent has no work for it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
