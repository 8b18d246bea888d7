/*
 * Shows one radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, next and previous intents. onCreate either builds a fixed playlist
 * from resource arrays at once or asks Radio138502_PlaylistManager to load or expand one, and
 * PlaylistManagerReceiver later swaps in the result and hands it to the service through
 * syncServicePlaylist. onStart binds the service and registers three local broadcast receivers
 * that onStop removes again. AudioServiceReceiver keeps the title, elapsed time and play/pause
 * buttons in step with the service, and context menu actions cover track info dialogs, sharing,
 * caching and setting a track as a device sound.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity contains the UI for selecting, playing and managing audio tracks.
 */
public class Radio138502 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Ids of the two managed dialogs. Showing the progress dialog starts the info fetch in
     * onPrepareDialog, and the fetch result closes it and opens the Track Info dialog through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request, one per sound type. The same values are
     * stored in pendingSoundType and switched on again in setSoundOrRequestPermission and
     * onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code passed with the system write-settings screen; onActivityResult matches it to
     * resume a pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /** The player type passed to the audio service. */
    private static final int RADIO_PLAYER_TYPE = 3;

    /*
     * These constants help us group the context menu items
     */
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries one of these as its group id and the track position as its
     * item id, and onContextItemSelected switches on the group. onCreateItemContextMenu adds only
     * the track info, ringtone, notification, alarm and share groups; the other groups are only
     * handled if an item with that group reaches onContextItemSelected.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * MIN and MAX fall into the same case and both just play the track at the item's position.
     */
    private static final int GROUP_PLAY_TRACK_MIN = 14;
    private static final int GROUP_PLAY_TRACK_MAX = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_UNCACHE = 19;

    /**
     * Lower-cases the screen type and appends "_event", so the result is "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on first use by showToast and then reused, with only its text replaced, for every
     * later short message.
     */
    private Toast toast = null;

    /**
     * The bound audio service.
     */
    private AudioService audioService;

    /**
     * <code>true</code> if the audio service is bound to this activity.
     */
    private boolean audioServiceBound = false;

    /**
     * True if the activity is in the process of binding to the audio service.
     */
    private boolean bindingInProgress = false;

    /**
     * Obtained in onCreate; every receiver of this screen is registered on it in onStart and
     * unregistered in onStop, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The service connection for the audio service. This object receives
     * a callback when the service is bound to the activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on each successful bind. It stores the service, refreshes the controls, settles
        // which playlist object the service and this screen share, and then performs any pending
        // auto play exactly once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose reference holds the AudioService.
            // If get() yields null, audioService stays null and every step below that needs the
            // service is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // The UI is refreshed first so the title, time and play/pause buttons show what the
            // service is already doing at the moment of binding.
            updatePlaybackUi();

            // A paused session of this same playlist is signalled by blinking the elapsed time,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Hand-off rules: a service with no playlist or an empty one gets this playlist; a
            // service holding a playlist that isSameAs this one keeps its own instance, which this
            // screen and the adapter adopt so they share its current index and state; a service
            // holding any other playlist is left as it is here.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // Adopting the service's instance means later calls such as
                        // playlist.setCurrentIndex move the very cursor the service plays from.
                        playlist = audioServicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null)
                        {
                            audioListAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Auto play may start only when the service is stopped, or paused on a different
                // playlist. For example a stopped service gives true, a service paused on this
                // same playlist gives false, so a user's paused session is not restarted.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioServicePlaylist));
                // An explicit track from the launching intent wins over autoPlayOnLoad; both flags
                // are cleared here whether or not playback started, so a later rebind does not
                // trigger auto play again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }
                // Without an explicit track, a fresh launch starts the first track, again only
                // when canAutoPlay allows it.
                if (autoPlayOnLoad)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is reset here; the audioService reference itself is left
            // untouched.
            audioServiceBound = false;
        }
    };

    /**
     * The permission request type and the track index that are handled
     * when the permission has been granted.
     */
    private int pendingSoundType = -1;
    /**
     * A value of -1 in either pending field means no sound request is waiting; onActivityResult
     * resumes a request only when both fields are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Station used for the share text fallback; onCreate fills it from StationNames when it is
     * still -1.
     */
    int stationId = -1;

    /**
     * These flags gate both adding the context menu entries and acting on them in
     * onContextItemSelected. With the values set here only the track info and share entries are
     * offered, and share also shows as a toolbar action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareInToolbar = true;

    /**
     * Content view of the Track Info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contains the title we show for the track in the Track Info dialog.
     */
    String trackInfoTitle;

    /**
     * Contains the album of the track for the Track Info dialog.
     */
    String trackInfoAlbum;

    /**
     * Contains the artist of the track for the Track Info dialog.
     */
    String trackInfoArtist;

    /**
     * Contains the year of the track for the Track Info dialog.
     */
    String trackInfoYear;

    /**
     * Contains the shoutcast details of the track for the Track Info dialog.
     */
    String trackInfoShoutcast;

    /**
     * Contains the description of the track for the Track Info dialog.
     */
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so a recreated activity knows a fetch was running, and it is cleared when a
     * result arrives or the dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch for the progress dialog, kept so the dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the Track Info dialog; saved across recreation, restored after
     * layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * True while the Track Info dialog is open. Its OK and cancel handlers clear it, and onCreate
     * uses it to pick the maximum playlist age.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources must be expanded by the playlist manager service rather than
     * built directly; it selects the load, refresh, save and restart paths.
     */
    private boolean playlistExpandable;

    /**
     * Uri of the last stream whose listener statistics lookup failed; isNewBadHtml compares
     * against it so the same uri is not queried again. It is volatile because the resolver
     * callback writes it.
     */
    volatile String lastBadHtml;

    private static boolean isFirstRun = true;
    /**
     * One checker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentReachabilityChecker navigationChecker = new AndromoActivity.ParentReachabilityChecker();
    private int toolbarColor;
    /**
     * Both colors start at a fixed value and are replaced in applyToolbarColor from the toolbar
     * theme or from the swatch colors.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no-track string when playback stops or new text arrives.
     */
    private String statusText;

    /**
     * True if the first track should start playing once the playlist is ready.
     */
    private boolean autoPlayOnLoad;

    /** The index of the track that should start playing, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The menu item in the options menu for a refresh.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the refresh animation should start once the refresh
     * action is available.
     */
    private boolean startProgressWhenReady;

    /**
     * If <code>true</code> then the refresh action is needed.
     */
    private boolean needRefreshAction;

    /**
     * Looked up lazily; onCreate wires them to onClick and updateControls shows either play or
     * pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** The view that shows the current track title. */
    private TextView trackTitleView;

    /**
     * Receives the broadcasts of the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart and removed in onStop like the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the cache actions in
     * onContextItemSelected either send an intent to the cache service instead or do nothing.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Both views are looked up lazily; seekBar is dropped in onStop so the next lookup finds the
     * current view.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started while
     * paused and stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // The view takes the state named by blinkVisible and then the flag flips, so ticks
                // alternate: starting from false, the first tick hides the time and the next shows
                // it.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the UI thread, so the runnables posted to it run there, where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the elapsed time, and the seek bar when present, once per second. Each run
     * reschedules itself only while the service is playing, so a pause or stop ends the loop by
     * itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on a view so the loop runs on the UI thread
                    // alongside the views it updates.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar the same position rule applies, but only the time text
                    // changes.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** The display rotation when the activity was created. */
    private int displayRotation = -1;

    /**
     * The service connection for the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Runs when the cache service binds; it stores the service and prepares its cache files.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Selects the cache file the service works with, then starts a merge-and-delete of
            // this screen's own cache file.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.startMergeAndDelete("Radio138502_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The session handle is dropped together with the bound flag.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private AdHandle cacheSession;

    /** The task for updating the cached status of the playlist items. */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and the list, restores the saved dialog, refresh and title state,
        // and then either waits for a load already in progress, asks the manager to load an
        // expandable playlist, or builds a fixed playlist at once. Binding to the service happens
        // later, in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio138502_activity_title);

        // The control bar is inflated from a stub; an inflated id of -1 lets the inflated root
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play, pause and stop buttons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this list; later code such as playTrack and the receivers call
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(
                R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so each new instance takes the default station here.
        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);

        // True when a Track Info dialog was open, or its fetch was running, when the state was
        // saved.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time counts as restoring track info even if the dialog
            // itself was not showing.
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text in statusText even when the title view is not found
            // yet.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The intent's track is honoured only on a fresh start, so a configuration change does
            // not replay it; without the extra it is -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch plays the first track automatically unless it came from the notification.
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;
        // While the manager is still loading, this screen only sets up the refresh action and
        // waits for the manager's broadcast. Expandability is computed on a fresh start; a
        // restored state keeps the saved value.
        boolean isLoading = Radio138502_PlaylistManager.isLoading(this);
        if (isLoading)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio138502_track_types,
                        R.array.Radio138502_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already under way shows the refresh spinner, or remembers to show it once
            // the menu exists.
            if (Radio138502_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            // Nothing is loading: an expandable playlist is requested from the manager, while a
            // fixed one is built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138502_track_types,
                    R.array.Radio138502_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day, the same figure onRestart spells out as 24 * 60 * 60 *
                // 1000; 0 is passed instead when a Track Info dialog is being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The expander combines the file, title, description and type arrays into the
                // playlist under the same name that expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Radio138502/radio_playlist_8";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Radio138502_track_files,
                        R.array.Radio138502_track_titles, R.array.Radio138502_track_descriptions,
                        R.array.Radio138502_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a new instance both playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name gives the same id here and in expandPlaylist, so every
                // playlist built for this screen shares one id.
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                // audioService is still null at this point, so refreshList only sets up the
                // adapter and list position; the auto play flags are acted on later in
                // onServiceConnected.
                refreshList();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the icon color from the toolbar theme;
        // onToolbarSwatchReady later passes real colors.
        applyToolbarColor(-1);
    }

    private void updatePlaybackUi()
    {
        // Only changes the UI while the service plays this playlist; otherwise the controls keep
        // their current state.
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    // The title is written only while trackTitleView is null, which is before the
                    // first lookup or after playTrack or onStop cleared it; afterwards the
                    // NOW_PLAYING_TEXT_CHANGED broadcast keeps it current.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // A pending tick is removed before a new one is posted, so repeated calls from
                    // onStart, playTrack and the Playing broadcast do not start parallel update
                    // loops.
                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                // updateControls checks again that this playlist is the one playing before showing
                // the pause button.
                updateControls(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list scroll position and playback info are written to preferences on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        // Binds the service, registers the receivers, and refreshes the controls; each step is
        // guarded so it does not bind or register twice before onStop undoes it.
        super.onStart();

        // The player type preference is reread each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the audio service.
         */
        if (!audioServiceBound && !bindingInProgress)
        {
            // bindingInProgress is set before bindService so a second onStart does not bind again
            // until onStop clears the flag.
            bindingInProgress = true;
            Intent intent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Register our broadcast receiver so we can sync the state of our application
         * with the state of the audio service.
         */
        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, text, position, track and errors all reach
            // AudioServiceReceiver, which ignores them unless the service holds this playlist.
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        /*
         * Register our receiver for messages from the ringtone service.
         */
        if (setRingtoneReceiver == null)
        {
            // Results from the ringtone service arrive here.
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Load, expand, save and error results from the playlist manager reach
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElreRio.Radio138502.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Binding is asynchronous, so audioService may still be null here and this does nothing;
        // onServiceConnected repeats the refresh once the service is bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds,
        // unregisters every receiver, drops cached views and stops the spinner.
        super.onStop();

        // A save is started only for an expandable playlist and only when the manager does not
        // report itself busy.
        if (playlistExpandable && !Radio138502_PlaylistManager.isBusy(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingInProgress covers a bind that has not connected yet, so that binding is released
        // here as well.
        if (audioServiceBound || bindingInProgress)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next lookups find the views again, and because trackTitleView is null
        // updatePlaybackUi will rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        // After the screen comes back from stopped, an expandable playlist is refreshed according
        // to the manager's last status: EXPANDED starts a new expand, SAVED loads the file if it
        // is at most one day old, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Radio138502_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the options menu from the XML file.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu from XML and then keeps or removes the share and refresh items.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareInToolbar the share item is forced into the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (showShareInToolbar)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set. Its reference lets
        // start/stopRefreshAnimation expand and collapse it, and a spinner requested before the
        // menu existed (startProgressWhenReady) starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without a refresh action the reference is cleared, so startRefreshAnimation only
            // records its request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
    {
        // -1 means the swatch has no background color; the control bar keeps its color but the
        // icons still get the new icon color.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when the user selects an item from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class also sees the item. The shuffle cases leave it
        // false, so after changing the mode those items still fall through to super.
        boolean handled = false;

        switch (item.getItemId())
        {
        // The list position is saved before expanding because refreshList restores it from
        // preferences when the expanded playlist arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share:
        {
            // The share text is taken from the service's now-playing text, unless that is the
            // no-track string, plus the uri of a remote item; failing that, from this playlist's
            // current item; failing that, from the default station name.
            String songName = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                {
                    songName = getString(R.string.listening_to, trackName);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote())
                {
                    // A space separates the uri from a non-empty title; with no title the uri
                    // alone is shared.
                    if (songName.length() > 0)
                        songName += " ";
                    songName += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // buildNowPlayingText already wraps the text in the listening_to string, or
                // returns "" when the item gives nothing.
                songName = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (songName.length() == 0)
            {
                String defaultStationName = StationNames.getStationName(this, stationId);
                songName = getString(R.string.listening_to, defaultStationName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, songName);
            startActivity(sendIntent);
            handled = true;
            break;
        }

        // Stop is sent to the service as an intent, as the stop button does.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Only shows a toast; the list is not scrolled here.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat items take effect only when a playlist exists; otherwise they fall through to
        // the base class.
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches the control bar buttons; each playback action is sent to the service as an
        // intent naming the service's own action.
        if (v != null)
        {
            switch (v.getId())
            {
            // Play hands this playlist to the service and asks it to start the playlist's current
            // index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    Intent playAudioIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playAudioIntent.putExtra(
                            "com.ElreRio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playAudioIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(playAudioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAudioIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist the service moves to the previous track;
                // otherwise only the local cursor moves and the list redraws, so the next play
                // starts from there.
                if (isPlayingThisPlaylist())
                {
                    Intent prevAudioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevAudioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise only the local cursor moves, with MANUAL as the reason.
                if (isPlayingThisPlaylist())
                {
                    Intent nextAudioIntent = new Intent(audioService.getNextAction(), null, Radio138502.this,
                            audioService.getClass());
                    startService(nextAudioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
            {
                // A missing playlist or mode counts as OFF, so the cycle starts at ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming
                // each step with a toast.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being handed over during a configuration change; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the Track Info state, refresh flags and title under the keys onCreate reads back;
        // the two lists of keys must stay in step.
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running, so onCreate reads null
        // otherwise.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog. If the dialog is not showing, the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each managed dialog once; showDialog reuses it until removeDialog, and
        // onPrepareDialog runs before every show.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The info layout is inflated without a parent and kept in trackInfoView for
            // onPrepareDialog to fill.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog by OK or by cancel clears showingTrackInfo, so
                            // the saved state no longer marks it as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return trackInfoDialog;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, forgets the item and removes the
            // dialog so the next request builds it anew; nothing happens if no fetch is recorded.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the Track Info dialog, or starts getting the track info
     * for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the Track Info dialog from the trackInfo fields, or for the progress dialog starts
        // the fetch that will fill those fields.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Each optional section (artist, album, year, stream statistics, description) is shown
            // with its heading and divider when its text is non-empty and hidden as a group
            // otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A missing or empty title shows the no-title string instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text, when the scroll view knows its full height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // With no pending item, for example after a cancel or a finished fetch, the progress
            // dialog is closed through a posted call below instead of starting a fetch.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null)
            {
                // Live streams get listener statistics from TrackResolver unless the uri is the
                // one that last failed; in that case the info is shown at once with empty
                // statistics.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        gettingTrackInfoItem = audioItem;
                        TrackResolver trackResolver = new TrackResolver(new TrackResolver.FetchListener()
                        {
                            @Override
                            public void onResolved(ListenerStats listenerStats)
                            {
                                showTrackInfo(audioItem, listenerStats);
                            }

                            @Override
                            public void onResolveError(String uri, int code)
                            {
                                // Recording the failing uri makes the next request for the same
                                // stream skip the lookup.
                                lastBadHtml = uri;
                                showTrackInfo(audioItem, ListenerStats.empty());
                            }
                        });
                        trackInfoTask = trackResolver;
                        trackResolver.execute(new String[]{ audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }

                gettingTrackInfoItem = audioItem;
                // The tags are not shown: the dialog gives the item's title and description.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                };

                // Assets are opened under playlist.folder when it is set: folder "music" and file
                // "a.mp3" give "music/a.mp3"; a null or empty folder uses the file name alone.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String audioFolder = playlist.folder;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch is dropped and the info dialog
                        // is still shown, with null statistics, from a posted runnable.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                    }
                    return;
                }

                // Any other uri is looked up by UrlInfoTask.
                UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{ audioItem.uri });
                return;
            }

            if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            break;
        }
    }

    /**
     * Closes the progress dialog and shows the Track Info dialog for the item.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
    {
        // Clearing the task and item first means a later prepare of the progress dialog finds no
        // item and just closes it.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll offset starts at the top for each new result.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
    }

    /**
     * Fills the dialog fields from the item and, when given, the listener statistics.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats listenerStats)
    {
        String shoutcastInfo;
        // Null statistics or the empty statistics value both count as none, which leaves only the
        // item title and description.
        if (listenerStats != null && listenerStats != ListenerStats.empty())
        {
            String newline = System.getProperty("line.separator");
            // With a song title, the item title and the song title are joined by a blank line:
            // "Station" and "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? audioItem.title +
                    newline + newline + listenerStats.getSongTitle() : audioItem.title;
            // A streamStatus of 0 shows offline, any other value online; the following lines give
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastInfo =
                    getString(listenerStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(listenerStats.currentListeners),
                                    Integer.valueOf(listenerStats.uniqueListeners)) + newline +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)) + newline +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)) + newline +
                            getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        // Artist, album and year are blanked here, so those sections stay hidden in the dialog.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null uri that differs from the last failing one: after a failure on uri X, a
     * request for X returns false and skips the lookup.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when the user selects a track action from the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the track position, and the group id carries the action, as
        // added in onCreateItemContextMenu.
        int position = item.getItemId();
        // The item id holds the track position; an invalid position leaves the item to the base
        // class.
        if (position != ListView.INVALID_POSITION)
        {
            AudioItem audioItem;

            Intent intent;
            // Each handled group returns true below; an unknown group goes to the base class.
            switch (item.getGroupId())
            {
                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog so onPrepareDialog for the
                            // progress dialog can start its fetch.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_RINGTONE:
                    // Setting a sound first needs the write-settings grant (canWriteSettings) and
                    // then the storage permission; both paths record the pending type and track
                    // index.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundOrRequestPermission(RINGTONE_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundOrRequestPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundOrRequestPermission(ALARM_PERMISSION_REQUEST, position);
                        else
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                    break;

                case GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        // An intent or an error string is produced, and exactly one of them is
                        // used below.
                        intent = null;
                        int stringResourceId = 0;
                        if (playlist != null)
                        {
                            AudioItem audioItemToShare = playlist.getItem(position);
                            if (audioItemToShare != null)
                            {
                                String songName = buildNowPlayingText(audioItemToShare);
                                // An item with neither a title nor a uri gives "", and the station
                                // name is shared instead.
                                if (songName.length() == 0)
                                {
                                    String defaultStationName = StationNames.getStationName(this, stationId);
                                    songName = getString(R.string.listening_to, defaultStationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, songName);
                            }
                            else
                                stringResourceId = R.string.error_could_not_get_selected_item;
                        }
                        else
                            stringResourceId = R.string.error_no_playlist;

                        if (stringResourceId != 0)
                            Toast.makeText(this, stringResourceId, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        // Download-and-play applies only to cacheable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes from IdGenerator keep the two PendingIntents
                            // distinct; with flags 0, reusing a code for an equal intent would
                            // return the existing PendingIntent and keep its old extras.
                            int requestCode = IdGenerator.next();

                            Playlist activePlaylist = playlist;
                            String trackName = audioItem.title;

                            // The play request names the track, player type, playlist id, the
                            // manager's action prefix and title, so playback can start without
                            // this screen.
                            Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                            if (activePlaylist != null)
                            {
                                playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", activePlaylist.id);
                            }

                            playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio138502_PlaylistManager.getActionPrefix());

                            if (trackName != null && !trackName.isEmpty())
                            {
                                playIntent.putExtra("com.ElreRio.extra.TITLE", trackName);
                            }
                            // A nested PendingIntent lets the receiver reload the saved playlist
                            // file through the playlist manager.
                            Intent loadIntent = Radio138502_PlaylistManager.createLoadIntent(this, "Radio138502_playlist.json");
                            playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent startPlayingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (startPlayingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download goes as an intent with AUTOPLAY set and the play intent
                                // attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, startPlayingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        // Plain download: the same item rules as download-and-play, but without an
                        // autoplay intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Plays the item at the menu item's position.
                case GROUP_PLAY_TRACK_MIN:
                case GROUP_PLAY_TRACK_MAX:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE:
                    // Only allow pause on the current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_STOP:
                    // Only allow stop on the current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the track the service is playing from this playlist, the service drops it
                // and its cache value is reset to 0; for any other track only the cache value is
                // reset, which needs the cache service. The list redraws only when something
                // changed.
                case GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshRequired = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoResume(false);
                            audioService.cancelCurrentTrack();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemValue(playlist.getUri(position), 0);
                            }
                            refreshRequired = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                            refreshRequired = true;
                        }
                        if (refreshRequired)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file through the bound service or, without it, through a
                // DELETE intent.
                case GROUP_UNCACHE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.ElreRio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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
            // Every case above except default counts as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio138502_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Nothing is added for an invalid position. Each added item uses the track position as its
        // item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered for every existing item regardless of the other flags.
                contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as setAsSound does.
            if (ringtoneMenuEnabled && hasPhoneService())
                contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running fetch and stops the blink timer before the base class tears down;
        // unbinding already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Shows the playlist in the list and, if requested, starts playing
     * the auto play track or the first track.
     */
    private void refreshList()
    {
        // Shows the playlist in the list and restores its scroll position, then performs any
        // pending auto play when the service is bound.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls swap the playlist into the same adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138502));
        }
        else
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null)
            {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState.
        restoreListPosition();

        // Auto play needs both a playlist and a service; if either is missing the flags stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback did not start; autoPlayOnLoad is
                // cleared after either branch, while the final else returns and leaves it set.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnLoad)
            {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
            }
            else
                return;
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getPlaylistPreferences()
    {
        // Preferences file holding the shuffle and repeat modes.
        SharedPreferences settings =
            getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * @return the shuffle mode of the playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            // The mode comes from this playlist first, then from the service, and is SEQUENTIAL
            // when neither exists.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the shuffle mode of this playlist and of the playlist in the
     * audio service, and stores it in the preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toast)
    {
        // Both this playlist and the service's playlist get the mode; after onServiceConnected
        // adopted the service's instance these can be the same object.
        if (playlist != null)
            playlist.shuffleMode = newShuffleMode;
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null)
            activePlaylist.shuffleMode = newShuffleMode;

        SharedPreferences playlistPreferences = getPlaylistPreferences();
        if (playlistPreferences != null)
        {
            SharedPreferences.Editor editor = playlistPreferences.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE by enum name; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Repeat mode goes to the service, to this playlist and to preferences under REPEAT_MODE;
        // the playlist manager receivers set OFF again whenever a new playlist arrives.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences playlistPreferences = getPlaylistPreferences();
        if (playlistPreferences != null)
        {
            SharedPreferences.Editor editor = playlistPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void expandPlaylist()
    {
        // Asks the manager to expand the track arrays into a playlist and save it to the JSON
        // file; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent actionIntent = new Intent("com.ElreRio.Radio138502.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio138502_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio138502/radio_playlist_8";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The manager receives the named playlist with the current shuffle mode and the class-name
        // id through its static current-playlist slot, not through the intent.
        Radio138502_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The manager gets the resource ids of the track arrays rather than their contents.
        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138502_track_files);
        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138502_track_titles);
        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138502_track_descriptions);
        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138502_track_types);
        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138502_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts right away; the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startService(actionIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not
     * older than the given age.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMs)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
        // the playlist on the latter.
        Intent intent = new Intent("com.ElreRio.Radio138502.PlaylistManager.action.LOAD", null, this,
                Radio138502_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138502_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing by back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTimeText(String time)
    {
        // The time view is looked up on first use and kept.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Makes the track at the given position current and asks the audio
     * service to play it.
     *
     * @param position
     *            The position (in track index) of the file to be played.
     */
    private void playTrack(int position)
    {
        // Moves the local cursor first so the service receives the playlist already pointing at
        // the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The track is taken from the adapter; nothing more happens if the adapter has no item
        // there or the service is not available.
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(position) : null;

        if (audioItem == null)
            return;

        if (audioService == null)
            return;

        // The service is given this playlist and player type and told not to resume on its own
        // before the play intent is sent.
        audioService.setPlaylist(playlist);
        audioService.playerType = RADIO_PLAYER_TYPE;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ElreRio.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the title view makes the updatePlaybackUi call below rewrite the title from the
        // service.
        trackTitleView = null;

        // If the service is not bound yet, the play intent also starts a binding, and
        // onServiceConnected refreshes the UI later.
        if (!audioServiceBound)
        {
            bindingInProgress = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    /**
     * @return true if the audio service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is known and holds a playlist that isSameAs this one.
        return
                audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the playlist of the audio service so its current track
     * matches the track the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service newPlaylist while keeping its current track pointing at what the
        // service is actually playing.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validateState();
                // A service playlist that neither equals() nor isSameAs() the new one belongs to
                // another screen. It is left untouched, and so is playerType.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // If the service playlist's current index already points at the item being
                    // played, that index is reused.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            // Otherwise the playing item is searched in newPlaylist by identity,
                            // then by uri; for example a track with uri U at index 2 of the old
                            // list and index 4 of the new one gives 4. With nothing playing the
                            // index is -1.
                            playlistIndex = newPlaylist.indexOf(serviceTrack);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                        else
                            playlistIndex = -1;
                    }

                    // Update the current track so it can be played when needed.
                    if (newPlaylist.isValidIndex(playlistIndex))
                    {
                        // An index of -1 or out of range leaves newPlaylist's own current index
                        // unchanged.
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the list shows it
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all; the early return above only
            // applies when the service holds another screen's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or without a file name; otherwise true when the file
        // exists at the service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlinking()
    {
        // Blinks the elapsed time while paused.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // The time view is made visible again, so a tick that had just hidden it does not leave it
        // hidden.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Resets the seek bar, when there is one, and the time text to zero.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Shows the play button or the pause button, depending on whether
     * this playlist is playing.
     */
    private void updateControls(boolean isPlaying)
    {
        // Shows pause and hides play only when playing is reported and the service plays this
        // playlist; otherwise play is shown and pause hidden.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the state, position, text and error broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles service broadcasts on the UI thread; every update below assumes the service
            // is playing this playlist.
            String action = intent.getAction();

            /*
             * Broadcasts about another playlist don't change the user interface.
             */
            if (!isPlayingThisPlaylist())
                return;

            // The state extra must be a valid PlaybackState name, since valueOf throws for an
            // unknown or missing name.
            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing already shows the pause button, stops blinking and zeroes the
                // progress.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // On stop the title is cleared unless it already reads the no-track string.
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // updatePlaybackUi also restarts the once-a-second progress loop.
                case Playing:
                    updatePlaybackUi();
                    updateControls(true);
                    stopBlinking();
                    break;

                // Paused shows play and blinks the elapsed time.
                case Paused:
                    updateControls(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // The list redraws after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar when present and always update the time text.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no-track string. Non-empty text becomes ""
                // while the service is stopped and the title holds something other than the
                // no-track string.
                String nowPlayingText = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if ("com.ElreRio.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ElreRio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives the broadcasts of the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded: updateService is decided before the swap, true when the service is bound and
            // either has no playlist or holds one that isSameAs the current playlist.
            if ("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, so it carries over from
                // the previous playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The new playlist comes through the manager's static current-playlist slot.
                Playlist newPlaylist = Radio138502_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new playlist here, so the equals() check
                    // inside syncServicePlaylist compares the service playlist against the new
                    // one.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // After loading, the playlist is saved back through the manager.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    // A paused session of this playlist blinks the elapsed time again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the track arrays are expanded instead.
                expandPlaylist();
            }
            else if ("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expanded: handled like a load, without a save, since the manager was asked to
                // save after expanding.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio138502_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                // The spinner stops even when the manager gave no playlist.
                stopRefreshAnimation();
            }
            else if ("com.ElreRio.Radio138502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.ElreRio.Radio138502.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error stops the spinner; other statuses are ignored. valueOf
                // throws for an unknown status name.
                String status = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static current-playlist slot; the intent only
        // names the file.
        Intent actionIntent = new Intent("com.ElreRio.Radio138502.PlaylistManager.action.SAVE", null,
                this, Radio138502_PlaylistManager.class);

        actionIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138502_playlist.json");
        Radio138502_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
    }

    /** Starts the refresh animation if the action is visible. */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts it; with an item, the action view expands and the flag is
        // cleared.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /** Stops the refresh animation if the action is visible. */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // A pending start is forgotten as well, so a menu built later shows no spinner.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 on; older releases are treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * If we already have permission to write the sound file then set the
     * sound. Otherwise, ask for permission and set the sound when
     * permission is granted.
     */
    private void setSoundOrRequestPermission(int requestType, int trackIndex)
    {
        // The pending type and track are recorded before any dialog or request so the asynchronous
        // callbacks know what to set.
        pendingSoundType = requestType;
        pendingTrackIndex = trackIndex;

        // Without the storage permission, the user either sees a rationale first or gets the
        // system request at once; with it, the sound is set immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // In the rationale dialog, OK requests the permission with the pending type as
                // request code; the negative button or cancel clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio138502.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingSoundType);
                                    break;

                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            return;
        }

        // Permission has already been granted
        switch (requestType)
        {
        // The request type selects the matching RingtoneManager type.
        case RINGTONE_PERMISSION_REQUEST:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case NOTIFICATION_PERMISSION_REQUEST:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case ALARM_PERMISSION_REQUEST:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // The request is complete, so the pending state is cleared.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        // The pending request is kept while the user visits the settings screen, and
        // onActivityResult resumes it.
        pendingSoundType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // Show settings so user can select "Modify system settings" for the app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The settings screen is opened for this app's package and returns to
                    // onActivityResult with WRITE_SETTINGS_REQUEST.
                    intent.setData(Uri.parse("package:com.ElreRio"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;

                default:
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when the external storage state is MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return state != null && state.equals(Environment.MEDIA_MOUNTED);
    }

    // This happens after the user returns from the write settings screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // After the settings screen, a pending request continues into the storage permission step
        // if writing is now allowed; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                {
                    setSoundOrRequestPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type. A granted first result sets the pending track as
        // that sound; denial, or the empty arrays of a cancelled request, sets nothing.
        switch (requestCode)
        {
        case RINGTONE_PERMISSION_REQUEST:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_PERMISSION_REQUEST:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_PERMISSION_REQUEST:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending state is cleared after every result, including codes passed on to the base
        // class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (!(audioItem.type.isLiveStream()))
                {
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
               ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
           return true;
        }
        return false;
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Maps the three sound types to their display names; setAsSound is only called with these
        // three, and any other type throws.
        int nameId = 0;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Radio138502 activity;

        /**
         * Brings the cache states of the playlist items in line with the
         * cache files and with the playback state of the audio service.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateList = false;

            // Work is done only with a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, nowPlayingItem is the empty item,
                    // so no row counts as current.
                    boolean playingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A downloaded flag with caching off or with no file is cleared; a
                                // DOWNLOADED state without the flag is confirmed by setting the
                                // flag when the file exists, or reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requested when auto download is on; PLAYING or
                                // STREAMING marks on any row other than the current one become
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!playingTrack || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (playingTrack && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A downloaded item whose file exists needs no change and is
                                // skipped; a missing file clears the flag.
                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else
                                {
                                    // Items not downloaded and not in the DOWNLOADED state are
                                    // skipped; the rest get the flag or are reset to NONE as
                                    // above.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a change, so the list redraws.
                                updateList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Boolean result goes to onPostExecute.
            return updateList;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread and redraws the list only when the task was not cancelled and
            // something changed.
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored even when the title view is not found, so the text still reaches
        // the saved state.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds the "listening to" text for sharing the given track.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text from the title with album, artist and year in brackets and, for
        // remote items, the uri.
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present details are joined in the order album, artist, year: title "T", album
                // "A" and year "Y" give "T (A, Y)"; an artist alone gives "T (R)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;
                    title = details + ")";
                }

                // Remote items append a space and the uri to the title.
                nowPlayingText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // The track has no title, so use its file.
                String fileName = item.uri;
                // An item with neither a title nor a uri yields "".
                if (fileName != null && fileName.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // Non-empty text goes through listening_to; empty text gives "" so callers can fall back.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void restoreListPosition()
    {
        // The per-activity preferences hold the row saved by saveListState; without one the list
        // goes to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state and current index are written next to the row
                        // whenever a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyToolbarColor(int iconColor)
    {
        // -1 asks for the icon color of the toolbar theme; if the theme attribute is not set, the
        // previous iconColor stays.
        if (iconColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.iconColor = iconColor;
            }
        }
        else
        {
            this.iconColor = iconColor;
        }
        // The accent color starts as the icon color and is replaced by the theme's accent when a
        // toolbar theme exists.
        accentColor = this.iconColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.iconColor);
        }

        ImageView iconView;
        TextView textView;

        // The play, pause and stop icons are tinted, and the title and time text colored, with the
        // icon color.
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.iconColor);

        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null)
            iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content banner is loaded again once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
