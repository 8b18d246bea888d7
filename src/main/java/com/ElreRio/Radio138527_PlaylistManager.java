/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status persisted in
 * SharedPreferences. Callers build intents from the ACTION_ and EXTRA_ strings (createLoadIntent
 * for loading), and onHandleIntent dispatches by action to loadPlaylist, savePlaylist or the
 * inline expand branch. The static currentPlaylist links the steps: a successful load or expansion
 * replaces it, and expand and save read it, so a load or setCurrentPlaylist must come first.
 * Cancellation arrives through onStartCommand on the main thread, and the worker sees it through
 * the volatile cancelled, loader and expander fields.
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

public class Radio138527_PlaylistManager extends IntentService
{
  /**
   * Ends with a dot so action and broadcast names can be appended directly; PREFS_NAME strips that
   * dot.
   */
  protected static final String ACTION_PREFIX_STR="com.ElreRio.Radio138527.PlaylistManager.";  
  // Extras use a shorter prefix than the actions and broadcasts
  protected static final String EXTRA_PREFIX_STR="com.ElreRio.PlaylistManager.";
  protected static final String ACTION_LOAD_STR=ACTION_PREFIX_STR+"action.LOAD";
  protected static final String ACTION_SAVE_STR=ACTION_PREFIX_STR+"action.SAVE";
  protected static final String ACTION_CANCEL_STR=ACTION_PREFIX_STR+"action.CANCEL";
  protected static final String ACTION_EXPAND_STR=ACTION_PREFIX_STR+"action.EXPAND";
  protected static final String BROADCAST_ERROR_STR=ACTION_PREFIX_STR+"broadcast.ERROR";
  protected static final String BROADCAST_PLAYLIST_LOADED_STR=ACTION_PREFIX_STR+"broadcast.PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED_STR=ACTION_PREFIX_STR+"broadcast.PLAYLIST_NOT_LOADED";
  protected static final String BROADCAST_PLAYLIST_SAVED_STR=ACTION_PREFIX_STR+"broadcast.PLAYLIST_SAVED";
  protected static final String BROADCAST_PLAYLIST_EXPANDED_STR=ACTION_PREFIX_STR+"broadcast.PLAYLIST_EXPANDED";
  protected static final String EXTRA_FILENAME_STR=EXTRA_PREFIX_STR+"extra.FILENAME";
  protected static final String EXTRA_SAVE_AFTER_EXPANDING_STR=EXTRA_PREFIX_STR+"extra.SAVE_AFTER_EXPANDING";
  protected static final String EXTRA_PLAYLIST_ID_STR=EXTRA_PREFIX_STR+"extra.PLAYLIST_ID";
  protected static final String EXTRA_STATUS_STR=EXTRA_PREFIX_STR+"extra.STATUS";
  protected static final String EXTRA_MAX_AGE_MILLISECS_STR=EXTRA_PREFIX_STR+"extra.MAX_AGE_MILLISECS";
  protected static final String EXTRA_FILES_RES_ID_STR=EXTRA_PREFIX_STR+"extra.FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID_STR=EXTRA_PREFIX_STR+"extra.TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID_STR=EXTRA_PREFIX_STR+"extra.DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID_STR=EXTRA_PREFIX_STR+"extra.TRACK_TYPES_RES_ID";
  /**
   * The action prefix without its trailing dot, "com.ElreRio.Radio138527.PlaylistManager".
   */
  protected static final String PREFS_NAME=ACTION_PREFIX_STR.substring(0, ACTION_PREFIX_STR.length()-1);
  /**
   * Key under which setStatus stores the status name and from which readStatus reads it back.
   */
  protected static final String PREFS_STATUS_STR="STATUS";

  /**
   * Shared with callers through getCurrentPlaylist and setCurrentPlaylist, and written on the
   * worker thread after a successful load or expansion.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Last status set on this instance; it is also the value sent as EXTRA_STATUS_STR in error and
   * not-loaded broadcasts.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent on the main thread and checked by onHandleIntent on the worker thread;
   * once set, it stays true for this instance.
   */
  private volatile boolean cancelled;
  /**
   * Each load or save creates a new loader here, so onStartCommand and onDestroy can cancel
   * whichever one is current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Radio138527_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio138527_PlaylistManager");
  }
  
  // Broadcasted intent constants
  
  public static String actionPrefix()
  {
    return ACTION_PREFIX_STR;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any age
   * is accepted; an intent without this extra would get the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD_STR, null, context, Radio138527_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME_STR, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS_STR, 0L);
    return intent;
  }
  
  // Internal methods
  
  private void putStatus(String key, PlaylistStatus status)
  {
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences prefs=getSharedPreferences(PREFS_NAME, 0);
    if(prefs!=null)
    {
      SharedPreferences.Editor prefsEditor=prefs.edit();
      if(prefsEditor!=null)
      {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously before returning, so a later readStatus call sees the new
        // value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Keeps the field and the stored copy in step; every status change in this class goes through
   * here.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status=status;
    putStatus(PREFS_STATUS_STR, status);
  }
  
  /**
   * Reads the persisted status, so any component with a context can use it, not only the running
   * service; when nothing is stored it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME, 0);
    if(prefs!=null && prefs.contains(PREFS_STATUS_STR))
    {
      String statusAsStr=prefs.getString(PREFS_STATUS_STR, PlaylistStatus.UNKNOWN.name());
      result=PlaylistStatus.valueOf(statusAsStr);
    }
    return result;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
   * save.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context)==PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist=playlist;
  }

  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_ERROR_STR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which failure occurred, for example ERROR_SAVING or
    // CANCELLED_EXPANDING; filename and playlist id are added only when known.
    intent.putExtra(EXTRA_STATUS_STR, status.name());
    if(filename!=null)
      intent.putExtra(EXTRA_FILENAME_STR, filename);
    if(playlistId!=null)
      intent.putExtra(EXTRA_PLAYLIST_ID_STR, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendSavedBroadcast(String filename)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED_STR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME_STR, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a missing filename fails without touching storage and falls through to
    // the error broadcast at the end.
    if(playlist==null || filename==null || "".equals(filename))
      setStatus(PlaylistStatus.ERROR_SAVING);
    
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader=new Playlist.PlaylistLoader(playlist);
      if(loader==null)
        return;
      
      try
      {
        // On success the method returns here and skips the final error broadcast; an IOException
        // leaves the status at SAVING until the ERROR_SAVING line below.
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
    }      
    // Reached from both the bad-argument path and the IOException path.
    sendErrorBroadcast(filename, null);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    loader=new Playlist.PlaylistLoader();

    Playlist playlist=null;
    if(loader!=null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from the start of the request.
        long now=System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load sets no status and returns null; onHandleIntent detects the
        // cancellation through the loader and reports it.
        if(loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        else if(loader.isCancelled())
          ; // Nothing to load
        else
        {
          // With the one-day default of 86400000 ms, a playlist stamped 90000000 ms ago is STALE,
          // and a timestamp in the future gives a negative age that is also STALE; a max age of 0
          // skips both checks.
          long ageMilliseconds=now-loader.timestamp;
          if(maxAgeMilliseconds>0 && (ageMilliseconds<0 || ageMilliseconds>maxAgeMilliseconds))
            // Playlist is stale (too old)
            setStatus(PlaylistStatus.STALE);
            
          else
          {
            playlist=loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch(FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
    
  // IntentService overriden methods

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here, before any intent is handled, because every broadcast in this class goes
    // through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  { 
    // Unless a save is running, a pending or running load is marked cancelled; any active
    // expansion is cancelled either way.
    if(status!=PlaylistStatus.SAVING)
      if(loader!=null && (loader.isPending() || loader.isRunning())) // Avoid aborting the saving action
        loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if(expander!=null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override 
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request; super still queues the cancel intent, and
    // onHandleIntent ignores it.
    if(intent!=null && ACTION_CANCEL_STR.equals(intent.getAction()))
    {
      cancelled=true;
      if(loader!=null)
        loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if(expander!=null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent,flags,startId);
  }
  
  @Override // This method will be run in a separate thread initiated by IntentService
  protected void onHandleIntent(Intent intent)
  {
    // Gets the action from the incoming Intent
    String dataString=null;
    if(intent!=null)
      dataString=intent.getAction();
    else
      return;
    
    // Decides what to do based on the action sent in the Intent
    if(ACTION_LOAD_STR.equals(dataString))
    {
      // LOAD reports LOADED with the playlist id or NOT_LOADED with the status (STALE, NOT_FOUND
      // or ERROR_LOADING); a cancellation or a missing filename gets an error broadcast instead.
      setStatus(PlaylistStatus.LOADING);
      String filename=intent.getStringExtra(EXTRA_FILENAME_STR);
      long maxAgeMilliseconds=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_STR, 86400000L); // one day
      Playlist playlist;
      if(filename!=null && !"".equals(filename))
      {
        playlist=loadPlaylist(filename, maxAgeMilliseconds);
        // Cancellation is checked first, so a playlist read before the cancel arrived is discarded
        // rather than broadcast, and currentPlaylist keeps its old value.
        if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else if(playlist!=null)
        {
          // Broadcast an Intent to the local broadcast receiver in this app/process
          if(playlist!=null)
          {
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_STR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist=playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME_STR, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_STR, playlist.id);
            // Broadcasts the Intent
            broadcastManager.sendBroadcast(broadcastIntent);
          }      
        }
        else
        {
          Intent broadcastIntent=new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_STR);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS_STR, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME_STR, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
      }
    }
    else if(ACTION_EXPAND_STR.equals(dataString))
    {
      // EXPAND works on currentPlaylist, so a playlist must already be loaded or set; its id is
      // kept for the error broadcasts below.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist=currentPlaylist;
      if(playlist!=null)
      {
        String playlistId=playlist.id;
        Playlist expandedPlaylist=null;
        // A missing id defaults to 0, which is not a valid resource id, so callers must supply all
        // four array ids.
        final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID_STR, 0);
        final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID_STR, 0);
        final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_STR, 0);
        final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_STR, 0);
        String filename=intent.getStringExtra(EXTRA_FILENAME_STR);
        // An empty filename turns off the save even when the extra asks for it.
        final boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_STR, false);
        
        if(cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlist.id);
        }
        else if(playlist!=null)
        {
          Resources r=getResources();
          if(r!=null)
          {
            // The expander takes the source playlist's id, name and metadata, then builds a new
            // playlist from the four resource arrays.
            expander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if(expander!=null)
            {
              String[] fileNameStrs=r.getStringArray(filesResId);
              String[] titleStrs=r.getStringArray(titlesResId);
              String[] descriptionStrs=r.getStringArray(descriptionsResId);
              String[] trackTypeStrs=r.getStringArray(trackTypesResId);
              expander.description=playlist.description;
              expander.author=playlist.author;
              expander.genre=playlist.genre;
              expander.version=playlist.version;
              expandedPlaylist=expander.expand(fileNameStrs, titleStrs, descriptionStrs, trackTypeStrs).build();
            }
          }
        }
        // Checked after expand returns, so a cancel that arrives mid-expansion discards the
        // result.
        if(expander!=null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
        else if(expandedPlaylist!=null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          
          // Broadcast an Intent to the local broadcast receiver in this app/process
          if(expandedPlaylist!=null)
          {
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_STR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast, so a later SAVE
            // writes the expanded version.
            currentPlaylist=expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_STR, expandedPlaylist.id);
            // Broadcasts the Intent
            broadcastManager.sendBroadcast(broadcastIntent);
          }      
          // The save runs in this same worker call, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING, and the save sends its own broadcast.
          if(saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
      }
    }
    else if(ACTION_SAVE_STR.equals(dataString))
    {
      // savePlaylist sets SAVING again and reads the static playlist, so this saves whatever the
      // last load, expansion or setCurrentPlaylist left.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_STR));
    }
    else if(ACTION_CANCEL_STR.equals(dataString))
      ; // cancellation is handled in onStartCommand
  }
}
