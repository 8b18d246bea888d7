/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. It
 * keeps the list, the play/pause/stop controls, the now-playing title and the elapsed time in step
 * with the service's local broadcasts. The playlist is built directly from resource arrays when it
 * is not expandable. Otherwise Radio138515_PlaylistManager loads, expands and saves it, and its
 * results come back as local broadcasts that replace the playlist and pass it to the service. Row
 * context menus can set a track as a ringtone, notification or alarm sound through a two-step
 * permission flow. They can also share a track, open a track-info dialog filled by background
 * lookups, or act on AudioCacheService. Bindings and receivers are set up in onStart and released
 * in onStop, and view state that must survive recreation is written in onSaveInstanceState and
 * read back in onCreate.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own context-menu and
 * item-click listener for AudioListAdapter, which is created in refreshList with this activity
 * passed as those listeners. So row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Radio138515 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    /**
     * Kept so saveScrollPosition can read the first fully visible row and restoreScrollPosition
     * can scroll back to it through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * -1 means not yet set; onCreate fills it from StationNames.getDefaultStationId, and the share
     * actions pass it to StationNames.getStationName for the fallback text.
     */
    int themeColor = -1;
    private int controlsColor;

    /**
     * Replaced in applyThemeColor, which onCreate calls, before it is used to tint the play, pause
     * and stop icons and the title and time text.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * The list shown by the adapter. It is null until built from resources or delivered by the
     * playlist manager, and onServiceConnected may swap it for the service's own instance when the
     * two are isSameAs.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * auto-play attempt, whether that runs in onServiceConnected or in refreshList.
     */
    private boolean shouldAutoPlay;

    /**
     * Chosen by Playlist.isExpandable over the track type and file arrays; true routes the
     * playlist through the manager service (load, expand, save, refresh action), false builds it
     * inline in onCreate.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the options menu
     * existed; onCreateOptionsMenu replays it once refreshMenuItem is found, and needRefreshAction
     * decides whether the refresh item is kept at all.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private boolean retainingConfig;
    /**
     * showingTrackInfo is true while the track-info dialog is open; pendingTrackItem is the row
     * whose info is being looked up. Both are saved so onCreate can tell that a track-info flow
     * was under way.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;

    /**
     * The lookup currently running for the progress dialog; it is cancelled from onDestroy and
     * from the progress dialog's cancel listener, and cleared by showTrackInfo when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL the resolver reported an error for; isNewBadHtml compares against it so
     * the same failing live stream is not resolved again. It is written from the resolver's error
     * callback and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the live dialog,
     * and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Filled by applyTrackInfo and read by onPrepareDialog, which hides any section whose text is
     * null or empty. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * One Toast is created on first use by showToast and then reused, with its text replaced
     * before each show.
     */
    private Toast toast = null;

    /**
     * Intent extras shared with AudioService: TRACK_INDEX carries the position to play, and
     * PLAYER_TYPE carries the player type value this activity always sends.
     */
    private static final String TRACK_INDEX = "com.ElreRio.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "com.ElreRio.extra.PLAYER_TYPE";
    /**
     * The parcelable AudioItem whose info is being fetched is saved under this key;
     * AUTO_PLAY_TRACK, below, is read from the launch intent rather than from the saved bundle.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys for the six track-info strings, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Flags and texts restored in onCreate only when a saved bundle exists; a fresh launch
     * recomputes them instead.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private static boolean sInitialized = true;

    /**
     * Used by isParentReachable to ask whether the parent activity can be reached for the
     * "material" theme.
     */
    private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();

    /**
     * All three receivers register and unregister through this manager, so they only see
     * broadcasts sent within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AdHandle cacheBinding;
    /**
     * Takes the AudioCacheService from the ServiceBinder's reference when the cache service
     * connects. It calls selectCache before startMergeAndDelete, so the merge of the
     * activity-specific cache file begins only after the shared cache file is selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138515_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears both the bound flag and the binding handle; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Reconciles the cache table with the file system and with the player's state for every
     * playlist row, off the UI thread. It returns a Boolean that is true when any entry changed,
     * and onPostExecute redraws the list only in that case. The activity field must be set before
     * execute, because doInBackground reads it straight away.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Radio138515 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist workingPlaylist = activity.playlist;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // task reports no change and onPostExecute does nothing.
            if (workingPlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return false;
            }

            boolean cacheSyncTaskDirty = false;
            // Both settings are read once, so every row in one pass is judged against the same
            // values.
            boolean downloadEnabled = CacheSettings.isCacheEnabled();
            boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();

            // With the player bound, the pass also writes the current track's playing, streaming
            // or paused state into the cache table; without it, only the file checks further down
            // run.
            if (activity.audioService != null) {
                boolean audioServicePlaylistIsPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds another playlist, currentTrack is AudioItem.empty(), and
                // the later checks also test audioServicePlaylistIsPlayingThis, so no row of this
                // list is treated as the playing one.
                AudioItem currentTrack = audioServicePlaylistIsPlayingThis
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();

                for (int position = 0; position < count; position += 1) {
                    // The check runs before each row, so cancel(true) from onStop ends the pass at
                    // the next row instead of walking the whole list.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(position);

                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean thisIsTheTrackCurrentlyPlaying = audioItem.isSameAs(currentTrack);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A row flagged as downloaded keeps its flag only while downloads are
                            // enabled and the file is still on disk. For example, a cache file
                            // deleted outside the app gets its flag cleared, and the pass is
                            // marked dirty.
                            if (cacheItem.downloaded) {
                                // make sure the cache file actually exists on the file system
                                if (!(downloadEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    cacheSyncTaskDirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // track was downloaded but is not flagged as cached
                                if (downloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                cacheSyncTaskDirty = true;
                            }

                            // Queued rows are sent for download only when auto-download is on and
                            // the item is cacheable and not a live stream; a queued live stream
                            // stays queued.
                            CacheItem.CacheState state = cacheItem.state;

                            if (autodownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    // queued track - not for live streams
                                    activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state on any row other than the service's
                                // current track of this playlist is left over from earlier
                                // playback, so it is set to STOPPED.
                                if (!audioServicePlaylistIsPlayingThis || !thisIsTheTrackCurrentlyPlaying) {
                                    // stale value in table - track is no longer playing
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheSyncTaskDirty = true;
                                }
                            }
                        }

                        // The current track's state is copied from the service on every pass:
                        // STREAMING or PLAYING by isStreaming, PAUSED when paused. Each such write
                        // marks the pass dirty, so the list redraws whenever the task runs during
                        // playback; a stopped current track is left untouched.
                        if (audioServicePlaylistIsPlayingThis && thisIsTheTrackCurrentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                cacheSyncTaskDirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheSyncTaskDirty = true;
                            }
                        }
                    }
                }
            } else {
                // Same file-existence rules as the bound branch, written with early continues:
                // rows without a cache entry, and downloaded rows whose file is still present, are
                // skipped.
                int count = activity.playlist.size();

                for (int position = 0; position < count; position += 1) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(position);

                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;

                    if (!activity.audioCacheService.containsItem(uri)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                    if (cacheItem.downloaded) {
                        // make sure the cache file actually exists on the file system
                        if (downloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                            continue;
                        }

                        activity.audioCacheService.setItemFlag(uri, false);

                        cacheSyncTaskDirty = true;
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // track was downloaded but is not flagged as cached

                        if (downloadEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                            activity.audioCacheService.setItemFlag(uri, true);
                        } else {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }

                        cacheSyncTaskDirty = true;
                    }
                }
            }

            return cacheSyncTaskDirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; a cancelled task or an unchanged table
            // leaves the list as it is.
            if (isCancelled() || !((Boolean) result)) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    // The whole list is redrawn because one pass can change several rows.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop, so a pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * bindingInProgress covers the gap between bindService and onServiceConnected; serviceBound is
     * true only after the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioService audioService;
    /**
     * Overwritten in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When the player connects, this stores the service and refreshes the controls, then resumes
     * blinking if the service is paused on this list. It then reconciles the playlists and finally
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // audioService is assigned before this call because updatePlayerState reads it; called
            // earlier, it would do nothing.
            updatePlayerState();

            // A service already paused on this playlist gets the blinking time display straight
            // away, matching what the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that isSameAs ours, the service's
                // instance is adopted so the highlighted row and state match the service. If it
                // holds a different non-empty playlist, nothing is changed and that playback
                // continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // recyclerView is set in onCreate, before onStart can bind, so it is
                        // non-null here; the adapter can still be null if refreshList has not run
                        // yet.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given ours so the controls
                    // can start playback straight away.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the AUTO_PLAY_TRACK extra takes priority over playing the
                // first track. Both flags are cleared so a later reconnect does not start playback
                // again. Auto-play never interrupts playback: it starts only if the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }

                if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference, and the next onStart
            // binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * With these starting values, the row context menu offers only track info and share; the
     * ringtone, notification and alarm entries, and their handlers in onContextItemSelected, need
     * their flag set to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick flips the time view's visibility, for example INVISIBLE on the first tick and
     * VISIBLE on the second, so the time flashes while paused. The Preparing, Playing and Stopped
     * cases stop the blinker and force the view visible so it is never left hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity, so the runnables posted through it run on the activity's thread;
     * the track-info callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service's position once a second and reschedules itself only while isPlaying is
     * true, so it stops on its own after a pause or stop. A position of -1 means none and is shown
     * as "0:00" with the seek bar set to -1. updatePlayerState removes pending copies before
     * posting a new one.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPos = audioService.getCurrentPosition();
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(getTimeText(newPos));
                    } else {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int newPos = audioService.getCurrentPosition();
                    if (newPos != -1) {
                        setCurrentTimeText(getTimeText(newPos));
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
     * Returns "radio_event": the word is lower-cased and "_event" is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio138515_activity_title);

        // The control bar stub is inflated with the radio_controls layout. With the inflated id
        // set to View.NO_ID, the inflated root keeps the id from its own layout, and the stub is
        // hidden if inflation returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, and each non-null one sends clicks
        // to onClick, which dispatches on the view id.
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

        // The list uses a vertical LinearLayoutManager, and setHasFixedSize tells RecyclerView
        // that adapter changes never resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultStationId(this);
        }

        // A lookup that was in flight when the activity was recreated counts as pending track info
        // just like an open dialog. This value later chooses the maximum age passed to
        // loadPlaylistIfStale.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Restores the title text; setTrackTitleText also writes statusText back and looks up
            // the view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // The AUTO_PLAY_TRACK extra is honoured only on a fresh creation, so a rotation does
            // not play the requested track again; -1 means no specific track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // For example, a first launch from the launcher sets true, while a recreation or a launch
        // carrying fromNotification=true sets false, so returning from the notification does not
        // restart playback.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, this decides the path now. While a load is
        // running, its result arrives through the PLAYLIST_LOADED broadcast, so only the flags are
        // recomputed on a fresh start and the spinner resumes if an expansion is running.
        if (!Radio138515_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138515_track_types,
                    R.array.Radio138515_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally and 0 while track info is showing or
                // pending, as computed above.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here from the four resource arrays with
                // repeat off, the current shuffle mode and the class name as id; refreshList then
                // installs it in the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio138515/radio_playlist_28";

                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio138515_track_files,
                        R.array.Radio138515_track_titles,
                        R.array.Radio138515_track_descriptions,
                        R.array.Radio138515_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                playlist = loaded.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio138515_track_types, R.array.Radio138515_track_files);
            }

            if (Radio138515_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColor to take the colour from the toolbar theme instead of a palette
        // swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stops a second bind from being requested before the first connection
        // arrives. Both flags are cleared in onStop, also while the bind is still pending.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            // The bind intent carries the START action and the player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startService = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
            startService.putExtra(PLAYER_TYPE, 3);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so every start/stop pair registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElreRio.Radio138515.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is already connected from an earlier start, this refreshes the controls
        // at once; before the first connection it does nothing.
        updatePlayerState();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service is playing this playlist, so another list's
         * playback never touches these controls. For STATE_CHANGED, the STATE extra must name a
         * PlaybackState constant, because valueOf throws for any other value.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and the service's now-playing text, stops
                    // any blinking with the time forced visible, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, looking it up again because onStop drops the
                    // cached one. The title is blanked unless it shows the no_track text: for
                    // example, statusText "Song A" becomes "", while a no_track title stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);

                            if (!statusText.equals(noTrack)) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    // Playing goes through updatePlayerState, which also restarts the
                    // once-a-second progress updater.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // The whole list is redrawn so each row's state indicator follows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(getTimeText(newPos));
                } else {
                    int newPos = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(getTimeText(newPos));
                }
            } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track string. When the service is stopped and
                // the title is not already no_track, the title is blanked instead: for example, a
                // stopped service with title "Song A" receiving "Song B" shows "".
                String nowPlayingText = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");

                String trackTitle;

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    trackTitle = nowPlayingText;

                    if (audioService != null) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            String noTrack = getString(R.string.no_track);

                            if (statusText != null && !statusText.equals(noTrack)) {
                                trackTitle = "";
                            }
                        }
                    }
                }

                setTrackTitleText(trackTitle);
            } else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's playlist, NOT_LOADED falls back to
            // expanding from resources, and ERROR stops the spinner when expansion failed.
            String action = intent.getAction();

            if ("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // list. The service is handed the new list only if it had none or was on this
                // list.
                boolean playlistServiceIsReady = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist at this point, so the reloaded list
                // keeps the current shuffle mode, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio138515_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current row into the new instance before
                    // the adapter shows it; the reloaded list is then saved back through the
                    // manager.
                    syncPlaylist(Radio138515.this, playlist);

                    refreshList();
                    savePlaylist();

                    if (playlistServiceIsReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    // A service paused on the reloaded list resumes the blinking time display, as
                    // the Paused broadcast would.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays, and the manager
                // saves it after expanding.
                expandPlaylist();
            } else if ("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that saving is left to the manager because
                // the expand request asked it to save afterwards.
                boolean playlistServiceIsReady = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio138515_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio138515.this, playlist);

                    refreshList();

                    if (playlistServiceIsReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.ElreRio.Radio138515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElreRio.Radio138515.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the refresh spinner.
                String statusName = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshList can return to the same row
        // after a reload or recreation.
        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass, and
     * unbinds from the player even if the bind is still pending. It then unregisters all
     * receivers, drops cached views so they are looked up again, and stops the spinner, which also
     * clears any deferred start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio138515_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the base activity reports a delayed ad load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // -1 means no vibrant swatch, so the control bar background is left unchanged; the primary
        // swatch, or -1, goes to applyThemeColor.
        if (vibrantColor != -1) {
            controlsColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    /**
     * With -1 the colour comes from the toolbar theme's icon colour; if no toolbar theme resolves,
     * toolbarColor keeps its previous value. The accent defaults to the toolbar colour and is
     * derived from the theme when one resolves.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }

        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the single toolbar colour.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup and dropping the pending item stop a late result from driving this
        // activity's dialogs. The blinker is stopped so its runnable stops toggling the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is in flight, and onCreate treats its
        // presence as pending track info.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: status EXPANDED triggers a new
        // expansion, SAVED a load with a one-day maximum age, and any other status nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio138515_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When showShareAction is set, share is always shown as a toolbar action with its icon;
        // otherwise the item is removed from the menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Keeping a reference lets
        // startRefreshAnimation expand it, and a start requested before the menu existed is
        // replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled = false;

        // Actions that set isItemHandled return true; the others also reach the base class,
        // including the shuffle items, which leave the flag false.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isItemHandled = true;
                break;
            case R.id.refresh:
                // A manual refresh saves the scroll position first, so the rebuilt list reopens on
                // the same row, then expands the playlist again.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                isItemHandled = true;
                break;
            // The repeat items change the mode only when a playlist exists; without one, the base
            // class handles the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isItemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isItemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isItemHandled = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's current track: the listening_to string
                // around the now-playing text, then the item's uri for remote items. For example,
                // "Song A" on a remote item gives the listening_to text for Song A, a space and
                // the uri. Otherwise it uses the playlist's current row, and finally the station
                // name.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                isItemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is sent as the service's stop action through startService; with no service
                // bound the tap only counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                isItemHandled = true;
                break;
            default:
                break;
        }

        return isItemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to load the saved json playlist if it is not older than the given age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.ElreRio.Radio138515.PlaylistManager.action.LOAD", null, this,
                Radio138515_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138515_playlist.json");
        loadPlaylistIntent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadPlaylistIntent);
    }

    /**
     * Row index requested by the launch intent, -1 for none. Whichever of onServiceConnected or
     * refreshList runs with the service first consumes it once.
     */
    private int autoPlayTrack = -1;

    private static String getTimeText(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Returns false without a bound cache service or for a null or empty name; otherwise resolves
     * the name through getFilePath and checks that the file exists.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view cannot be found, so saved state and the stop
        // logic still see the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        // Looked up lazily because the control bar is inflated from a stub, and the reference is
        // reused by the progress updater and the blinker.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void showToast(String text) {
        // Null or empty messages are dropped, so callers can pass an optional message unchecked.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument;
     * dismissing with back calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Hands the manager a playlist with the same name, source, modes and id used by the inline
     * path, built without tracks added here. It then starts EXPAND with the four resource array
     * ids and the json file name. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistManagerServiceIntent = new Intent("com.ElreRio.Radio138515.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio138515_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio138515/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio138515_PlaylistManager.setPlaylist(expander.build());

        playlistManagerServiceIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio138515_track_files);
        playlistManagerServiceIntent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio138515_track_titles);
        playlistManagerServiceIntent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio138515_track_descriptions);
        playlistManagerServiceIntent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio138515_track_types);

        playlistManagerServiceIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138515_playlist.json");

        playlistManagerServiceIntent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerServiceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row. Auto-play runs only if the service is already connected; otherwise the flags
     * wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R
                    .layout.audio_list_row_radio138515));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Same rule as onServiceConnected: a requested row, or row 0 when shouldAutoPlay
                // is set, plays only if the service is stopped or paused on another list. For
                // example, a service paused on this list is never restarted here.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    if (!shouldAutoPlay) {
                        return;
                    }

                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                }

                shouldAutoPlay = false;
            }
        }
    }

    /**
     * mode starts null, so the fallback always runs: the shown playlist's shuffle mode first, then
     * the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Updates both the shown and the service's playlist objects, which may be the same instance,
     * and stores the mode name under PLAYLIST_MODE. commit writes the preference before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, the shown playlist and the REPEAT_MODE preference; the
     * optional message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences audioPreferences = getAudioPreferences();

        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ElreRio.AudioActivity", 0);
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's private preferences,
     * defaulting to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int firstPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as row 0. The playlist's playback state name and current index are written in the same
     * commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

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

    /**
     * Checks in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for ringtones. Only then does SetRingtoneService receive the item, the
     * playlist folder and the sound type; each failure shows its own toast.
     */
    private void setTrackAsSound(int contextMenuPosition, int mode) {
        if (isStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;

                if (playlist.isValidIndex(contextMenuPosition)) {
                    item = playlist.getItem(contextMenuPosition);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", mode);

                    startService(setRingtoneIntent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone types have labels, and any other value throws. The
     * permission flow only ever passes those three.
     */
    private String getSoundTypeName(int type) {
        int labelRes;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelRes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Back from the system write-settings screen, permission is checked again instead of
        // trusting resultCode. If granted with a request pending, the storage-permission step
        // continues; if refused, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAnimation() {
        boolean deferAnimation = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferAnimation = false;
        }

        startProgressWhenReady = deferAnimation;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }


    /**
     * False without a bound service or a playlist; identity is judged by isSameAs, not by object
     * reference.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
        // without a phone radio, makes ringtone setting refuse.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Acts only when the service is playing this playlist. The title is taken from the service
     * only when trackTitleView is null, which playTrack and onStop arrange on purpose.
     */
    private void updatePlayerState() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int newPos = audioService.getCurrentPosition();

                    setCurrentTimeText(newPos != -1 ? TimeFormatter.format(newPos) : "0:00");

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing before posting keeps a single updater loop: two calls
                            // within a second still leave only one pending run.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);

                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void playTrack(int position) {
        // The index is moved first so the row is marked even when playback cannot start. The
        // method then returns early if the adapter has no item at that position or no service is
        // bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem player = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (player == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);

        // The service is given this playlist and told to play TRACK_INDEX. If it is not bound yet,
        // the play intent doubles as the bind intent and onServiceConnected finishes the update.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(TRACK_INDEX, position);

        startService(playIntent);

        trackTitleView = null; // lets updatePlayerState refresh the title

        if (!serviceBound) {
            bindingInProgress = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerState();
        }
    }

    /**
     * The current playlist is handed to Radio138515_PlaylistManager.setPlaylist before the SAVE
     * action for the json file is started; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ElreRio.Radio138515.PlaylistManager.action.SAVE", null, this,
                Radio138515_PlaylistManager.class);
        saveIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138515_playlist.json");
        Radio138515_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Carries the service's position into a freshly loaded or expanded playlist so the highlighted
     * track survives a reload. It only does this when the service holds the same playlist
     * (isSameAs) in another instance. If the service is on another playlist, it returns without
     * calling setPlaylist. Otherwise the service always ends up holding the new playlist.
     */
    private static void syncPlaylist(Radio138515 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                // When the service already holds this exact object there is nothing to copy, and
                // only the playback state is refreshed below.
                if (!servicePlaylist.equals((Object) activity.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service list's index is trusted only if its item there is the service's
                    // current item. Otherwise the new list is searched by item, then by uri. For
                    // example, a current track that moved from row 2 to row 5 after expansion is
                    // found at 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's current index as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a playlist and the method
                // did not return above; the service then receives the new list.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist; in every other case
     * the play button shows. For example, playback of another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Holds the sound request across the permission dialogs and the settings screen; -1 means no
     * request is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; they are also passed as
     * the runtime-permission request codes, so onRequestPermissionsResult can map them back.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_1 = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_2 = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_3 = 3;

    private int pendingTrackPosition = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private boolean canWriteSettings() {
        boolean hasPermission = true;

        // Before Android M, writing system settings needs no runtime grant, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Stores the request first so the later callbacks can finish it. Without the storage grant, it
     * shows a rationale dialog when the system asks for one, then requests the permission and
     * leaves completion to onRequestPermissionsResult. With the grant, it sets the sound at once
     * and clears the pending request.
     */
    private void requestStoragePermissionAndSet(int permissionType, int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionType, not the argument, is
                                        // used as the request code, since this runs later from the
                                        // dialog.
                                        ActivityCompat.requestPermissions(
                                                Radio138515.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case REQUEST_EXTERNAL_STORAGE_1:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_2:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_3:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the user to allow system-settings writes. The positive button opens this package's
     * write-settings screen, whose return is handled in onActivityResult with code 50; any other
     * button or a cancel drops the pending request.
     */
    private void requestWriteSettingsAndSet(int permissionType, int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ElreRio"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Maps the request code back to a sound type and sets the sound only if the first result is a
     * grant; an empty result array counts as a refusal. The pending request is cleared in every
     * case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        int requestType;

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_1:
                requestType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, requestType);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_2:
                requestType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, requestType);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_3:
                requestType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, requestType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Each entry uses its group id as the action and its item id as the row position;
     * onContextItemSelected reads them back that way. An invalid row adds no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextMenuPosition) {
        if (playlist == null || !playlist.isValidIndex(contextMenuPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(contextMenuPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, contextMenuPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, contextMenuPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, contextMenuPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, contextMenuPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, contextMenuPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no row position, so such items go straight to the base class.
        if (item.getItemId() != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // For the sound actions, the write-settings grant is obtained first when missing,
                // then the storage permission, and only then is the sound set.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_1, item.getItemId());
                        } else {
                            requestWriteSettingsAndSet(REQUEST_EXTERNAL_STORAGE_1, item.getItemId());
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_2, item.getItemId());
                        } else {
                            requestWriteSettingsAndSet(REQUEST_EXTERNAL_STORAGE_2, item.getItemId());
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_EXTERNAL_STORAGE_3, item.getItemId());
                        } else {
                            requestWriteSettingsAndSet(REQUEST_EXTERNAL_STORAGE_3, item.getItemId());
                        }
                    }
                    break;
                case 4:
                    // Shares one row: its formatted now-playing text, or the station name when
                    // that is empty.
                    intent = null;

                    if (shareEnabled) {
                        int contextMenuPosition = item.getItemId();
                        AudioItem audioItem;

                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            audioItem = playlist.getItem(contextMenuPosition);

                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String nowPlayingText = formatNowPlaying(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Starts the track-info flow: the row becomes pendingTrackItem, and showing the
                // progress dialog runs onPrepareDialog, which starts the lookup.
                case 6:
                    AudioItem trackInfoItem;

                    if (playlist != null) {
                        int trackPosition = item.getItemId();
                        trackInfoItem = playlist.getItem(trackPosition);

                        if (trackInfoItem != null) {
                            this.pendingTrackItem = trackInfoItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                // Downloads a cacheable, non-live row and plays it when done. The play request is
                // wrapped in a PendingIntent carrying the playlist id, the manager's action
                // prefix, the title and a wrapped playlist-load intent. The request code comes
                // from IdGenerator.next. The bound cache service is called directly; otherwise a
                // DOWNLOAD intent with the AUTOPLAY extras is started.
                case 11:
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(item.getItemId());

                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    int notificationId = IdGenerator.next();

                    Playlist localPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra(TRACK_INDEX, item.getItemId());
                    playIntent.putExtra(PLAYER_TYPE, 3);

                    if (localPlaylist != null) {
                        playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", localPlaylist.id);
                    }

                    playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio138515_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ElreRio.extra.TITLE", title);
                    }

                    Intent playlistLoadIntent = Radio138515_PlaylistManager.createLoadIntent(this, "Radio138515_playlist.json");
                    playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);

                        downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", playPendingIntent);

                        startService(downloadIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                // Downloads a cacheable, non-live row without playing it, either directly or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist == null) {
                        break;
                    }

                    AudioItem caching = playlist.getItem(item.getItemId());

                    if (caching == null || !caching.isCacheable() || caching.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ElreRio.extra.FROM_URI", caching.uri);
                        cacheIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);

                        startService(cacheIntent);
                    } else {
                        audioCacheService.requestDownload(caching.uri);
                    }

                    break;
                // Cancels a row's download only when a cache service is bound; without one the
                // item is still reported as handled.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem stopCaching = playlist.getItem(item.getItemId());

                        if (stopCaching != null) {
                            audioCacheService.cancelDownload(stopCaching.uri);
                        }
                    }

                    break;
                case 14:
                case 15:
                    playTrack(item.getItemId());

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the service's
                // copy of this playlist; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the service's current row, the track is cancelled first, then the row's
                // cache value is reset to 0. For any other row only the cache value is reset, and
                // only with a cache service bound. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.cancelCurrentTrack();

                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(item.getItemId()), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(item.getItemId()), 0);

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
                // Deletes a row's cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist == null) {
                        break;
                    }

                    AudioItem uncaching = playlist.getItem(item.getItemId());

                    if (uncaching == null) {
                        break;
                    }

                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ElreRio.extra.FROM_URI", uncaching.uri);
                        startService(cacheIntent);
                    } else {
                        audioCacheService.deleteCachedFile(uncaching.uri);
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group returns true, even when its checks skipped the action; unknown
            // groups return the base class result.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable according to themeHelper's check for the "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the two managed dialogs: the filled track-info dialog and the indeterminate progress
     * shown while looking up.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog builds a fresh one and onPrepareDialog starts a new
                // lookup. Nothing happens when no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * With real stats (any object other than the empty sentinel, compared by reference), the title
     * gets the stream's song after a blank line. For example, "Station" and song "Song A" give
     * "Station", two line breaks, "Song A". The stats block lists status, listeners, peak, max and
     * bitrate, one per line, with status online when streamStatus is non-zero. Artist, album and
     * year are always emptied, so those sections stay hidden.
     */
    private static void applyTrackInfo(Radio138515 activity, AudioItem audioItem, ListenerStats stats) {
        String layout;

        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String trackTitle;

            if (stats.getSongTitle().length() > 0) {
                trackTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackTitle = audioItem.title;
            }

            activity.trackInfoTitle = trackTitle;

            String status = activity.getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = activity.getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            String peakListeners = activity.getString(R.string.metadata_peak_listeners, stats.peakListeners);
            String maxListeners = activity.getString(R.string.metadata_max_listeners, stats.maxListeners);
            String bitrate = activity.getString(R.string.metadata_bitrate, stats.bitrate);

            layout = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
        } else {
            activity.trackInfoTitle = audioItem.title;
            layout = "";
        }

        activity.trackInfoShoutcast = layout;

        activity.trackInfoArtist = "";

        activity.trackInfoAlbum = "";

        activity.trackInfoYear = "";

        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * The steps of showTrackInfo that Radio138515$16 and $17 run around filling the fields: the
     * lookup is over and the dialog opens at the top. onPrepareDialog fills its views.
     */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    private boolean isNewBadHtml(String html) {
        // Null never counts as new. Otherwise it is new when it differs from the last failure: for
        // example, with lastBadHtml null, any URL is new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The task state is cleared at once. The dialog swap is posted through handler, so it runs on
     * the thread that created the activity: remove the progress dialog, fill the fields, reset the
     * scroll, mark showing, then show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(Radio138515.this, audioItem, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections shows its heading, divider and text only when the text
                // is non-empty and hides all three otherwise; an empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;

                    view = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            view.setText(getString(R.string.track_has_no_title));
                        } else {
                            view.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out; it is
                            // only restored when a description is present, because the other
                            // sections do not scroll here.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackItem;

                // No pending item means nothing to look up: both dialogs are removed in a posted
                // runnable, the flags are cleared and an error toast is shown.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                removeDialog(DIALOG_TRACK_INFO);

                                showingTrackInfo = false;
                                pendingTrackItem = null;

                                Toast.makeText(
                                        Radio138515.this,
                                        getString(R.string.error_getting_track_info),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }

                    return;
                }

                // Live streams are resolved only when the URL differs from the last failure. An
                // error records the URL and still shows the item's own info; a repeat request for
                // the same failing stream shows that info straight away without resolving.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        TrackResolver resolver = new TrackResolver(new TrackResolver.FetchListener() {

                            @Override
                            public void onResolveError(String url, int code) {
                                // remember the url so the resolver is not retried for it
                                lastBadHtml = url;
                                showTrackInfo(audioItem, ListenerStats.empty());
                            }

                            @Override
                            public void onResolved(ListenerStats stats) {
                                showTrackInfo(audioItem, stats);
                            }
                        });

                        trackInfoTask = resolver;
                        resolver.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }

                // Other items have their tags read by a background task and report back through
                // infoListener; pendingTrackItem stays set until a result or an error clears it.
                pendingTrackItem = audioItem;

                TrackInfoCallback infoListener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Only the item's title and description are shown. A null info (no tags
                        // read) takes the error path.
                        if (info != null) {
                            showTrackInfo(audioItem, ListenerStats.empty());
                            return;
                        }

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(
                                            Radio138515.this,
                                            getString(R.string.error_getting_track_info),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                    }
                };

                // Assets are opened with the playlist folder as a prefix: for example, folder
                // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder uses
                // the uri as is. This needs a non-null playlist. An IOException clears the state
                // and posts an error toast.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;

                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        String uri = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(
                                            Radio138515.this,
                                            getString(R.string.error_getting_track_info),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                    }

                    return;
                }

                // Remote and file items are read from their uri by UrlInfoTask.
                UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{audioItem.uri});
                return;
            default:
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138515_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent;

        // Play hands this playlist to the service, replacing whatever it was playing, and plays
        // the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE, 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list. Otherwise they only
            // move the local playlist cursor and redraw, so the marked row changes without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
            // playlist or a null mode counts as OFF.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With a title, the present album, artist and year follow in parentheses in that order,
     * comma-separated. For example, title T with album A and artist B gives "T (A, B)", and title
     * T with only year Y gives "T (Y)". Remote items append a space and the uri. Without a title,
     * the uri is used alone, and an empty result returns "" so callers fall back to the station
     * name.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String artistAlbum = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                artistAlbum = title;

                if (haveAlbum || haveArtist || haveYear) {
                    artistAlbum += " (";

                    if (haveAlbum) {
                        artistAlbum += album;

                        if (haveArtist) {
                            artistAlbum += ", " + artist;

                            if (haveYear) {
                                artistAlbum += ", " + year;
                            }
                        } else if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            artistAlbum += artist;

                            if (haveYear) {
                                artistAlbum += ", " + year;
                            }
                        } else if (haveYear) {
                            artistAlbum += year;
                        }
                    }

                    artistAlbum += ")";
                }

                if (audioItem.isRemote()) {
                    if (artistAlbum.length() > 0) {
                        artistAlbum += " ";
                    }

                    artistAlbum += audioItem.uri;
                }
            } else {
                String remoteUrl = audioItem.uri;

                if (remoteUrl != null && remoteUrl.length() > 0) {
                    artistAlbum = audioItem.uri;
                }
            }
        }

        return artistAlbum.length() > 0 ? getString(R.string.listening_to, artistAlbum) : "";
    }
}
