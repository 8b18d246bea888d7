/*
 * Runs a radio playlist screen that drives AudioService and mirrors its playback state in a
 * control strip and a track list. onCreate either builds the playlist from the track resource
 * arrays or asks Radio138520_PlaylistManager to load or expand it, with results arriving as local
 * broadcasts. onStart binds AudioService and registers the playback, ringtone and playlist
 * receivers; onStop saves, unbinds and unregisters in turn. The playlist field is shared by the
 * service connection, the receivers, the menus and CacheSyncTask, and the connection callback
 * matches it with the service's own playlist before consuming any auto-play request. Context menu
 * actions lead to the ringtone permission flow, cache downloads and deletes, playback commands,
 * and a track info dialog filled by background fetch tasks.
 */
package com.ElreRio;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio138520 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Request codes for the three sound targets. The same value is stored in pendingRequestCode,
     * sent as the permission request code, and switched on later to choose the RingtoneManager
     * type passed to setRingtone.
     */
    private static final int REQUEST_RINGTONE_MEDIA = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_MEDIA = 2;
    private static final int REQUEST_ALARM_SOUND_MEDIA = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the stored sound request through setMediaWithPermission.
     */
    private static final int REQUEST_PERMISSION_MEDIA = 50;

    /**
     * Ids for the managed dialogs. ALERT_PROGRESS is shown first and its preparation starts the
     * info fetch; showTrackInfo later removes it and shows ALERT_TRACK_INFO.
     */
    private static final int ALERT_TRACK_INFO = 2;
    private static final int ALERT_PROGRESS = 3;

    private static boolean enabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType defaultPlayerType = PlayerType.STREAM;
    /**
     * -1 means unset; onCreate replaces it with the default from StationNames, and both share
     * paths use it to build fallback text when a track yields none.
     */
    int stationId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;        // keep it around for faster response
    /**
     * Starting tint for the controls; applyToolbarColor overwrites both colors from the given
     * color or the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string so that a stop does not blank that message.
     */
    private String statusText;
    /**
     * View references are looked up lazily; onStop nulls seekBar and trackTitleView so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound is set by the connection callback. bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gate the ringtone, notification and alarm context menu entries and their handlers; all three
     * start false while sharing starts allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the Share item from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each BlinkTimer tick so the time view alternates between visible and invisible
     * while paused.
     */
    private boolean blinkState = false;
    /**
     * Set when the instance is carried across a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh menu item only for expandable playlists.
     * startProgressWhenReady remembers a spinner request made before that item existed, and
     * onCreateOptionsMenu replays it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog is up. It is saved across recreation, and when restored it
     * makes onCreate ask for a playlist load with an age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the playlist comes from the playlist manager. It is saved across recreation and
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private int toolbarColor;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * -1 means no sound request in flight. These values carry the request code and track index
     * through the explanation dialog, the permission prompt or the settings screen, and every exit
     * path sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. It is read only when there is no
     * saved state, and -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Taken from the binder's reference when the service connects and cleared in onDestroy. It can
     * be null at any point, so each use checks it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the context menu cache actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh action taken from the options menu. It stays null until the menu is built, or when
     * refreshing is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's playlist. It may be swapped for the service's instance on connect, or for a
     * loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;
    private AdHandle serviceHandle;
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on the thread that builds the activity, so runnables that fetch callbacks post here
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position and reposts itself every 1000 ms while the service is playing.
     * Once isPlaying turns false it stops rescheduling, and updatePlaybackUi starts it again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting on the same view it was scheduled on lets onDestroy cancel it with
                    // removeCallbacks on that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next tick is
                    // scheduled on currentTimeView instead.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Drives the paused-state blink. Each tick flips the time view's visibility, and stopBlinking
     * forces it back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Links the activity to AudioService. On connect it refreshes the controls, matches playlists
     * with the service and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Fires once the bindService call from onStart or playTrack connects.
            // serviceReference.get() can yield null, so every later use of audioService below is
            // guarded.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before any playlist swap so the title, time and buttons
            // show the service's state at once.
            updatePlaybackUi();
            // A service that is paused on this playlist gets the blinking time display straight
            // away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An established Playlist is almost ready so pass it to AudioService
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // AudioService has a Playlist; take it over if it is the same one.

                    boolean shouldSyncWithService = playlist.isSameAs(servicePlaylist);

                    // After adopting the service's instance, the list and the service share one
                    // playlist object, so index changes made by the service show in the adapter.
                    if (shouldSyncWithService) {
                        playlist = servicePlaylist;

                        // Player type 3 is the same value this activity sends as PLAYER_TYPE in
                        // its intents. Auto-resume is turned off each time the activity takes over
                        // the service.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Attach newly built playlist to service
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack index from the launch intent wins over the general
                // auto-play and clears both flags. The early return keeps a second playTrack(0)
                // from following. refreshPlaylistView consumes the same flags, so whichever of the
                // two runs last with both playlist and service present starts playback. Both only
                // tell a stopped service, or one paused on another playlist, to play.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are cleared even when canAutoPlay was false, so a later
                    // refreshPlaylistView does not try again.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Connects to AudioCacheService. On connect it selects audio_cache.dat and calls
     * startMergeAndDelete with this activity's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138520_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The ad handle is dropped together with the cache connection.
            serviceHandle = null;
        }
    };

    /**
     * Background pass over the playlist that reconciles each item's cache record with the files on
     * disk and with what AudioService is playing. It returns whether anything changed so
     * onPostExecute can redraw the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer activity whose playlist and services the pass reads; doInBackground dereferences
         * it without a check.
         */
        Radio138520 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache record is rewritten, and is returned as the task's
            // result.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // verifyCachedFiles decides whether cached files are looked for on disk.
                // attemptRecovery decides whether queued items are requested for download again.
                boolean verifyCachedFiles = CacheSettings.isCacheEnabled();
                boolean attemptRecovery = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track is only compared when the service plays this playlist.
                    // Otherwise the empty item is used, so no row is treated as the current track.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The isCancelled check on each item lets onStop's cancel(true) end the pass
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem itemFromPlaylist = activity.playlist.getItem(i);
                        if (itemFromPlaylist != null) {
                            String uri = itemFromPlaylist.uri;
                            boolean isCurrentTrack =
                                    itemFromPlaylist.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file cannot be confirmed loses
                                // its downloaded flag.
                                if (cacheItem.downloaded) {
                                    // With CacheSettings.isCacheEnabled() false this is always
                                    // false, so the branch below clears the cached flag without
                                    // looking at the disk.
                                    boolean cachedFileExists = verifyCachedFiles &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = verifyCachedFiles &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requested again only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                if (attemptRecovery &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemFromPlaylist.isCacheable() &&
                                            !itemFromPlaylist.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(itemFromPlaylist.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this playlist is stale and is set to
                                    // STOPPED.
                                    if (!playingCurrentPlaylist ||
                                            !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten from the live service state
                            // even when the cache had no record for it: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves it unchanged.
                            if (playingCurrentPlaylist &&
                                    isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, cacheState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(uri, cacheState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound AudioService only the downloaded flag and the DOWNLOADED state
                    // are reconciled; playback states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem itemFromPlaylist = activity.playlist.getItem(i);
                        if (itemFromPlaylist != null) {
                            String uri = itemFromPlaylist.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = verifyCachedFiles &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = verifyCachedFiles &&
                                            activity.isCachedFile(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the pass changed something, the
         * task was not cancelled, and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads, from the item and the optional
     * listener stats.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats info) {
        // Stats that are the same reference as ListenerStats.empty() count as none, like null.
        if (info != null && info != ListenerStats.empty()) {
            // We have some ListenerStats
            String lineSep = System.getProperty("line.separator");

            // A non-empty song title from the stream goes below the item title after a blank line.
            // For example, item title Station and song title Tune give Station, an empty line,
            // then Tune.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A streamStatus of 0 reads as offline and any other value as online. Listener counts
            // and bitrate follow, one per line, formatted by the string resources.
            sb.append(getString(info.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));

            trackInfoShoutcast = sb.toString();
        } else {
            // There are no ListenerStats
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those groups; only
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fetch callbacks call this, possibly off the UI thread. It clears the in-flight request
     * fields at once and posts the work that swaps the progress dialog for the track info dialog
     * to the handler.
     */
    void showTrackInfo(AudioItem item, ListenerStats info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(ALERT_PROGRESS);
                                 fillTrackInfo(item, info);
                                 // A newly shown dialog starts scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(ALERT_TRACK_INFO);
                                 isNewBadHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Ends the running track info request, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Newly shown info starts at the top instead of a restored scroll offset.
     */
    void setTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the track info dialog, so nothing is left to do before it shows.
     */
    void updateTrackInfoState() {
    }

    /**
     * Contents of the track info dialog. fillTrackInfo or the saved state fills them, and
     * onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view. It is saved in onSaveInstanceState and
     * reapplied once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and searched again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; null when none runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats fetch failed with error type -3 or -1. isNewBadHtml
     * compares against it so that uri is not fetched again. It is volatile because fetch callbacks
     * write it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before showDialog(ALERT_PROGRESS), read by
     * onPrepareDialog to start the fetch, and saved as a parcelable across recreation.
     */
    AudioItem gettingTrackItem;

    //---------------------------------------------
    //
    // SetRingtoneReceiver
    //
    //---------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the result broadcasts of SetRingtoneService. Both the success and the error
         * action are matched, and neither leads to further work.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //---------------------------------------------
    //
    // AudioCacheServiceReceiver
    //
    //---------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Accepts any intent and does nothing with it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //---------------------------------------------
    //
    // PlaylistManagerReceiver
    //
    //---------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles results from the playlist manager. A loaded or expanded playlist replaces the
         * local one and is pushed to AudioService when that fits. A failed load falls back to
         * expanding from resources, and an expand error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // We have a result from loading the Playlist.

                boolean replacePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));

                // replacePlaylist is true only with a bound service that has no playlist or one
                // that isSameAs the local one, so a service playing another playlist keeps it. The
                // modes are read before playlist is replaced, so the new playlist inherits the old
                // shuffle mode, while repeat is always OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The loaded playlist is handed over through a static slot on the manager, not
                // through the intent.
                Playlist servicePlaylist = Radio138520_PlaylistManager.getLoadedPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist, now carrying the current modes, is written back
                    // through the manager.
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load, the controls and the blink are refreshed here; the expand
                    // branch does not do this.
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // We could not load the Playlist.
                startPlaylistExpand();

            } else if ("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // We have a result from expanding the Playlist.

                boolean replacePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Mirrors the load branch but does not save, because startPlaylistExpand already
                // asks the manager to save after expanding.
                Playlist servicePlaylist = Radio138520_PlaylistManager.getLoadedPlaylist();

                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // We have a result from saving the Playlist.
            } else if ("com.ElreRio.Radio138520.PlaylistManager.broadcast.ERROR".equals(action)) {

                // There was an unspecified error.
                String statusString = intent.getStringExtra(
                        "com.ElreRio.PlaylistManager.extra.STATUS");
                // The status must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING is acted on, by stopping the spinner.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    //---------------------------------------------
    //
    // AudioServiceReceiver (called by AudioService)
    //
    //---------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from AudioService broadcasts. Every message is dropped unless the
         * service is playing this activity's playlist, so playback started elsewhere never changes
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages if this isn't our Playlist.
                return;
            }

            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {

                // AudioService has changed its state

                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(intent.getStringExtra(
                                "com.ElreRio.extra.STATE"));

                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Preparing and Playing show
                // the pause button and stop blinking, Paused shows play and blinks, and Stopped
                // resets the seek bar and shows play.
                switch (state) {

                    case Preparing:
                        // AudioService is busy preparing

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // AudioService has stopped

                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // After a stop the title is blanked unless it already shows the no-track
                        // text, which is kept visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // AudioService has started playing

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();
                        break;

                    case Paused:
                        // AudioService has paused

                        updatePlayPauseButtons(false);

                        // Start blinking
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the playlist card if needed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the whole list so every row can show the new playback
                // state; recyclerView is expected to exist here.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {

                // AudioService has reported a change in its position

                if (seekBar != null) {
                    // The broadcast position updates the bar and the time text at once, without
                    // waiting for the next progressUpdater tick.
                    int currentSeekPosition = intent.getIntExtra(
                            "com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);
                    setCurrentTimeText(formatTime(currentSeekPosition));
                } else {
                    int currentSeekPosition = intent.getIntExtra(
                            "com.ElreRio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(currentSeekPosition));
                }

            } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // AudioService has new text for track title

                String playingText = intent.getStringExtra(
                        "com.ElreRio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // service is stopped and the title is not that string, matching the Stopped
                // handling above.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }
                setTrackTitle(playingText);

            } else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {

                // AudioService has changed its track

            } else if ("com.ElreRio.broadcast.ERROR".equals(action)) {

                // There was an error playing the media
                String message = intent.getStringExtra(
                        "com.ElreRio.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the storage write permission is
     * held. The request code and track index are stored first so the permission callbacks can
     * finish the job; when the permission is already granted it applies at once and clears them.
     */
    private void setMediaWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again after the user confirms.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode doubles as the permission
                                        // request code, so onRequestPermissionsResult can map it
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(Radio138520.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No, forget it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // No, forget it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted

            switch (requestCode) {
                // requestCode picks the RingtoneManager type and ringtoneType carries the track
                // index. For example, REQUEST_ALARM_SOUND_MEDIA with index 4 sets track 4 as the
                // alarm sound.
                case REQUEST_RINGTONE_MEDIA:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_MEDIA:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_MEDIA:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * permission. The result comes back to onActivityResult under REQUEST_PERMISSION_MEDIA, which
     * resumes with the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI selects this app's entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.ElreRio"));
                                startActivityForResult(intent, REQUEST_PERMISSION_MEDIA);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No, forget it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No, forget it.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing age as the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long age) {
        Intent intent = new Intent("com.ElreRio.Radio138520.PlaylistManager.action.LOAD",
                null, this, Radio138520_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME",
                "Radio138520_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);
        startService(intent);
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist, which can be
     * different objects, and stores it under PLAYLIST_MODE. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by writing its
     * playlist directly; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.ok, listener);
        alertDialog.setNegativeButton(android.R.string.cancel, listener);
        alertDialog.setOnCancelListener(cancelListener);
        alertDialog.create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queuing
     * another toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs the local one. AudioServiceReceiver
     * drops every broadcast when this is false, and the play/pause buttons treat it as not
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is reported.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Polled and broadcast positions both go through this, so they are rendered the same way.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Always OFF, so loaded and expanded playlists start with repeat off whatever was stored under
     * REPEAT_MODE.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets primaryColor from the given color, or from the toolbar theme's icon color when given
     * -1. It then takes the theme accent as secondaryColor and tints the play, pause and stop
     * icons and the title and time text. With -1 and no toolbar theme, primaryColor keeps its
     * previous value.
     */
    private void applyToolbarColor(int toolbarColor) {

        if (toolbarColor == -1) {
            // No toolbar color, use default theme color
            int toolbar_theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                int toolbarThemeStyle = ThemeUtils.getThemeStyle(this, toolbar_theme);
                primaryColor = ThemeUtils.getIconColor(toolbarThemeStyle);
            }
        } else {
            primaryColor = toolbarColor;
        }

        // secondaryColor falls back to primaryColor when the toolbar theme attribute is missing.
        secondaryColor = primaryColor;
        int secondary = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (secondary != 0) {
            int toolbarThemeStyle = ThemeUtils.getThemeStyle(this, secondary);
            secondaryColor = ThemeUtils.getAccentColor(toolbarThemeStyle, primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //---------------------------------------------
    //
    // Android Activity event callbacks
    //
    //---------------------------------------------

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout. onCreate expects audio_main to hold the
        // music_controls stub and the recycler view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives colors picked for the toolbar. A toolbarColor of -1 leaves the control strip's
     * background alone, and imageColor goes to applyToolbarColor, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int imageColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(imageColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is carried across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the track info dialog state and the refresh flags so onCreate can rebuild them
        // without fetching the info again.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        // The key LastBad7Html must match the one read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the metadata view if it exists
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, and only while the dialog
                // is showing.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache pass, unbinds AudioService, and unregisters
     * the three receivers so no broadcast reaches a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio138520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is included so that a bind which never connected is still released.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi rewrite the now-playing
        // text after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapsing the spinner also clears startProgressWhenReady.
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content banner into contentAdLayout after the base class's delayed ad step.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and the blink and progress loops before the views go away, then
        // drops the service reference so late callbacks find it null.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list scroll position and a snapshot of the playback state are written to preferences
        // each time the activity leaves the foreground.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped, an expandable playlist is refreshed according to the manager's
        // recorded status: one last expanded is expanded again, and a saved one is reloaded if
        // older than a day.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status =
                    Radio138520_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms.
                loadPlaylistIfStale(24L * 60L * 60L * 1000L); // 1 day
            }
        }
    }

    @Override
    public void onStart() {
        // Binds AudioService with a START intent and registers the playback, ringtone and playlist
        // receivers, each only if not already done, then refreshes the controls.
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        super.onStart();

        defaultPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            bindPending = true;
            Intent intent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Radio138520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI and decides where the playlist comes from. An expandable playlist is
        // requested from the manager unless a load or expand is already running; otherwise it is
        // built at once from the track resource arrays. Saved state restores the dialog and
        // refresh flags, and auto-play is armed only for a fresh launch.
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio138520_activity_title);

        final ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            // The stub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) keeps
            // the inflated root's own id instead of assigning one.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required by the layout; later methods such as playTrack and the
        // receivers use it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // Tracks whether a track info dialog or a pending info fetch is being restored; either one
        // makes the playlist load below use an age of 0.
        boolean showingTrackInfoRestored = false;
        if (savedInstanceState != null) {

            // Restore UI state
            showingTrackInfo =
                    showingTrackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time counts as a showing dialog.
            if (gettingTrackItem != null) {
                showingTrackInfoRestored = true;
            }

            // Must restore track info fields or else we have to fetch them again
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean activityOriginNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; a recreated activity resets it to
            // -1 so a rotation never restarts a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            activityOriginNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from a notification
        autoPlayOnStart = savedInstanceState == null && !activityOriginNotification;

        // If the manager is idle, this activity starts the load or builds the playlist. If it is
        // already loading or expanding, a fresh launch only recomputes the expandable flags and
        // waits for the broadcast, and the spinner is shown while an expand runs.
        if (!Radio138520_PlaylistManager.isLoadingOrExpanding(this)) {

            // Action is not already in progress

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio138520_track_types,
                    R.array.Radio138520_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal launch passes 86,400,000 ms, so a saved file younger than a day can be
                // reused; a restored info dialog passes 0 instead.
                loadPlaylistIfStale(!showingTrackInfo && !showingTrackInfoRestored ?
                        (24L * 60L * 60L * 1000L) : 0L);    // 1 day
            } else {
                // Build a new playlist from the title and file list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name, source, repeat mode and id are used in startPlaylistExpand, so
                // playlists built either way are described alike.
                expander.name = "Radio138520/radio_playlist_34";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio138520_track_files,
                        R.array.Radio138520_track_titles,
                        R.array.Radio138520_track_descriptions,
                        R.array.Radio138520_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();

                // Keep a reference to the new playlist
                playlist = tracks.build();
                // If the service is already connected, refreshPlaylistView handles auto-play;
                // otherwise onServiceConnected does it once the bind completes.
                refreshPlaylistView();
            }
        } else {

            // Action is already in progress

            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio138520_track_types,
                        R.array.Radio138520_track_files);
            }

            if (Radio138520_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display is available.
            lastRotation = display.getRotation();
        }

        // No toolbar color, use default theme color
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio menu and either forces Share onto the bar with its icon or removes
        // it. The refresh item is kept only for expandable playlists, and a spinner request made
        // before the menu existed is replayed through showRefreshProgress.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Configure the Share menu item
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles menu actions; anything not marked handled is passed to the base class.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can restore
                // it when the new playlist arrives.
                saveScrollPosition();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers the service's now-playing title plus the remote uri. Without a
            // current service track it uses the playlist's current item, and if both give nothing
            // it falls back to listening_to with the station name.
            case R.id.share:
                String shareText = "";
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                currentTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getStationName(this,
                                    stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists; the shuffle items never
            // set handled, so the base class also receives them.
            case R.id.repeat_mode_off:
                // If there is a playlist, set its repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // If there is a playlist, set its repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // If there is a playlist, set its repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Request that the audio service stop playback
                if (audioService != null) {
                    // Stop goes through a service intent built from the service's own stop action
                    // and class.
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Send to parent activity if needed
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //---------------------------------------------
    //
    // Activity Dialog event callbacks
    //
    //---------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds the two managed dialogs once; onPrepareDialog fills their contents on every show.
        // Closing the info dialog with OK or back clears showingTrackInfo so it is not restored
        // after recreation.
        switch (id) {
            case ALERT_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case ALERT_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(ALERT_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, fills each labelled group from the trackInfo fields and hides
        // groups whose text is empty. For the progress dialog, starts the fetch for
        // gettingTrackItem: listener stats for live streams, and track info for asset and remote
        // files.
        switch (id) {
            case ALERT_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the dialog view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView trackTitle =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    // Only show the title if a title exists, otherwise show as "has no title"
                    if (trackTitle != null) {
                        trackTitle.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistName = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Only show the artist group if the artist is known
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistName != null) {
                            artistName.setText(trackInfoArtist);
                            artistName.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistName != null) artistName.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumName = (TextView) trackInfoView.findViewById(R.id.album_text);

                    // Only show the album group if the album is known
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumName != null) {
                            albumName.setText(trackInfoAlbum);
                            albumName.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumName != null) {
                            albumName.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearNumber = (TextView) trackInfoView.findViewById(R.id.year_text);

                    // Only show the year group if the year is known
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearNumber != null) {
                            yearNumber.setText(trackInfoYear);
                            yearNumber.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearNumber != null) {
                            yearNumber.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // Only show the shoutcast group if there is shoutcast information
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Only show the description group if the description is known
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out.
                            final ScrollView svParent = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (svParent != null) {
                                svParent.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svParent.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ALERT_PROGRESS:
                // Copied into a final local so the callbacks below keep the item after the field
                // is cleared.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri last failed is not fetched again; its dialog is
                        // shown with empty stats, so only the title and description appear.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackItem = item;
                            TrackResolver.FetchListener callback = new TrackResolver.FetchListener() {
                                @Override
                                public void onResolved(ListenerStats info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onResolveError(String uri, int errorType) {
                                    // Only error types -3 and -1 keep the uri; it is not fetched
                                    // again.
                                    if (errorType == -3 || errorType == -1) {
                                        lastBadHtml = uri;
                                    }
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Radio138520$18(Radio138520.this));
                                    }
                                }
                            };
                            TrackResolver it = new TrackResolver(callback);
                            trackInfoTask = it;
                            it.execute(new String[]{item.uri});
                        } else {
                            // Infer the ListenerStats as blank.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Re-set here because showTrackInfo clears it once the fetch answers.
                        gettingTrackItem = item;
                        // The tags are not shown: the dialog gives the item's title and
                        // description.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        // Asset items are opened from the app's assets, under the playlist folder
                        // when that is non-empty. For example, folder radio and uri a.mp3 open
                        // radio/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask it = new AssetInfoTask(callback);
                            trackInfoTask = it;
                            try {
                                String uri = item.uri;
                                String prefix = playlist.folder;
                                String uriPath = (prefix != null && !"".equals(prefix)) ?
                                        prefix + "/" + uri : uri;
                                it.execute(new AssetFileDescriptor[]{getAssets().openFd(uriPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears, built
                                // from the item alone.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are read from their uri by UrlInfoTask.
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ALERT_PROGRESS);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Without the menu item yet,
     * it records the request for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the indicator if the item exists and always drops any recorded request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. With the permission now granted, the stored request
        // resumes through setMediaWithPermission, which may still ask for the storage permission;
        // otherwise the request is forgotten.
        if (requestCode == REQUEST_PERMISSION_MEDIA) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setMediaWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Finishes a storage permission request: on grant, the stored track index is set as the
        // sound type chosen by the request code. An empty grantResults counts as denied, and the
        // pending values are cleared on every path.
        switch (requestCode) {
            case REQUEST_RINGTONE_MEDIA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_MEDIA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_MEDIA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu.
        int itemIndex = item.getItemId();
        // An id of -1 is not a track entry and goes to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean basicOp = false;
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 first send the user to write-settings when needed, and only then go
            // through the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_RINGTONE_MEDIA, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_MEDIA, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_NOTIFICATION_SOUND_MEDIA, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_MEDIA, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(REQUEST_ALARM_SOUND_MEDIA, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_MEDIA, itemIndex);
                    }
                }
                break;

            // Share uses the item's now-playing text, or the station name when that text is empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            String shareText = getNowPlayingText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getStationName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 6 only shows the progress dialog; its preparation in onPrepareDialog starts
            // the info fetch for this item.
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        gettingTrackItem = currentItem;
                        showDialog(ALERT_PROGRESS);
                    }
                }
                break;

            // Group 11 downloads a cacheable, non-live track and gives the cache a PendingIntent
            // to AudioService that plays it when the download is done.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // the system treats intents that differ only in extras as the same
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;

                        Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio138520_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ElreRio.extra.TITLE", title);
                        }

                        // Lets the playlist be reloaded if the process is killed.
                        Intent loadIntent = Radio138520_PlaylistManager.createLoadIntent(
                                this, "Radio138520_playlist.json"
                        );

                        playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent
                                .getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                        // A null PendingIntent means playback cannot be scheduled, so the user is
                        // told instead.
                        if (pendingIntent != null) {

                            if (audioCacheService != null) {

                                // Cache service is accessible so download directly

                                audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                            } else {

                                // Cache service is not accessible so download via Intent

                                Intent downloadIntent = new Intent(
                                        "com.ElreRio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElreRio.extra.FROM_URI",
                                        currentItem.uri);
                                downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            basicOp = true;
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

            // Group 12 downloads without auto-play, through a service intent when the cache
            // service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(
                                    currentItem.uri);
                        } else {
                            intent =
                                    new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElreRio.extra.FROM_URI",
                                    currentItem.uri);
                            intent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(
                                currentItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemIndex);
                basicOp = true;
                break;

            // Pause (16) and stop (17) apply only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                }
                break;

            // Group 18 cancels the service's current track when it is this row, and resets the
            // item's cache value to 0 when the cache service is bound; the list is redrawn on any
            // change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.cancelCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(
                                    playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(
                                playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, either directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(
                                    currentItem.uri);
                        } else {
                            intent =
                                    new Intent("com.ElreRio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElreRio.extra.FROM_URI",
                                    currentItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any intent built by the cases above is started here.
        if (intent != null) {
            startService(intent);
        }

        // Only the play and download-and-play groups set basicOp, and they alone trigger the
        // analytics lookups.
        if (basicOp) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Returns true for every group handled here, including ones whose conditions did nothing.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports -1 for a row with no adapter position, so negative positions are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int view) {
        // The row index becomes each entry's item id, which onContextItemSelected reads back as
        // the track index. The info entry is added only for an existing item, the sound and share
        // entries depend on their allowed flags, and ringtone also needs telephony.
        if (playlist != null && playlist.isValidIndex(view)) {
            AudioItem item = playlist.getItem(view);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, view, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, view, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, view, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, view, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, view, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //---------------------------------------------
    //
    // General methods
    //
    //---------------------------------------------

    private String getNowPlayingText(AudioItem item) {
        // Worked example: title "Song", album "Hits", no artist, year "1999" gives "Song (Hits,
        // 1999)". The uri is appended after a space when it can be shared.
        String playingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                playingText = title;
                // The parenthesised part lists whichever of album, artist and year exist,
                // separated by commas, in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    // Add the album, artist, and year
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                    playingText = sb.toString();
                }
                // Remote items get their uri appended after a space.
                if (item.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            } else {
                // Without a title, a non-empty uri is used as the text.
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    playingText = item.uri;
                }
            }
        }

        // A non-empty text is passed through the listening_to format; an empty one stays empty.
        playingText = playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
        return playingText;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preference file that holds the shuffle and repeat settings, separate from the
        // activity's own preferences used for the scroll position.
        return getSharedPreferences(
                "com.ElreRio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // The shuffle mode is taken from the local playlist, then from the service, then defaults
        // to SEQUENTIAL; the initial null check always passes.
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void startPlaylistExpand() {

        // Builds a playlist with no tracks added, carrying this activity's name, id and modes, and
        // parks it in the manager's static slot. The manager is then asked to expand it from the
        // track resource arrays and save the result, and replies with PLAYLIST_EXPANDED or ERROR.
        // The spinner is shown meanwhile.
        Intent intent = new Intent("com.ElreRio.Radio138520.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio138520_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio138520/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio138520_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio138520_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio138520_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio138520_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio138520_track_types);

        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME",
                "Radio138520_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    private void savePlaylist() {
        // The playlist to save travels through the manager's static slot, so it is set there
        // before the SAVE intent is started.
        Intent intent = new Intent("com.ElreRio.Radio138520.PlaylistManager.action.SAVE",
                null, this, Radio138520_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME",
                "Radio138520_playlist.json");
        Radio138520_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {

        // Special handling if we are connected to an AudioService
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                // When the service's playlist equals the activity's own, no index lookup is
                // needed.
                if (!servicePlaylist.equals(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Make current the track that AudioService is at.
                    int absoluteIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the item is searched for in the new playlist, first
                    // as an item and then by uri. For example, index 3 holding some other item
                    // leads to a search, and a miss leaves -1, so the current index is unchanged.
                    if (absoluteIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(absoluteIndex),
                            audioService.getCurrentItem())) {

                        AudioItem serviceItem = audioService.getCurrentItem();

                        absoluteIndex = -1;
                        if (serviceItem != null) {
                            absoluteIndex = newPlaylist.indexOf(serviceItem);
                            if (absoluteIndex == -1) {
                                absoluteIndex = newPlaylist.indexOfUri(
                                        serviceItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(absoluteIndex)) {
                        newPlaylist.setCurrentIndex(absoluteIndex);
                    }
                }

                // Only reached when the service has a playlist, so a service with none leaves
                // playbackState as built.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Sync the Playlist to the AudioService
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {

        // Points the list at the current playlist, creating the adapter on first use, restores the
        // saved scroll row, then consumes the auto-play request the same way onServiceConnected
        // does.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio138520));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Defer restoring scroll position until the Playlist's data has been
        // passed down to the RecyclerView.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only for a stopped service, or one paused on another playlist,
                // so a paused session on this playlist is not restarted.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                // The explicit index is cleared even when playback did not start.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void restoreScrollPosition() {
        // Restore the scroll position in the playlist.

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 is used when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {

        // Save the scroll position in the playlist
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, along with
            // the playlist's playback state name and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Stopping mid-cycle could leave the time hidden, so it is forced visible. The timer keeps
        // running if the time view has not been found yet.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlaybackUi() {
        // Syncs title, time, progress loop and buttons from the service, only when it plays this
        // playlist. The title is rewritten only when trackTitleView is null, as after onStop or
        // playTrack clears it, so routine refreshes keep the title set by broadcasts.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress loop when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            // The time view is looked up lazily and stays unset if the layout lacks it.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is shown; playing another playlist counts as not playing
        // here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        // Marks the index current in the local playlist, installs that playlist in the service and
        // sends a PLAY intent for the index. The item is looked up through the adapter, so the
        // index must be valid there. When audioService is null nothing is sent, though the local
        // index has already changed.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.playerType = 3;

            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;

            // After a disconnect the same intent is used to bind again, so onServiceConnected
            // refreshes the controls when it arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Play resumes at the playlist's current index, or at 0 without a
                        // playlist.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                // Previous and next go through the service when it plays this playlist; otherwise
                // only the local current index moves and the list is redrawn.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between sequential and shuffle and shows a
                    // toast naming the new state.
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // Hands the item, its folder and the RingtoneManager type to SetRingtoneService. A toast
        // refuses the request when storage is not mounted, there is no playlist or item, the item
        // is a live stream, or a ringtone is asked for on a device without telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (item != null) {

                    // Handle live streams, etc.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Handle devices without SIM/Telephony hardware
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Context context = this;

                    Intent setRingtoneIntent =
                            new Intent(context, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", type);
                    context.startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        // Any type other than ringtone, alarm or notification throws IllegalArgumentException;
        // setRingtone receives only those three.
        int nameResourceId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResourceId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResourceId);
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null uri that differs from the last failed one; a null uri is never new.
        boolean isNew = html != null &&
                !html.equals(lastBadHtml);
        return isNew;
    }

    private boolean isCachedFile(String filePath) {
        // Resolves the cache file name through the cache service and checks that the file exists
        // on disk. It returns false without a service or with an empty name, and CacheSyncTask
        // calls it from its background thread.
        boolean exists = this.audioCacheService != null &&
                filePath != null && filePath.length() > 0 &&
                new File(this.audioCacheService.getFilePath(filePath)).exists();
        return exists;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

}
