/*
 * Shows one radio playlist in a RecyclerView, drives a bound AudioService by sending it
 * start-service intents, and updates its controls from local broadcasts sent by that service, the
 * playlist manager service and the ringtone service. onCreate builds the playlist from resource
 * arrays or asks Radio139749_PlaylistManager to load or expand it. onStart binds the audio service
 * and registers the three receivers, and onStop saves, unbinds and unregisters them, so broadcasts
 * are handled only between those two calls. The playlist field is shared by the receivers, the
 * click handlers and the service connection, and isPlaylistPlaying gates most UI updates so that
 * news about another playlist is ignored. Track info runs through dialog 3 (progress and
 * background lookup) and then dialog 2 (display), with its results kept in the trackInfo fields,
 * which survive instance-state saves.
 */
package com.ElreRio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport, shuffle and repeat controls, and as the
 * adapter's item-click and context-menu listener. Context menu entries encode the action as the
 * group id and the track index as the item id.
 */
public class Radio139749 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    private static boolean firstRun=true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentResolver=new AndromoActivity.ParentReachabilityChecker();
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames.getDefaultStationId,
     * and share texts use the station's name when no track text can be built.
     */
    int stationIndex=-1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved under
     * "StatusText", and the receivers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until binding completes,
     * which is why nearly every use first checks it for null.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel listener clear it,
     * and it is saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on first creation only; -1
     * means none. Whichever of updateAdapter and onServiceConnected first has both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int autoPlayTrack=-1;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once both the playlist and the service are available, and is cleared after one
     * attempt.
     */
    private boolean autoPlayPending;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved only while the dialog shows and is reset
     * to 0 before each new dialog opens.
     */
    int trackInfoScrollY;

    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * This field and the five below hold what dialog 2 displays. They are filled by applyTrackInfo
     * or by the lookup callback and read by onPrepareDialog, where a null or empty value hides
     * that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Context menu group 6 sets it before showDialog(3), and
     * it is saved as a parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and set back to null when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose statistics lookup failed. isNewHtml compares against it,
     * so a later request for the same URI skips straight to an empty result. It is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expanding by the playlist manager rather than a
     * static build. It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation=-1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Starts at a fixed value. applyToolbarColor replaces it and uses it to tint the control icons
     * and texts.
     */
    private int toolbarIconColor=-536870913;
    /**
     * Derived from the toolbar theme in applyToolbarColor, falling back to the icon colour when
     * the theme attribute does not resolve.
     */
    private int toolbarAccentColor=-536870913;

    /**
     * Handles broadcasts from the audio service, dispatched by action. Every action is ignored
     * unless the service currently holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if(!isPlaylistPlaying())
            {
                return; //Only react while this activity's playlist is the one being played
            }
            // The STATE extra must be the name of an AudioService.PlaybackState constant.
            // Enum.valueOf throws when the name is null or unknown.
            if("com.ElreRio.broadcast.STATE_CHANGED".equals(action))
            {
                String state=intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE",0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is starting: blinking stops and the time view is forced visible,
                    // because a previous pause may have left it hidden mid-blink.
                    case Preparing:
                        if(audioService!=null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if(blinkHelper!=null&&currentTimeView!=null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // seekBar is looked up lazily here, and onStop sets it to null. So after a
                    // restart only a Stopped broadcast looks the bar up again.
                    case Stopped:
                        if(seekBar==null)
                        {
                            seekBar=(SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if(blinkHelper!=null&&currentTimeView!=null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if(statusText!=null&&!statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the one-second progress loop that drives the seek
                    // bar and the elapsed time.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if(blinkHelper!=null&&currentTimeView!=null)
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause starts blinking the elapsed time. The next Preparing, Stopped or
                    // Playing state stops the blinking and makes the time visible again.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkHelper!=null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The same SEEK_POSITION value sets the seek bar and is formatted by TimeFormatter for
            // the time text. A missing extra reads as 0.
            if("com.ElreRio.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar!=null)
                {
                    int progress=intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION",0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int position=intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION",0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // A null or empty text becomes the no_track string. A non-empty text that arrives
            // while the service is stopped is blanked, unless the title already shows no_track, so
            // a stopped player does not get a stale track name.
            if("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text=intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                if(text!=null&&text.length()!=0)
                {
                    if(audioService!=null&&audioService.getPlaybackState()==AudioService.PlaybackState.Stopped
                            &&statusText!=null&&!statusText.equals(getString(R.string.no_track)))
                    {
                        text="";
                    }
                }
                else
                {
                    text=getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR enters this body. Its message replaces the track title, and a missing
            // message leaves the title unchanged.
            if(!"com.ElreRio.broadcast.TRACK_CHANGED".equals(action)
                    &&"com.ElreRio.broadcast.ERROR".equals(action))
            {
                String errorMsg=intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if(errorMsg!=null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action=intent.getAction();
            if(!"com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ElreRio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests this activity sends to
     * Radio139749_PlaylistManager. The playlist itself is handed over through the manager's static
     * current playlist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced, so it compares against the old
                // playlist. It is true when the service has no playlist or is playing the one
                // being replaced, and only then is the new one pushed to the service.
                boolean shouldChangeSong=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always gets repeat OFF. Its shuffle mode comes from
                // getPlaybackOrder, which reads the old playlist first.
                Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode=getPlaybackOrder();
                Playlist loadedPlaylist=Radio139749_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist!=null)
                {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    // Order matters: syncServicePlaylist copies the service's current index and
                    // state into the new list before the adapter shows it and before it is saved
                    // back to file.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if(shouldChangeSong)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                    updatePlaybackUi();
                    if(audioService!=null&&isPlaylistPlaying()&&audioService.getPlaybackState()==AudioService.PlaybackState.Paused)
                    {
                        if(blinkHelper!=null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            // The manager had no usable saved playlist for the LOAD request, so the list is
            // rebuilt from the track resource arrays.
            if("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, but nothing is saved here because expandPlaylist
            // already asked the manager to save after expanding. This reply also ends the refresh
            // indicator.
            if("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldChangeTracks=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode=getPlaybackOrder();
                Playlist loadedPlaylist=Radio139749_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist!=null)
                {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(shouldChangeTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only an ERROR with a STATUS extra is acted on, and only ERROR_EXPANDING stops the
            // refresh indicator. PlaylistStatus.valueOf throws on an unknown name.
            if(!"com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    &&"com.ElreRio.Radio139749.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus=intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if(errorStatus!=null)
                {
                    PlaylistStatus status=PlaylistStatus.valueOf(errorStatus);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Assigned in onCreate. The receivers and click handlers dereference it without a null check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AdHandle activeLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, captured in onCreateOptionsMenu. It stays null until the menu exists,
     * and while it is null a progress request is only recorded in refreshInProgress.
     */
    private MenuItem refreshProperty;
    /**
     * True when refresh progress was asked for before the menu item existed. onCreateOptionsMenu
     * replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the service's current item. It returns a Boolean that is true when any record changed,
     * so onPostExecute redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask{
        Radio139749 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean flagsChanged=false;
            if(activity.playlist!=null&&activity.audioCacheService!=null)
            {
                // Both cache settings are read once per pass, not once per item.
                boolean cacheEnabled=CacheSettings.isCacheEnabled();
                boolean queueEnabled=CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService!=null)
                {
                    // With another playlist playing, every row is treated as not current, so stale
                    // playing states on this list all become STOPPED below.
                    boolean currentPlaylist=activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() matches no item, so no
                    // row is treated as the current one.
                    AudioItem currentItem=currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount=activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop can end a long
                    // pass early.
                    for(int i=0; i<itemCount&&!isCancelled(); ++i)
                    {
                        AudioItem item=activity.playlist.getItem(i);
                        if(item!=null)
                        {
                            String itemUri=item.uri;
                            boolean currentItemUri=item.isSameAs(currentItem);
                            if(activity.audioCacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem=activity.audioCacheService.getItem(itemUri);
                                // A record marked downloaded is checked against the disk, and its
                                // flag is cleared when the file is gone.
                                if(cacheItem.downloaded)
                                {
                                    //check if the file on disk still exists
                                    boolean fileExists=cacheEnabled&&activity.audioCacheService!=null&&cacheItem.fileName!=null&&cacheItem.fileName.length()>0&&(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri,false);
                                        flagsChanged=true;
                                    }
                                }
                                else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists=cacheEnabled&&activity.audioCacheService!=null&&cacheItem.fileName!=null&&cacheItem.fileName.length()>0&&(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri,true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    flagsChanged=true;
                                }
                                CacheItem.CacheState cacheState=cacheItem.state;
                                // Queued items are handed to the downloader only when
                                // auto-download is on and the item is cacheable and not a live
                                // stream.
                                if(queueEnabled&&cacheState==CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable()&&!item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if(cacheState==CacheItem.CacheState.PLAYING||cacheState==CacheItem.CacheState.STREAMING)
                                {
                                    if(!currentPlaylist||!currentItemUri)
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        flagsChanged=true;
                                    }
                                }
                            }
                            // This step runs whether or not the URI has a cache record. The
                            // current item's state is rewritten from the service as STREAMING,
                            // PLAYING or PAUSED, and a stopped service leaves it unchanged.
                            if(currentPlaylist)
                            {
                                if(currentItemUri)
                                {
                                    if(activity.audioService.isPlaying())
                                    {
                                        if(activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(itemUri,CacheItem.CacheState.PLAYING);
                                        }
                                        flagsChanged=true;
                                    }
                                    else if(activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(itemUri,CacheItem.CacheState.PAUSED);
                                        flagsChanged=true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    //no audio service bound
                    int itemCount=activity.playlist.size();
                    for(int i=0; i<itemCount&&!isCancelled(); ++i)
                    {
                        AudioItem item=activity.playlist.getItem(i);
                        if(item!=null)
                        {
                            String itemUri=item.uri;
                            if(activity.audioCacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem=activity.audioCacheService.getItem(itemUri);
                                if(cacheItem.downloaded)
                                {
                                    boolean fileExists=cacheEnabled&&activity.audioCacheService!=null&&cacheItem.fileName!=null&&cacheItem.fileName.length()>0&&(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(fileExists)
                                    {
                                        continue; //File already exists
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri,false);
                                    }
                                }
                                else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists=cacheEnabled&&activity.audioCacheService!=null&&cacheItem.fileName!=null&&cacheItem.fileName.length()>0&&(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri,true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                flagsChanged=true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist!=null)
            {
                AudioCacheService audioCacheService=activity.audioCacheService;
            }
            return flagsChanged;
        }

        @Override
        protected final void onPostExecute(Object result_)
        {
            Boolean flagsChanged=(Boolean)result_;
            if(!isCancelled())
            {
                // The redraw happens only when the task was not cancelled, something changed and
                // the list view exists.
                if(flagsChanged&&activity.recyclerView!=null)
                {
                    RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled()
        {
        }
    }
    private Toast toast=null;
    //Makes the elapsed time blink while playback is paused
    private BlinkTimer blinkHelper=new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // timeVisible flips on every tick, so the time alternates between shown and hidden.
            // Stopping the timer leaves whichever state was last set, which is why callers make
            // the view VISIBLE right after stop.
            if(currentTimeView!=null)
            {
                if(timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible=!timeVisible;
            }
        }
    });

    /**
     * "Radio" lower-cased gives "radio", so the result is always "radio_event".
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase()+"_event";
    }
    /**
     * The playlist travels through the manager's static setCurrentPlaylist, which must happen
     * before the service starts. The file name is the same one LOAD and EXPAND use, so a later
     * load reads what this writes.
     */
    private void savePlaylist()
    {
        Intent intent=new Intent("com.ElreRio.Radio139749.PlaylistManager.action.SAVE",null,this,Radio139749_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME","Radio139749_playlist.json");
        Radio139749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives until a view
     * exists or the state is saved.
     */
    private void setTrackTitle(String text)
    {
        statusText=text;
        if(trackTitleView==null)
        {
            // Looked up lazily. playTrack and onStop set this reference to null, which also tells
            // updatePlaybackUi to rewrite the title.
            trackTitleView=(TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView!=null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the name, id and modes, then passes
     * the resource array ids for the manager to fill it. The manager saves afterwards and answers
     * with PLAYLIST_EXPANDED, or ERROR, which end the progress started here.
     */
    private void expandPlaylist()
    {
        Intent intent=new Intent("com.ElreRio.Radio139749.PlaylistManager.action.EXPAND",null,
                getApplicationContext(),Radio139749_PlaylistManager.class);
        Playlist.PlaylistExpander libraryExpander=new Playlist.PlaylistExpander(this);
        libraryExpander.name="Radio139749/radio_playlist_0";
        libraryExpander.source=Playlist.PlaylistSource.AUTOMATIC;
        libraryExpander.shuffleMode=getPlaybackOrder();
        libraryExpander.repeatMode=Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id the static build in onCreate uses.
        libraryExpander.id=getClass().getName();
        Radio139749_PlaylistManager.setCurrentPlaylist(libraryExpander.build());
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID",R.array.Radio139749_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio139749_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio139749_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio139749_track_types);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME","Radio139749_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(intent);
        showRefreshProgress();
    }

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Together with pendingTrackPosition, this remembers which set-as request (1 ringtone, 2
     * notification, 3 alarm) and which row wait for a permission; -1 means none. Both are cleared
     * once the request finishes or is refused.
     */
    private int pendingRequestCode=-1;
    private int pendingTrackPosition=-1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType=PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text on screen instead
     * of queuing another toast. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if(text!=null&&text.length()>0)
        {
            if(toast==null)
            {
                toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if(toast!=null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private int toolbarColor;

    /**
     * Passing -1 asks for the icon colour to be taken from the toolbar_theme attribute. If that
     * attribute resolves to 0, the colour keeps its previous value. The final colour tints the
     * play, pause and stop icons and colours the title and time texts.
     */
    private void applyToolbarColor(int toolbarTextColor)
    {
        if(toolbarTextColor==-1)
        {
            int toolbarTheme=ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme!=0)
            {
                toolbarTextColor=ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                toolbarIconColor=toolbarTextColor;
            }
        }
        else
        {
            toolbarIconColor=toolbarTextColor;
        }
        // The accent colour falls back to the icon colour and is replaced only when the theme
        // attribute resolves.
        toolbarAccentColor=toolbarIconColor;
        int toolbarTheme=ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme!=0)
        {
            toolbarAccentColor=ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarIconColor);
        }
        ImageView imgView=(ImageView)findViewById(R.id.play);
        if(imgView!=null)
        {
            imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imgView=(ImageView)findViewById(R.id.pause);
        if(imgView!=null)
        {
            imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView=(TextView)findViewById(R.id.track_title);
        if(textView!=null)
        {
            textView.setTextColor(toolbarIconColor);
        }
        textView=(TextView)findViewById(R.id.time_current);
        if(textView!=null)
        {
            textView.setTextColor(toolbarIconColor);
        }
        imgView=(ImageView)findViewById(R.id.stop);
        if(imgView!=null)
        {
            imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
     * binds again when it is false.
     */
    private boolean serviceBinded=false;

    /**
     * These four flags decide which context menu entries appear and whether their actions run. As
     * initialised, only sharing is on.
     */
    private boolean showRingtoneMenu=false;
    private boolean showNotificationMenu=false;
    private boolean showAlarmMenu=false;
    private boolean showShareMenu=true;

    /**
     * Connection to the audio service. On connect it adopts or hands over the playlist and then
     * settles any pending auto-play.
     */
    private ServiceConnection serviceConnection=new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService. Any other binder fails the cast.
            Radio139749.this.audioService=(AudioService)((ServiceBinder)binder).serviceReference.get();
            Radio139749.this.serviceBinded=true;
            Radio139749.this.updatePlaybackUi();
            // Reattaching while the service is paused on this playlist resumes the blinking time.
            if(audioService!=null&&isPlaylistPlaying()&&audioService.getPlaybackState()==AudioService.PlaybackState.Paused)
            {
                if(blinkHelper!=null)
                {
                    blinkHelper.start();
                }
            }
            if(playlist!=null&&audioService!=null)
            {
                Playlist servicePlaylist=audioService.getPlaylist();
                //Sync service with activity's playlist
                if(servicePlaylist!=null&&servicePlaylist.size()!=0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist=servicePlaylist;
                        audioService.playerType=3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                //else replace with activity's playlist
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent wins over the default auto-play of
                // track 0. Both flags are cleared so a later updateAdapter does not play again. As
                // there, auto-play never interrupts playback: only a stopped service, or one paused
                // on a different playlist, is told to play.
                boolean canAutoPlay=audioService.isStopped()||(audioService.isPaused()&&!playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack>=0)
                {
                    if(canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack=-1;
                    autoPlayPending=false;
                    return;
                }
                if(autoPlayPending)
                {
                    if(canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending=false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Radio139749.this.serviceBinded=false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat" and starts
     * merge-and-delete of "Radio139749_cache.dat".
     */
    private ServiceConnection cacheConnection=new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name,IBinder binder)
        {
            Radio139749.this.audioCacheService=(AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound=true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio139749_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound=false;
            activeLoader=null;
        }
    };
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. The
     * lookup callbacks use it to change dialogs from background work.
     */
    private final Handler mainHandler=new Handler();
    //Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRunnable=new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService!=null)
            {
                if(seekBar!=null)
                {
                    // A position of -1 means no position is known; it resets the bar and shows
                    // 0:00. The loop reposts itself only while the service is playing, so a pause
                    // or stop ends it until updatePlaybackUi starts it again.
                    int position=audioService.getCurrentPosition();
                    if(position!=-1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    int position=audioService.getCurrentPosition();
                    if(position!=-1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Without a seek bar the repost goes through the time view instead.
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up lazily and does nothing when the layout has none.
     */
    private void setTimeText(String text)
    {
        if(currentTimeView==null)
        {
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView!=null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The activity playlist's current index changes even when nothing can be played. Playback
     * starts only when the adapter has an item at the index and the service is bound. The PLAY
     * intent carries TRACK_INDEX, and the service gets the playlist first so the index refers to
     * it.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist!=null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem=(adapter!=null?(AudioItem)adapter.getItem(trackIndex):null);
        if(audioItem!=null&&audioService!=null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType=3;
            audioService.setAutoResume(false);
            Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            intent.putExtra("com.ElreRio.extra.TRACK_INDEX",trackIndex);
            startService(intent);
            // Clearing the view reference makes the next updatePlaybackUi rewrite the title with
            // the new track's text.
            trackTitleView=null;
            // When the connection is down, the same intent is used to bind again, and the UI
            // refresh waits for onServiceConnected.
            if(!serviceBinded)
            {
                bindRequested=true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection arrives. onStop unbinds when this or serviceBinded is set.
     */
    private boolean bindRequested=false;
    private boolean showShareAction=true;
    private boolean timeVisible=false;

    /**
     * Acts only while the service holds this playlist. The title is written only when its view
     * reference was cleared. The progress loop is removed before being posted, so at most one
     * one-second tick is ever pending.
     */
    private void updatePlaybackUi()
    {
        if(audioService!=null&&isPlaylistPlaying())
        {
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView==null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position=audioService.getCurrentPosition();
                String timeText=position!=-1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if(audioService.isPlaying())
                {
                    if(currentTimeView!=null)
                    {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if(trackIndex<0)
        {
            return;
        }
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the track index as its item id, which onContextItemSelected reads back.
     * Track info (group 6) is offered only for a real item, and the ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,int trackIndex)
    {
        if(playlist!=null&&playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem=playlist.getItem(trackIndex);
            if(audioItem!=null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,trackIndex,0,R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(showRingtoneMenu&&isCellularPhone())
            {
                menu.add(1,trackIndex,0,R.string.audio_context_menu_ringtone);
            }
            if(showNotificationMenu)
            {
                menu.add(2,trackIndex,0,R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmMenu)
            {
                menu.add(3,trackIndex,0,R.string.audio_context_menu_alarm_sound);
            }
            if(showShareMenu)
            {
                menu.add(4,trackIndex,0,R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio139749_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this,"material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the system write-settings screen opened by
     * requestWriteSettingsAndSet. If the permission is now granted, the saved request continues
     * with the storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        //Returning from the "modify system settings" screen
        if(requestCode==50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode!=-1&&pendingTrackPosition!=-1)
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                }
            }
            else
            {
                pendingRequestCode=-1;
                pendingTrackPosition=-1;
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Play hands the playlist to the service and starts the current index, or 0 with no playlist.
     * Prev and next go to the service when it plays this playlist; otherwise they only move the
     * local playlist's index and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if(v!=null)
        {
            int id=v.getId();
            if(id==R.id.play)
            {
                if(audioService!=null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                    intent.putExtra("com.ElreRio.extra.TRACK_INDEX",playlist!=null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ElreRio.extra.PLAYER_TYPE",3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if(id==R.id.pause)
            {
                if(audioService!=null)
                {
                    startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
                }
                return;
            }
            if(id==R.id.stop)
            {
                if(audioService!=null)
                {
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                return;
            }
            if(id==R.id.prev)
            {
                // isPlaylistPlaying also guarantees audioService is non-null for the intent built
                // here.
                if(isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(),null,this,audioService.getClass()));
                }
                else if(playlist!=null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
                return;
            }
            if(id==R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
                }
                else if(playlist!=null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Shuffle toggles between the two modes, and any mode other than SEQUENTIAL counts as
            // on.
            if(id==R.id.indicator_shuffle)
            {
                if(getPlaybackOrder()==Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if(id==R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode rpMode=(playlist!=null&&playlist.repeatMode!=null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(rpMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the track index as the item id. An id of -1 or
     * an unknown group is passed to super; every other group returns true even when its flag is
     * off or it finds no item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex=item.getItemId();
        if(trackIndex==-1)
        {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId())
        {
            case 1:   //set ringtone
                // Setting a sound needs the write-settings permission first and the storage
                // permission second. Without write access the flow detours through the system
                // screen and resumes in onActivityResult.
                if(showRingtoneMenu)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            case 2:    //notification sound
                if(showNotificationMenu)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if(showAlarmMenu)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermissionAndSet(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            case 4:  // share
                if(showShareMenu)
                {
                    Intent intent=null;
                    if(playlist!=null)
                    {
                        AudioItem audioItem=playlist.getItem(trackIndex);
                        if(audioItem!=null)
                        {
                            // When no text can be built for the item, the share text names the
                            // station instead.
                            String nowPlayingShortText=buildNowPlayingText(audioItem);
                            if(nowPlayingShortText.length()==0)
                            {
                                nowPlayingShortText=getString(R.string.listening_to,StationNames.getStationName(this,stationIndex));
                            }
                            intent=new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT",nowPlayingShortText);
                        }
                        else
                        {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    if(intent!=null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:  //track info
                if(playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        // The item is stored first, because onPrepareDialog for dialog 3 reads it
                        // to start the lookup.
                        pendingTrackItem=audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The PLAY intent is wrapped in a PendingIntent for the cache service to fire once the
            // download completes. It carries the playlist id, the manager's action prefix and a
            // PendingIntent that reloads the saved playlist file.
            case 11:  //play and cache
                if(playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if(audioItem!=null&&audioItem.isCacheable()&&!audioItem.type.isLiveStream())
                    {
                        // Request codes come from IdGenerator, so a new PendingIntent does not
                        // match an earlier one built from an equal intent.
                        int playRequestId=IdGenerator.next();
                        String trackName=audioItem.title;
                        Intent serviceIntent=new Intent("com.ElreRio.audio.action.PLAY",null,this,AudioService.class);
                        serviceIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE",3);
                        if(playlist!=null)
                        {
                            serviceIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID",playlist.id);
                        }
                        serviceIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",Radio139749_PlaylistManager.getActionPrefix());
                        if(trackName!=null&&!trackName.isEmpty())
                        {
                            serviceIntent.putExtra("com.ElreRio.extra.TITLE",trackName);
                        }
                        Intent retrievePlaylistIntent=Radio139749_PlaylistManager.createLoadIntent(this, "Radio139749_playlist.json");
                        serviceIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),retrievePlaylistIntent,0));
                        PendingIntent autoPlayIntent=PendingIntent.getService(this,playRequestId,serviceIntent,0);
                        if(autoPlayIntent!=null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI and auto-play intent starts the service.
                            if(audioCacheService!=null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent=new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                downloadIntent.putExtra("com.ElreRio.extra.FROM_URI",audioItem.uri);
                                downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY",true);
                                downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT",autoPlayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Only cacheable, non-live items are downloaded. An unbound cache service gets a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12:   //download without playing
                if(playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if(audioItem!=null&&audioItem.isCacheable()&&!audioItem.type.isLiveStream())
                    {
                        if(audioCacheService==null)
                        {
                            Intent serviceIntent=new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                            serviceIntent.putExtra("com.ElreRio.extra.FROM_URI",audioItem.uri);
                            serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY",false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:  //cancel download
                if(playlist!=null&&audioCacheService!=null)
                {
                    AudioItem selectedItem=playlist.getItem(trackIndex);
                    if(selectedItem!=null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:  //pause
                if(audioService!=null&&playlist!=null
                        &&playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType=3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
                }
                break;
            case 17: // stop
                if(audioService!=null&&playlist!=null
                        &&playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType=3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                break;
            // For the current track the service first cancels it, and the change counts even when
            // the cache service is unbound. For other rows, setItemValue is called only with the
            // cache service bound.
            case 18: //delete disk copy
                if(audioService!=null&&playlist!=null)
                {
                    boolean audioCacheChanged=false;
                    if(playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType=3;
                        audioService.setAutoResume(false);
                        audioService.cancelCurrentTrack();
                        if(audioCacheService!=null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        }
                        audioCacheChanged=true;
                    }
                    else if(audioCacheService!=null)
                    {
                        audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        audioCacheChanged=true;
                    }
                    if(audioCacheChanged)
                    {
                        RecyclerView.Adapter adapter=recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through a bound cache service, or through a DELETE
            // intent otherwise.
            case 19: // delete file
                if(playlist!=null)
                {
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        if(audioCacheService==null)
                        {
                            Intent serviceIntent=new Intent("com.ElreRio.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                            serviceIntent.putExtra("com.ElreRio.extra.FROM_URI",audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order: inflate the controls and wire the buttons, set up the list, restore saved state,
     * decide auto-play, then build or request the playlist. The list must exist before
     * updateAdapter runs in the static branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio139749_activity_title);
        ViewStub vwStub=(ViewStub)findViewById(R.id.music_controls);
        if(vwStub!=null)
        {
            vwStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            vwStub.setInflatedId(-1);
            if(vwStub.inflate()==null)
            {
                vwStub.setVisibility(View.GONE);
            }
        }
        if(playButton==null)
        {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton==null)
        {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton==null)
        {
            stopButton=(ImageButton)findViewById(R.id.stop);
        }
        if(stopButton!=null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationIndex==-1)
        {
            stationIndex=StationNames.getDefaultStationId(this);
        }
        // Becomes true when the saved state shows a track info dialog was open or a lookup was
        // pending.
        boolean trackInfoRequested=false;
        if(savedInstanceState!=null)
        {
            trackInfoRequested=savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo=trackInfoRequested;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml=savedInstanceState.getString("LastBad7Html");
            pendingTrackItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem!=null)
            {
                trackInfoRequested=true;
            }
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText=savedInstanceState.getString("StatusText");
            if(statusText!=null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startupIntent=getIntent();
        boolean fromNotification=false;
        if(startupIntent!=null)
        {
            // AutoPlayTrack is honoured only on first creation, so a recreated activity does not
            // start the track again.
            autoPlayTrack=savedInstanceState==null ? startupIntent.getIntExtra("AutoPlayTrack",-1) : -1;
            fromNotification=startupIntent.getBooleanExtra("fromNotification",false);
        }
        // A launch from a notification does not auto-play track 0.
        autoPlayPending=(savedInstanceState==null&&!fromNotification);
        // When the manager is not already loading, the playlist is either requested from it
        // (expandable arrays) or built right away from the resource arrays.
        if(!Radio139749_PlaylistManager.isLoading(this))
        {
            playlistExpandable=Playlist.isExpandable(this,R.array.Radio139749_track_types,R.array.Radio139749_track_files);
            if(playlistExpandable)
            {
                needRefreshAction=true;
                //Reload a playlist older than one day, or always when track info is being restored
                refreshPlaylist(!showingTrackInfo&&!trackInfoRequested ? 86400000L : 0L);
            }
            else    /*Build from static list*/
            {
                Playlist.PlaylistExpander playlistExpander=new Playlist.PlaylistExpander(this);
                playlistExpander.name="Radio139749/radio_playlist_0";
                Playlist.PlaylistExpander resourceExpander=playlistExpander.addTracks(this, R.array.Radio139749_track_files,R.array.Radio139749_track_titles,
                        R.array.Radio139749_track_descriptions,R.array.Radio139749_track_types);
                resourceExpander.source=Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode=getPlaybackOrder();
                resourceExpander.repeatMode=Playlist.RepeatMode.OFF;
                resourceExpander.id=getClass().getName();
                playlist=resourceExpander.build();
                updateAdapter();
            }
        }
        else
        {
            // With the manager busy, only the flags are worked out on first creation. The playlist
            // itself arrives later through PlaylistManagerReceiver.
            if(savedInstanceState==null)
            {
                needRefreshAction=playlistExpandable=Playlist.isExpandable(this,R.array.Radio139749_track_types,R.array.Radio139749_track_files);
            }
            if(Radio139749_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null)
        {
            displayRotation=display.getRotation();
        }
        // -1 asks applyToolbarColor to take the icon colour from the theme. onToolbarSwatchReady
        // may recolour later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dialog 3 is the lookup progress; cancelling it
     * stops the task and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch(dialogId)
        {
            case 2:
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog=new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,int which)
                            {
                                Radio139749.this.showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Radio139749.this.showingTrackInfo=false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog=new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(Radio139749.this.trackInfoTask!=null)
                        {
                            Radio139749.this.trackInfoTask.cancel(true);
                            Radio139749.this.trackInfoTask=null;
                            Radio139749.this.pendingTrackItem=null;
                            Radio139749.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog=super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar. Refresh stays only for expandable playlists, and a progress
     * request recorded before the menu existed is replayed now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,menu);
        if(showShareAction)
        {
            MenuItem shareMenuItem=menu.findItem(R.id.share);
            if(shareMenuItem!=null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem!=null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshProperty=menu.findItem(R.id.refresh);
            if(refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshProperty=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater,menu,false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and stops blinking before the activity goes away. audioService is
     * cleared here, not in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask!=null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        pendingTrackItem=null;
        audioService=null;
        if(blinkHelper!=null)
        {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * The shuffle items return false after changing the mode, so super also sees them.
     * goto_current_track only shows the no_current_track message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled=true;
                break;
            // The list position is saved before expanding, so updateAdapter can scroll back to it
            // afterwards.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.repeat_mode_off:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.share:
            {
                // Share text priority: the service's now-playing text plus the URI for a remote
                // item; otherwise the playlist's current item; otherwise the station name.
                String metaData="";
                if(audioService!=null&&audioService.hasCurrentTrack())
                {
                    String nowPlaying=audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a track name.
                    if(nowPlaying!=null&&nowPlaying.length()>0&&!nowPlaying.equals(getString(R.string.no_track)))
                    {
                        metaData=getString(R.string.listening_to,nowPlaying);
                    }
                    AudioItem audioItem=audioService.getCurrentItem();
                    if(audioItem!=null&&audioItem.isRemote())
                    {
                        if(metaData.length()>0)
                        {
                            metaData=metaData+" ";
                        }
                        metaData=metaData+audioItem.uri;
                    }
                }
                else if(playlist!=null&&playlist.getCurrentIndex()!=-1)
                {
                    metaData=buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText=metaData.length()==0
                        ? getString(R.string.listening_to, StationNames.getStationName(this,stationIndex)) : metaData;
                Intent intent=new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT",shareText);
                startActivity(intent);
                handled=true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,null);
                handled=false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,null);
                handled=false;
                break;
            case R.id.stop:
                if(audioService!=null)
                {
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                handled=true;
                break;
            default:
                handled=false;
                break;
        }
        return handled||super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        saveListIndex();
        retainingInstance=false;
    }
    /**
     * For dialog 2 each section is shown or hidden as a group of heading, line and text, based on
     * its field. For dialog 3 the lookup starts here: a live stream goes to TrackResolver, an
     * asset to AssetInfoTask, anything else to UrlInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);
        if(id==2)
        {
            if(showingTrackInfo&&trackInfoView!=null)
            {
                TextView textView=(TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView!=null)
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    textView.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeader=trackInfoView.findViewById(R.id.artist_heading);
                View artistLine1=trackInfoView.findViewById(R.id.artist_line);
                TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist!=null&&trackInfoArtist.length()>0)
                {
                    if(artistHeader!=null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if(artistLine1!=null)
                    {
                        artistLine1.setVisibility(View.VISIBLE);
                    }
                    if(artistText!=null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeader!=null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if(artistLine1!=null)
                    {
                        artistLine1.setVisibility(View.GONE);
                    }
                    if(artistText!=null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader=trackInfoView.findViewById(R.id.album_heading);
                View albumLine=trackInfoView.findViewById(R.id.album_line);
                TextView aLbumText=(TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0)
                {
                    if(albumHeader!=null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if(albumLine!=null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(aLbumText!=null)
                    {
                        aLbumText.setText(trackInfoAlbum);
                        aLbumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeader!=null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if(albumLine!=null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(aLbumText!=null)
                    {
                        aLbumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader=trackInfoView.findViewById(R.id.year_heading);
                View yearLine=trackInfoView.findViewById(R.id.year_line);
                TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear!=null&&trackInfoYear.length()>0)
                {
                    if(yearHeader!=null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if(yearLine!=null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText!=null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeader!=null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if(yearLine!=null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText!=null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader=trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0)
                {
                    if(shoutcastHeader!=null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine!=null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText!=null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeader!=null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if(shoutcastLine!=null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText!=null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader=trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine=trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription!=null&&trackInfoDescription.length()>0)
                {
                    if(descriptionHeader!=null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine!=null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText!=null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is posted, not applied at once, because the view has
                        // not been laid out yet.
                        final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView!=null)
                        {
                            //Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Radio139749.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeader!=null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if(descriptionLine!=null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText!=null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id==3)
        {
            final AudioItem trackItem=this.pendingTrackItem;
            if(trackItem!=null)
            {
                // Live streams get listener statistics instead of tags. A URI that failed before
                // goes straight to an empty result without a network lookup.
                if(trackItem.type.isLiveStream())
                {
                    //Only query stream statistics from a page that has not failed before
                    if(isNewHtml(trackItem.uri))
                    {
                        this.pendingTrackItem=trackItem;
                        TrackResolver trackResolver=new TrackResolver(new TrackResolver.FetchListener()
                        {
                            @Override
                            public final void onResolved(ListenerStats listenerStats)
                            {
                                showTrackInfo(trackItem,listenerStats);
                            }

                            @Override
                            public final void onResolveError(String uri,int code)
                            {
                                // Recording the failed URI makes isNewHtml false for it
                                // afterwards.
                                Radio139749.this.lastBadHtml=trackItem.uri;
                                showTrackInfo(trackItem,ListenerStats.empty());
                            }
                        });
                        trackInfoTask=trackResolver;
                        trackResolver.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem,ListenerStats.empty());
                    return;
                }
                this.pendingTrackItem=trackItem;
                // Both outcomes clear the lookup state at once and post the dialog changes to the
                // main thread, since the task may call back from elsewhere.
                TrackInfoCallback trackInfoListener=new TrackInfoCallback()
                {
                    @Override
                    public final void onTrackInfo(TrackInfo info)
                    {
                        // A null result means the file has no tags or could not be read.
                        if(info!=null)
                        {
                            onTrackInfoLoaded(info.title,info.album,info.artist,info.year);
                        }
                        else
                        {
                            onTrackInfoFailed();
                        }
                    }

                    public final void onTrackInfoLoaded(final String title,final String album,final String artist,final String year)
                    {
                        Radio139749.this.trackInfoTask=null;
                        Radio139749.this.pendingTrackItem=null;
                        if(Radio139749.this.mainHandler!=null)
                        {
                            Radio139749.this.mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Radio139749.this.removeDialog(3);
                                    // An empty tag title falls back to the playlist title. The
                                    // description always comes from the playlist item, and the
                                    // statistics section is emptied.
                                    Radio139749.this.trackInfoTitle=(title!=null&&title.length()>0) ? title : trackItem.title;
                                    Radio139749.this.trackInfoAlbum=album;
                                    Radio139749.this.trackInfoArtist=artist;
                                    Radio139749.this.trackInfoYear=year;
                                    Radio139749.this.trackInfoShoutcast="";
                                    Radio139749.this.trackInfoDescription=trackItem.description;
                                    Radio139749.this.trackInfoScrollY=0;
                                    Radio139749.this.showingTrackInfo=true;
                                    Radio139749.this.showDialog(2);
                                }
                            });
                        }
                    }

                    public final void onTrackInfoFailed()
                    {
                        Radio139749.this.trackInfoTask=null;
                        Radio139749.this.pendingTrackItem=null;
                        if(Radio139749.this.mainHandler!=null)
                        {
                            Radio139749.this.mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Radio139749.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                if(trackItem.isAsset())
                {
                    AssetInfoTask assetLoader=new AssetInfoTask(trackInfoListener);
                    trackInfoTask=assetLoader;
                    try
                    {
                        String fileName=trackItem.uri;
                        String audioFolder=playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses "a.mp3" alone.
                        String assetPath=audioFolder!=null&&!"".equals(audioFolder) ? audioFolder+"/"+fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask=null;
                        this.pendingTrackItem=null;
                        if(mainHandler!=null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Radio139749.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                UrlInfoTask urlInfoTask=new UrlInfoTask(trackInfoListener);
                trackInfoTask=urlInfoTask;
                urlInfoTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog just closes.
            if(mainHandler!=null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Radio139749.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping
     * requestStoragePermissionAndSet uses. A result of 0 is PackageManager.PERMISSION_GRANTED, and
     * an empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length>0&&grantResults[0]==0)
                {
                    setAsRingtoneOrSound(pendingTrackPosition, 1);
                }
                break;
            case 2:
                if(grantResults.length>0&&grantResults[0]==0)
                {
                    setAsRingtoneOrSound(pendingTrackPosition, 2);
                }
                break;
            case 3:
                if(grantResults.length>0&&grantResults[0]==0)
                {
                    setAsRingtoneOrSound(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including ones handed to super.
        this.pendingRequestCode=-1;
        this.pendingTrackPosition=-1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion, and
     * SAVED asks for a load that reloads files older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus=Radio139749_PlaylistManager.readStatus(this);
            if(playlistStatus==PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playlistStatus==PlaylistStatus.SAVED)
            {
                //Reload if the saved playlist is older than one day
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume(){ super.onResume(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance. onPause clears the mark.
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those onCreate reads. The dialog's scroll offset is read from the live view
     * only while the dialog shows; otherwise no offset is written and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem!=null)
        {
            outState.putParcelable("GettingTrackInfo",pendingTrackItem);
        }
        outState.putString("LastBad7Html",this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",this.showingTrackInfo);
        if(showingTrackInfo&&trackInfoView!=null)
        {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null)
            {
                trackInfoScrollY=scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",refreshInProgress);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * Binding is guarded by both flags, so repeated onStart calls bind only once. Receivers go
     * through LocalBroadcastManager, so only broadcasts sent in this process reach them.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType=PodcastPreferences.getPlayerType(this);
        if(!serviceBinded&&!bindRequested)
        {
            bindRequested=true;
            Intent serviceIntent=new Intent("com.ElreRio.audio.action.START",null,this,AudioService.class);
            serviceIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE",3);
            bindService(serviceIntent,serviceConnection,BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver==null)
        {
            IntentFilter intentFilter=new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver=new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
            }
        }
        if(setRingtoneReceiver==null)
        {
            IntentFilter intentFilter=new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver=new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver,intentFilter);
            }
        }
        if(playlistManagerReceiver==null)
        {
            IntentFilter intentFilter=new IntentFilter("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElreRio.Radio139749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElreRio.Radio139749.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver=new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver,intentFilter);
            }
        }
        // Refreshes the controls in case the service is already bound and playing this playlist.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds, unregisters all three receivers and drops the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable&&!Radio139749_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheSyncTask!=null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }
        // bindRequested alone is enough to unbind, since bindService was already called even if
        // the connection never arrived.
        if(serviceBinded||bindRequested)
        {
            unbindService(serviceConnection);
            serviceBinded=false;
            bindRequested=false;
        }
        if(audioServiceReceiver!=null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }
        if(setRingtoneReceiver!=null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }
        if(playlistManagerReceiver!=null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }
        trackTitleView=null;
        seekBar=null;
        hideRefreshProgress();
    }

    /**
     * -1 means the background colour is left as it is; the text colour is applied either way, and
     * -1 there makes applyToolbarColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor_,int toolbarTextColor)
    {
        if(toolbarColor_!=-1)
        {
            toolbarColor=toolbarColor_;
            LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
            if(layout!=null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The flag counts as playing only when the service also holds this playlist. Playing hides
     * play and shows pause; otherwise the reverse, so of the buttons found, exactly one of the two
     * is visible.
     */
    private void updatePlayButtons(boolean b){
        boolean playing=b&&isPlaylistPlaying();
        if(playButton==null)
        {
            playButton=(ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null)
        {
            pauseButton=(ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the activity's own preferences file, defaulting to row 0 when nothing was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences sharedPreferences=getPreferences(MODE_PRIVATE);
        if(sharedPreferences!=null)
        {
            int listIndex=sharedPreferences.getInt("listIndex",0);
            if(layoutManager!=null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * -1 from the layout manager means no row is fully visible and is stored as 0. The playlist's
     * state name and current index are saved alongside, and commit writes synchronously.
     */
    private void saveListIndex()
    {
        if(layoutManager!=null)
        {
            int firstCompletelyVisibleItemPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstCompletelyVisibleItemPosition==-1)
            {
                firstCompletelyVisibleItemPosition=0;
            }
            SharedPreferences sharedPreferences=getPreferences(MODE_PRIVATE);
            if(sharedPreferences!=null)
            {
                SharedPreferences.Editor edit=sharedPreferences.edit();
                if(edit!=null)
                {
                    edit.putInt("listIndex",firstCompletelyVisibleItemPosition);
                    if(playlist!=null)
                    {
                        edit.putString("playerState",playlist.playbackState.name());
                        edit.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones. The sound type must be 1, 2 or 4, because
     * getRingtoneTypeName throws for any other value. The result comes back through
     * SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(this.playlist==null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if(this.playlist.isValidIndex(position))
        {
            audioItem=this.playlist.getItem(position);
        }
        else
        {
            audioItem=null;
        }
        if(audioItem==null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1, the ringtone, needs a phone radio; notification and alarm sounds do not.
        if(!isCellularPhone()&&ringtoneType==1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent=new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        ringtoneIntent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }
    /**
     * The mode goes to both the activity's and the service's playlist, which may be the same
     * object, and is stored by name under "PLAYLIST_MODE". The menu callers pass null text, so no
     * toast appears for them.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode,String str)
    {
        if(this.playlist!=null)
        {
            this.playlist.shuffleMode=shuffleMode;
        }
        Playlist servicePlaylist;
        if(this.audioService!=null)
        {
            servicePlaylist=this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist=null;
        }
        if(servicePlaylist!=null)
        {
            servicePlaylist.shuffleMode=shuffleMode;
        }
        SharedPreferences playerPreferences=getPlayerPreferences();
        if(playerPreferences!=null)
        {
            SharedPreferences.Editor edit=playerPreferences.edit();
            if(edit!=null)
            {
                edit.putString("PLAYLIST_MODE",shuffleMode.name());
                edit.commit();
            }
        }
        if(str!=null&&str.length()>0)
        {
            showToast(str);
        }
    }

    /**
     * The service receives the mode through setRepeatMode rather than a field write, and the name
     * is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String str)
    {
        if(this.audioService!=null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist!=null)
        {
            this.playlist.repeatMode=repeatMode;
        }
        SharedPreferences playerPreferences=getPlayerPreferences();
        if(playerPreferences!=null)
        {
            SharedPreferences.Editor edit=playerPreferences.edit();
            if(edit!=null)
            {
                edit.putString("REPEAT_MODE",repeatMode.name());
                edit.commit();
            }
        }
        if(str!=null&&str.length()>0)
        {
            showToast(str);
        }
    }

    //Starts the refresh indicator now, or once the menu item exists
    private void showRefreshProgress()
    {
        // refreshInProgress ends up true only in the deferred case. When the menu is built,
        // onCreateOptionsMenu calls here again, which expands the item and clears the flag.
        boolean startWhenReady;
        if(refreshProperty!=null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshProperty);
            startWhenReady=false;
        }
        else
        {
            startWhenReady=true;
        }
        refreshInProgress=startWhenReady;
    }
    /**
     * Always clears the deferred flag, so a progress request made before the menu existed is
     * dropped.
     */
    private void hideRefreshProgress()
    {
        if(refreshProperty!=null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshProperty);
        }
        refreshInProgress=false;
    }
    private boolean isNewHtml(String htmlUrl)
    {
        return htmlUrl!=null&&!htmlUrl.equals(lastBadHtml);
    }

    /**
     * The pair is stored first so the permission result can find the row. A non-zero check means
     * not granted. Passing type as the request code lets onRequestPermissionsResult map it back.
     */
    private void requestStoragePermissionAndSet(int type,int position)
    {
        pendingRequestCode=type;
        pendingTrackPosition=position;
        if(ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE")!=0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,int which)
                    {
                        switch(which)
                        {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                            // Only OK goes on to the system permission request.
                            case -2:
                                Radio139749.this.pendingRequestCode=-1;
                                Radio139749.this.pendingTrackPosition=-1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio139749.this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio139749.this.pendingRequestCode);
                                return;
                            default:
                                Radio139749.this.pendingRequestCode=-1;
                                Radio139749.this.pendingTrackPosition=-1;
                                return;
                        }
                    }
                }
                        ,new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Radio139749.this.pendingRequestCode=-1;
                                Radio139749.this.pendingTrackPosition=-1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},type);
            return;
        }
        // When the permission is already held, the sound is set right away, with type 3 mapped to
        // sound type 4.
        switch(type)
        {
            case 1:
                setAsRingtoneOrSound(position, 1);
                break;
            case 2:
                setAsRingtoneOrSound(position, 2);
                break;
            case 3:
                setAsRingtoneOrSound(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode=-1;
        pendingTrackPosition=-1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks. Cancel or dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsAndSet(int type,int position)
    {
        pendingRequestCode=type;
        pendingTrackPosition=position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog,int which)
            {
                switch(which)
                {
                    case -2:
                        Radio139749.this.pendingRequestCode=-1;
                        Radio139749.this.pendingTrackPosition=-1;
                        return;
                    case -1:
                    {
                        Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        Radio139749.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio139749.this.pendingRequestCode=-1;
                        Radio139749.this.pendingTrackPosition=-1;
                        return;
                }
            }
        }
                ,new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Radio139749.this.pendingRequestCode=-1;
                        Radio139749.this.pendingTrackPosition=-1;
                    }
                });
    }

    /**
     * Before Android M the permission is granted at install, so the check is skipped.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as a phone.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager pManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(pManager==null)
        {
            return true;
        }
        return pManager.getPhoneType()!=0;
    }
    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, e.g. 3.
     */
    private String getRingtoneTypeName(int ringType)
    {
        int resID;
        switch(ringType)
        {
            case 1:
                resID=R.string.ringtone;
                break;
            case 2:
                resID=R.string.notification_sound;
                break;
            case 4:
                resID=R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringType));
        }
        return getString(resID);
    }
    /**
     * Environment.MEDIA_MOUNTED is the string "mounted".
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,DialogInterface.OnClickListener yesNoListener,DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,yesNoListener)
                .setNegativeButton(android.R.string.cancel,yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    private String buildNowPlayingText(AudioItem item)
    {
        // Worked output: title "Song" with artist "Band" gives "Song (Band)". Adding album "Album"
        // gives "Song (Album, Band)". Shareable items get " " plus the URI appended. Without a
        // title only the URI is used. A non-empty result goes through the listening_to format; an
        // empty one is returned as an empty string.
        String outNowPlaying="";
        if(item!=null)
        {
            String itemName=item.title;
            if(itemName!=null&&itemName.length()>0)
            {
                String itemAlbum=item.album;
                String itemArtist=item.artist;
                String itemYear=item.year;
                boolean album=itemAlbum!=null&&itemAlbum.length()>0;
                boolean artist=itemArtist!=null&&itemArtist.length()>0;
                boolean year=itemYear!=null&&itemYear.length()>0;
                // Year alone gives "Song (1999)", and artist with year gives "Song (Band, 1999)".
                // With an album, the artist and then the year follow it.
                if(album||artist||year)
                {
                    String details=itemName+" (";
                    if(album)
                    {
                        details+=itemAlbum;
                        if(artist)
                        {
                            details=details+", "+itemArtist;
                        }
                        if(year)
                        {
                            details=details+", "+itemYear;
                        }
                    }
                    else if(artist)
                    {
                        details+=itemArtist;
                        if(year)
                        {
                            details=details+", "+itemYear;
                        }
                    }
                    else if(year)
                    {
                        details+=itemYear;
                    }
                    itemName=details+")";
                }
                // Remote items always get the URI; itemName is non-empty in this branch, so a
                // space separates the two.
                if(item.isRemote())
                {
                    outNowPlaying=(itemName.length()>0 ? itemName+" " : itemName)+item.uri;
                }
                else
                {
                    outNowPlaying=itemName;
                }
            }
            else
            {
                String itemUri=item.uri;
                if(itemUri!=null&&itemUri.length()>0)
                {
                    outNowPlaying=item.uri;
                }
            }
        }
        return outNowPlaying.length()>0 ? getString(R.string.listening_to,outNowPlaying) : "";
    }

    /**
     * The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead. A max age of 0 is passed when track info is being restored.
     */
    private void refreshPlaylist(long maxAgeMillis)
    {
        Intent intent=new Intent("com.ElreRio.Radio139749.PlaylistManager.action.LOAD",null,this,Radio139749_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME","Radio139749_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(intent);
    }

    /**
     * The steps of showTrackInfo that Radio139749$16 and $17 run around filling the fields: the
     * lookup is over and the dialog opens at the top. onPrepareDialog fills its views.
     */
    void clearTrackInfoVariables()
    {
        trackInfoTask=null;
        pendingTrackItem=null;
    }

    void collapseTrackInfo()
    {
        trackInfoScrollY=0;
    }

    void updateShowingJustTrackName()
    {
    }

    /**
     * The lookup state is cleared at once on the calling thread. Removing the progress dialog,
     * filling the fields and opening dialog 2 are posted to the main thread in that order, so
     * onPrepareDialog sees the new fields.
     */
    void showTrackInfo(final AudioItem trackItem,final ListenerStats listenerStats)
    {
        trackInfoTask=null;
        pendingTrackItem=null;
        if(mainHandler!=null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Radio139749.this.removeDialog(3);
                    applyTrackInfo(trackItem,listenerStats);
                    Radio139749.this.trackInfoScrollY=0;
                    Radio139749.this.showingTrackInfo=true;
                    Radio139749.this.showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * The empty statistics object is compared by identity, so only that sentinel or null gives the
     * plain layout. Artist, album and year are always emptied here, which hides those sections for
     * streams.
     */
    private void applyTrackInfo(AudioItem trackItem,ListenerStats listenerStats)
    {
        String shoutcastText;
        if(listenerStats!=null&&listenerStats!=ListenerStats.empty())
        {
            String lineSeparator=System.getProperty("line.separator");
            // Example: title "Station" and song "Tune" with a "\n" separator give
            // "Station\n\nTune"; an empty song title leaves "Station".
            trackInfoTitle=listenerStats.getSongTitle().length()>0 ? trackItem.title+lineSeparator+lineSeparator+listenerStats.getSongTitle() : trackItem.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate.
            shoutcastText=getString(listenerStats.streamStatus!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+lineSeparator
                    +getString(R.string.metadata_current_listeners,listenerStats.currentListeners,listenerStats.uniqueListeners)+lineSeparator
                    +getString(R.string.metadata_peak_listeners,listenerStats.peakListeners)+lineSeparator
                    +getString(R.string.metadata_max_listeners,listenerStats.maxListeners)+lineSeparator
                    +getString(R.string.metadata_bitrate,listenerStats.bitrate);
        }
        else
        {
            trackInfoTitle=trackItem.title;
            shoutcastText="";
        }
        trackInfoShoutcast=shoutcastText;
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription=trackItem.description;
    }

    //Keeps the service's current track when it plays the same playlist that was just (re)loaded
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Both callers have already set the playlist field to loadedPlaylist, so the equals test
        // below compares the service's list with the loaded one.
        if(audioService!=null&&loadedPlaylist!=null)
        {
            Playlist servicePlaylist=audioService.getPlaylist();
            if(servicePlaylist!=null)
            {
                Playlist.validateState();
                // A separate object that is not the same playlist makes this return without
                // touching the service. For the same playlist, the current index is kept if its
                // item matches the service's current item; otherwise the loaded list is searched
                // by item and then by URI.
                if(!servicePlaylist.equals(playlist))
                {
                    if(!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    int currentIndex=servicePlaylist.getCurrentIndex();
                    if(currentIndex==-1||!AudioItem.areSame(servicePlaylist.getItem(currentIndex),audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem=audioService.getCurrentItem();
                        if(serviceItem!=null)
                        {
                            currentIndex=loadedPlaylist.indexOf(serviceItem);
                            if(currentIndex==-1)
                            {
                                currentIndex=loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex=-1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's own index
                    // unchanged.
                    if(loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, and the
                // service then gets the loaded list either way.
                loadedPlaylist.playbackState=audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType=3;
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist. The saved scroll position is
     * restored after each update. Auto-play runs only with a bound service; otherwise the flags
     * wait for onServiceConnected.
     */
    private void updateAdapter()
    {
        if(recyclerView==null)
        {
            return;
        }
        if(recyclerView.getAdapter()==null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,this,this,playlist,R.layout.audio_list_row_radio139749));
        }
        else
        {
            AudioListAdapter adapter=(AudioListAdapter) recyclerView.getAdapter();
            if(adapter!=null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist!=null&&audioService!=null)
        {
            if(autoPlayTrack>=0)
            {
                boolean samePlaylist=playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist is told to play, one paused on
                // this playlist stays paused, and a playing service is left alone.
                if(audioService.isStopped()||(audioService.isPaused()&&!samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack=-1;
            }
            else
            {
                // A plain update with no pending auto-play returns here, so autoPlayPending stays
                // false.
                if(!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist=playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped()||(audioService.isPaused()&&!samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending=false;
        }
    }

    /**
     * Player settings file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.ElreRio.AudioActivity",MODE_PRIVATE);
    }

    /**
     * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL. The first test
     * passes on every call because the local starts as null.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode=null;
        if(shuffleMode==null)
        {
            if(this.playlist!=null)
            {
                shuffleMode=this.playlist.shuffleMode;
            }
            else if(this.audioService!=null)
            {
                shuffleMode=this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
