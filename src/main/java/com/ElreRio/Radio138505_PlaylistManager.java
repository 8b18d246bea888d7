/*
 * Loads, expands and saves a playlist in the background, one queued intent at a time, and reports
 * each outcome by local broadcast. Each step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, so the static helpers can report progress to other components
 * without a reference to the service. A load reads a file, may reject it as too old, and makes it
 * the static current playlist. An expand rebuilds the current playlist from four string-array
 * resources and can save it afterwards, while a save writes the current playlist to a named file.
 * A cancel intent is acted on in onStartCommand on the main thread, marking the running loader or
 * expander while onHandleIntent works on its worker thread, and then stops the service.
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

public class Radio138505_PlaylistManager extends IntentService
{
  /**
   * Common start of the broadcast action names sent by broadcastError, broadcastSaved and
   * onHandleIntent, so receivers must filter on these prefixed names.
   */
  public static String getPrefix()
  {
    return "com.ElreRio.Radio138505.PlaylistManager.";
  }

  /**
   * Keys in the private preferences file; STATUS holds the name of the last PlaylistStatus written
   * by setStatus.
   */
  public static interface IPrefs
  {
    public static final String
      STATUS     = "STATUS";
  }

  /**
   * These volatile fields are written on the IntentService worker thread and read or changed from
   * onStartCommand and onDestroy on the main thread.
   */
  private volatile PlaylistStatus status             = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives any one service instance and is reachable from the static
   * accessors; load and expand replace it, and save reads it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;

  public static class Extra
  {
    public final static String
      PREFIX                       = "com.ElreRio.PlaylistManager.extra.",

      FILENAME                     = PREFIX + "FILENAME",
      MAX_AGE_MILLISECS            = PREFIX + "MAX_AGE_MILLISECS",
      STATUS                       = PREFIX + "STATUS",
      PLAYLIST_ID                  = PREFIX + "PLAYLIST_ID",

      SAVE_AFTER_EXPANDING         = PREFIX + "SAVE_AFTER_EXPANDING",
      FILES_RES_ID                 = PREFIX + "FILES_RES_ID",
      TITLES_RES_ID                = PREFIX + "TITLES_RES_ID",
      DESCRIPTIONS_RES_ID          = PREFIX + "DESCRIPTIONS_RES_ID",
      TRACK_TYPES_RES_ID           = PREFIX + "TRACK_TYPES_RES_ID";
  }

  private static final String actionCancel     = "com.ElreRio.Radio138505.PlaylistManager.action.CANCEL";
  private static final String actionLoad       = "com.ElreRio.Radio138505.PlaylistManager.action.LOAD";
  private static final String actionExpand     = "com.ElreRio.Radio138505.PlaylistManager.action.EXPAND";
  private static final String actionSave       = "com.ElreRio.Radio138505.PlaylistManager.action.SAVE";

  /**
   * IntentService uses this name for its worker thread.
   */
  public Radio138505_PlaylistManager()
  {
    super(Radio138505_PlaylistManager.class.getSimpleName());
  }

  /**
   * Reads the status persisted by setStatus, so callers need only a context, not the service. With
   * no stored value it answers UNKNOWN; a stored string that is not an enum name would make
   * valueOf throw, though setStatus only ever writes enum names.
   */
  static PlaylistStatus getStatus(ContextWrapper cont)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cont.getSharedPreferences("com.ElreRio.Radio138505.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
      if (prefs.contains(IPrefs.STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(IPrefs.STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper cont)
  {
    return getStatus(cont) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cont)
  {
    PlaylistStatus status = getStatus(cont);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cont)
  {
    PlaylistStatus status = getStatus(cont);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, which only runs when maxAgeMillis
   * > 0, so this intent loads the file however old it is. Without this extra, onHandleIntent falls
   * back to one day.
   */
  static Intent createLoadIntent(Context cont, String filename)
  {
    Intent intent = new Intent(actionLoad, null, cont, Radio138505_PlaylistManager.class);
    intent.putExtra(Extra.FILENAME, filename);
    intent.putExtra(Extra.MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * commit() writes synchronously, so the new status is stored before the next step runs or any
   * broadcast goes out.
   */
  private void persistStatus(String name, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.ElreRio.Radio138505.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus(IPrefs.STATUS, status);
  }

  /**
   * The broadcast carries the current status as its reason, so each caller sets the status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(Radio138505_PlaylistManager.getPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Extra.STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(Extra.FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(Extra.PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent saved = new Intent();
    saved.setAction(Radio138505_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(Extra.FILENAME, filename);
    broadcaster.sendBroadcast(saved);
  }

  // returns null if the playlist was not loaded
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader == null)
      return playlist;

    try
    {
      // The time is taken before load, so the age compares the file's timestamp with the moment
      // loading began.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (!(loader.isCancelled() || loader.hasFailed()))
      {
        long age = now - loader.timestamp;
        // With maxAge 86400000 (one day), a file saved 90000000 ms ago is STALE and null is
        // returned. A negative age, from a save time later than now, is also STALE. If the loader
        // failed, the status becomes ERROR_LOADING; if it was cancelled, it stays LOADING.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          // Only the fresh path reads the playlist; AudioService hears of it here, before
          // onHandleIntent makes it current and broadcasts it.
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else if (loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
    }
    catch (FileNotFoundException e)
    {
      // A missing file gets its own status, so PLAYLIST_NOT_LOADED reports NOT_FOUND rather than
      // ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null or empty argument fails before any loader is made, reporting ERROR_SAVING with the
    // given filename, which may be null.
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Keeping the loader in the field lets onStartCommand mark it cancelled; onDestroy leaves it
    // alone while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null)
      return;

    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is under way the loader is not cancelled; the expander is cancelled whenever it
    // is still running or pending.
    if (!(status == PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (actionLoad.equals(action))
      {
        // From here until a final status is set, isLoadingOrExpanding reports true to other
        // components.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(Extra.FILENAME);
        long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);

        Playlist playlist = null;

        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        else
          playlist = loadPlaylist(filename, maxAgeMillis);

        // Any of the three cancel marks turns the result into CANCELLED_LOADING, even when
        // loadPlaylist returned a playlist, and currentPlaylist is then left unchanged.
        if (cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loaded       = new Intent();
            loaded.setAction(Radio138505_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist     = playlist;
            loaded.putExtra(Extra.FILENAME, filename);
            loaded.putExtra(Extra.PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loaded);
          }
        }
        else
        {
          Intent notloaded    = new Intent();
          notloaded.setAction(Radio138505_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          notloaded.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
          notloaded.putExtra(Extra.STATUS, this.status.name());
          notloaded.putExtra(Extra.FILENAME, filename);
          broadcaster.sendBroadcast(notloaded);
        }
      }
      else if (actionExpand.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;

        // Expanding needs a playlist already in currentPlaylist; without one it ends at once with
        // ERROR_EXPANDING and no filename or id.
        if (currentPlaylist != null)
        {
          // Each resource id defaults to 0, which is not a valid resource id, so getStringArray
          // below would throw; callers must pass all four array ids.
          int filesId                   = intent.getIntExtra(Extra.FILES_RES_ID, 0);
          int titlesId                  = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
          int descriptionsId            = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
          int trackTypesId              = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
          String filename               = intent.getStringExtra(Extra.FILENAME);
          // Saving after expansion needs the flag and a filename other than "". A null filename
          // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding    = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
          // The id is taken before expansion so every error broadcast names the playlist that was
          // being expanded.
          String playlistId             = currentPlaylist.id;

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the current id and name and copies author, description,
              // genre and version, so the rebuilt playlist keeps the old metadata while its tracks
              // come from the four arrays.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

              if (expander != null)
              {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);

                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.genre = currentPlaylist.genre;
                expander.version = currentPlaylist.version;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel that arrives during expand() is only checked after it returns, and it
          // discards any playlist that was built.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist before it replaces currentPlaylist.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null)
            {
              Intent expanded   = new Intent();
              expanded.setAction(Radio138505_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expanded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist   = playlist;
              expanded.putExtra(Extra.PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(expanded);
            }

            // The save writes the newly expanded playlist, which by now is also currentPlaylist.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (actionSave.equals(action))
      {
        // savePlaylist sets SAVING again and writes whatever currentPlaylist holds; a null
        // playlist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
      }
      else if (actionCancel.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while onHandleIntent is still busy on the worker thread.
    if (intent != null)
    {
      final String action = intent.getAction();

      if (actionCancel.equals(action))
      {
        // Both the load and expand branches check this flag; the loader is marked cancelled
        // through its state and the expander through cancel().
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // stopSelf() ends the service, and onDestroy then cancels anything still running; the
        // cancel intent is still passed to super, and if it reaches onHandleIntent it does nothing
        // there.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
