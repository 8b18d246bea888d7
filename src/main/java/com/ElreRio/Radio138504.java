/*
 * Shows one radio station's playlist in a RecyclerView, plays it through a bound AudioService, and
 * mirrors the service's state in play, pause and stop buttons, a time label and a title line.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio138504_PlaylistManager to load or expand it, and the manager's results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the service and registers three receivers,
 * and onStop saves an expandable playlist, unbinds and unregisters them, so service broadcasts are
 * handled only while the activity is started. The playlist field is shared with the service: the
 * connection callback, playTrack, syncWithServicePlaylist and the receivers hand it over with
 * setPlaylist and compare it with isSameAs. Context menu actions pass through permission steps for
 * ringtones and through two dialogs for track info before other services are started.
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
 * The three interfaces route clicks on the control buttons to onClick, and row taps and row
 * context menus from AudioListAdapter to onItemClick and onCreateItemContextMenu, each with the
 * row index.
 */
public class Radio138504 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from StationNames, and the share actions use it
     * to name the station when no track text is available.
     */
    int defaultThemeId = -1;


    /**
     * Holds the pending sound action (1 ringtone, 2 notification, 3 alarm) while a permission
     * dialog or the system settings screen is open; -1 means none is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the list index of the item for the pending sound action, set alongside
     * permissionRequestCode; both go back to -1 after each grant, denial or cancel.
     */
    private int permissionRequestType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value lasts only until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean autoStart = true;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors keep this fixed starting value until applyToolbarColor replaces them from the
     * toolbar theme or from a swatch text color.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Specifies whether the contextual menu allows to use the song as ringtone, notification sound,
     * alarm sound.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Specifies whether the contextual menu allows to share the song.
     */
    private boolean shareAllowed = true;
    /**
     * Specifies whether the options menu shows the share action.
     */
    private boolean shareInMenu = true;

    /**
     * The visibility the blink timer applies on its next tick; it flips after each tick, so the
     * time label alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the main thread; fetch
     * callbacks use it to reach the dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate from the default display.
     */
    private int rotation = -1;

    /**
     * Track index from the starting intent's AutoPlayTrack extra, read only on a fresh creation;
     * -1 means no track was requested, and it goes back to -1 once it is acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first creation that did not come from the notification; the first place that
     * sees both a playlist and a service clears it, so autoplay happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction holds; until the menu exists it
     * is null, and showRefreshAction then defers the progress through progressActive.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when a refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * shows it once the item is created, and it is kept in the saved state across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be up; OK and cancel clear it, and
     * onCreate uses it to request a playlist with no maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist; it can be replaced by the service's matching instance on connect or
     * by the playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so there is at
     * most one registration at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private AdHandle cacheHolder;
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean audioBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while the connection is
     * still pending and onStop unbinds even before onServiceConnected has run.
     */
    private boolean bindRequested;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; it is saved and restored, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Both receivers follow the same pattern as audioReceiver: registered in onStart when null,
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // audioService and audioBound are set before updatePlaybackState, which returns at once
        // when no service is known.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service, get its instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            updatePlaybackState();

            // A service found paused on this playlist blinks the elapsed time.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // Handover: a service with no playlist or an empty one takes this activity's playlist;
            // a service already holding an equivalent one (isSameAs) keeps it, and the activity
            // adopts that instance with its index and state; a service on another playlist is left
            // as it is.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // The adapter may still be missing when the playlist is loading and
                    // refreshList has not run yet, hence the null check.
                    AudioListAdapter adapter =  (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // A track index passed by the starting intent wins over the plain autoplay of
                // track 0. Both are cleared so a reconnect does not start playback again. Either
                // plays only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // this was set via intent
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The shared cache file is selected first, then the activity-specific cache file name is
        // handed to startMergeAndDelete.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138504_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {

            cacheBound = false;
            // The cache holder is dropped along with the connection.
            cacheHolder = null;
        }
    };

    /**
     * Started when playback is paused so the elapsed time blinks; the Preparing, Playing and
     * Stopped branches stop it and force the label visible so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            // The label is looked up lazily by setTimeText, so a tick can arrive before it exists.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The item whose track info is requested; onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it, and it is saved as GettingTrackInfo so a recreated activity knows
     * a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * every result or error path sets it and pendingItem back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from the saved state; track info for a stream is requested only when its URL differs.
     */
    volatile String lastBadHtml;

    /**
     * The trackInfo strings are what dialog 2 displays; showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them over recreation, and onPrepareDialog hides any
     * section whose string is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description scroll view; saved only while the dialog is showing and
     * reset to 0 for new information.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * A negative index means the adapter had no position for the tap, so nothing is played.
     */
    @Override
    public final void onItemClick(int index) {

        if (index < 0) return;

        playTrack(index);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as group id and the row index as item id, which
     * onContextItemSelected decodes; for row 7 the share entry is group 4, id 7.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // The track info entry is added only for a non-null item; otherwise the menu falls
            // back to a generic header title.
            boolean headerTitleSet = false;
            if (item != null) {
                menu.setHeaderTitle(item.title);
                headerTitleSet = true;
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            if (!headerTitleSet)
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, since setAsRingtone refuses a ringtone on a
            // device without a phone type.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone     );
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound   );
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound   );
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the controls and list, restores saved state, decides autoplay, and either builds the
     * playlist or starts a load through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The content view is set by this method
        super.onCreate(savedInstanceState);

        // Service broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title to indicate to the user the group of music files
        // that is being currently played
        setToolbarTitle(R.string.Radio138504_activity_title);

        // The controls stub is swapped for radio_controls; with NO_ID the inflated root keeps the
        // id its own layout gives it instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Each button is looked up only if not set yet and then wired to onClick; a missing id
        // leaves it null and the button is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this RecyclerView, since the next line and playTrack use it
        // without a null check; fixed size tells it adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (defaultThemeId == -1)
            defaultThemeId = StationNames.getDefaultStationId(this);

        boolean show;
        boolean hasInfo = false;
        // The keys read here match those written in onSaveInstanceState; hasInfo becomes true when
        // a track info fetch was pending at save time.
        if (savedInstanceState != null) {

            show = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = show;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hasInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the view; a null status means no title was saved.
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean started = false;
        if (intent != null) {
            // Read only on a fresh creation; after recreation such as a rotation it stays -1, so
            // the requested track is not started a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification turns off autoplay-on-start.
            started = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh launch from the launcher gives true; launch from the notification or any
        // recreation gives false.
        autoPlayOnStart = savedInstanceState == null && !started;

        // Load the playlist
        if (!Radio138504_PlaylistManager.isLoading(this)) {

            // Expandable: a load of the saved JSON is requested with a maximum age of 86400000 ms,
            // 24 hours, or 0 when track info was showing or being fetched.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138504_track_types, R.array.Radio138504_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !hasInfo ? 86400000L : 0L);
            }
            else {
                // Not expandable: the playlist is built right away from the four resource arrays,
                // with the class name as its id and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio138504/radio_playlist_2";
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio138504_track_files,
                        R.array.Radio138504_track_titles,
                        R.array.Radio138504_track_descriptions,
                        R.array.Radio138504_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                // If the service is not connected yet, refreshList skips autoplay and
                // onServiceConnected does it later.
                refreshList();
            }
        }
        else {

            // After recreation the saved expandability and refresh values stand; they are
            // recomputed only on a fresh creation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio138504_track_types, R.array.Radio138504_track_files);
            }
            // An expansion already running shows its refresh progress again.
            if (Radio138504_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // set the audio stream to be controlled with the hardware music controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad view
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdHelper.loadBanner(this, linearLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Use the toolbar text color from the theme
        applyToolbarColor(-1);
    }

    /**
     * A color of -1 means read the icon color from the toolbar_theme attribute; if that attribute
     * is absent the previous toolbarTextColor is kept. The accent defaults to the text color, then
     * play, pause and stop are tinted and the title and time text recolored.
     */
    private void applyToolbarColor(int color) {

        if (color == -1) {

            // Get from the theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, themeId));
                toolbarTextColor = color;
            }
        }
        else {

            toolbarTextColor = color;
        }

        // The accent color defaults to the text color
        toolbarAccentColor = toolbarTextColor;
        // The toolbar theme is resolved again to derive the accent, with the text color as
        // fallback.
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), toolbarTextColor);
        }

        ImageView imagePlay = (ImageView)findViewById(R.id.play);
        if (imagePlay != null)
            imagePlay.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView imagePause = (ImageView)findViewById(R.id.pause);
        if (imagePause != null)
            imagePause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarTextColor);
        ImageView imageStop = (ImageView)findViewById(R.id.stop);
        if (imageStop != null)
            imageStop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both buttons share one listener that switches on the button id; the cancel listener covers
     * back presses and taps outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action first so the permission callbacks can finish it. Without storage
     * permission it shows a rationale or requests it and returns with the pending pair kept; with
     * permission it runs the action and clears the pair.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {

        permissionRequestCode  = requestCode;
        permissionRequestType = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation to the user? If true, user has rejected the permission once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {

                                // Positive requests the permission using the action code as
                                // request code, so onRequestPermissionsResult can map it back; any
                                // other button drops the pending action.
                                switch (button) {
                                    case Dialog.BUTTON_POSITIVE:

                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio138504.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }

            return;
        }

        // Permission is granted, perform the action
        switch (requestCode) {

            case 1:

                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:

                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:

                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; storage mounted read-only reports a different state and fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, telephony for ringtones; each failure shows a toast and returns. On success
     * SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int itemIndex, int itemType) {

        if (! isExternalStorageMounted()) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(itemType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the audio file
        if (playlist == null) {

            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex))
            audioItem = playlist.getItem(itemIndex);
        if (audioItem == null) {

            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Cannot set a live stream as ringtone
        if (audioItem.type.isLiveStream()) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(itemType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds pass this check.
        if (! hasTelephony() && itemType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Create the intent
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", itemType);
        startService(intent);
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; the callers in this
     * class pass only those.
     */
    private String getSoundTypeName(final int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age; the
     * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.ElreRio.Radio138504.PlaylistManager.action.LOAD", null,
                this, Radio138504_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138504_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places a playlist carrying name, source, modes and id, with no tracks added, in the
     * manager's static slot before starting it, then passes the resource array ids. The manager
     * expands, saves and broadcasts PLAYLIST_EXPANDED; the refresh progress shown here stays until
     * that broadcast or ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ElreRio.Radio138504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio138504_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio138504/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio138504_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138504_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138504_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138504_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138504_track_types);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138504_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getEventName() {

        return "Radio" .toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the saved row. Autoplay follows the same rules as onServiceConnected but runs
     * only once both a playlist and a service exist.
     */
    private void refreshList() {

        if (recyclerView == null) {

            // The layout is not like we think
            return;
        }

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio138504));
        else {

            // Refresh the existing adapter
            AudioListAdapter adapter =  (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Check for autoplay
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A service paused on this same playlist is left alone, and the
                // intent's track is dropped without playing.
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay the method ends here; autoPlayOnStart is already
                // false in that case.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same precedence as above. Track 0 starts when the service is stopped, or when it
                // is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Group ids decoded by onContextItemSelected; 1 to 4 are written as literals for ringtone,
     * notification, alarm and share, so these values must stay distinct from them.
     */
    final private static int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    final private static int CONTEXT_MENU_GROUP_ID_CACHE_PLAY = 11;
    final private static int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    final private static int CONTEXT_MENU_GROUP_ID_CANCEL_CACHING = 13;
    final private static int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    final private static int CONTEXT_MENU_GROUP_ID_PLAY_LOCAL = 15;
    final private static int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    final private static int CONTEXT_MENU_GROUP_ID_STOP = 17;
    final private static int CONTEXT_MENU_GROUP_ID_STOP_AND_REMOVE = 18;
    final private static int CONTEXT_MENU_GROUP_ID_DELETE_CACHE = 19;

    /**
     * Private preferences where the shuffle and repeat modes are stored under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL; before the
     * playlist loads with the service connected, the service's shuffle mode is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist object, which may be
     * the same one, then persists it; a null or empty message, as the options menu passes, gives
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through setRepeatMode, while the activity's playlist field is set
     * directly; the name is persisted and an empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The toast is created once with empty text and then only its text changes.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scroll list to last used position.
     */
    private void restoreListPosition() {

        // Uses this activity's own preferences; with no saved listIndex the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the current index of the list so it can be restored when the list is shown again.
     */
    private void saveListPosition() {

        if (layoutManager == null)
            return;

        // Saves the first fully visible row; NO_POSITION, as with an empty list or no row fully
        // shown, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);

        // The playback state name and current index are written only when a playlist exists;
        // commit writes synchronously.
        String playerState = "";

        // Also store the current track number
        if (playlist != null) {

            playerState = playlist.playbackState.name();

            int currentTrack = playlist.getCurrentIndex();
            editor.putString("playerState",playerState);
            editor.putInt("currentTrack",currentTrack);
        }

        editor.commit();
    }

    /**
     * The row saved here is what restoreListPosition scrolls to after the next adapter refresh.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Cache the list index
        saveListPosition();

        configRetained = false;
    }

    /**
     * The screen reacts to the service only through this test, so playback of another playlist
     * does not change its buttons, title or time.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Set the track to be played.
     *
     * @param position The position in the list of the track to be played.
     */
    private void playTrack(int position) {

        // The index is set on the activity's playlist first, so the service receives a playlist
        // already pointing at the track; without an adapter item or a service nothing else
        // happens.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The adapter item confirms the position; a position the adapter cannot resolve yields
        // null and no playback.
        AudioListAdapter adapter =  (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {

            // Play this track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // Start playback
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Reset title. updatePlaybackState will set it.
            trackTitleView = null;

            // Clearing trackTitleView makes the next updatePlaybackState write the now-playing
            // text. Unbound, the play intent is bound and the connection callback refreshes the
            // UI; bound, the UI is refreshed at once.
            if (! audioBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackState();
        }
    }

    /**
     * Update UI to represent the playback state.
     */
    private void updatePlaybackState() {

        // Returns without a service or when the service plays another playlist. A position of -1
        // shows "0:00"; while playing, progressRunnable is removed and reposted one second later
        // so only one ticking chain runs.
        if (audioService == null || ! isPlayingThisPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {

            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            // update the position
            int position = audioService.getCurrentPosition();
            String time = position != -1 ? TimeFormatter.format(position) : "0:00";
            setTimeText(time);
            if (audioService.isPlaying()) {

                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
        else {

            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Ticks about once per second while playing: it reposts itself on the seek bar if there is
     * one, otherwise on the time label, and stops reposting once the service is not playing.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            if (audioService == null)
                return;

            if (seekBar != null) {

                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {

                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else {

                    seekBar.setProgress(position);
                    time = "0:00";
                }
                setTimeText(time);
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
            else {

                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {

                    time = TimeFormatter.format(position);
                }
                else {

                    time = "0:00";
                }
                setTimeText(time);
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The time label is looked up on first use and cached; without it the text is dropped.
     */
    private void setTimeText(String timeString) {

        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still holds the
     * latest text.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Broadcast receiver triggered when the service sends state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (! isPlayingThisPlaylist())
                return;

            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.ElreRio.extra.STATE");
                int type = intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows the pause button and resets progress to 0 with the
                    // time label visible.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:

                        // Show play button
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it already reads no_track; "Song A" becomes "" while the no_track
                    // text stays.
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        // Show play button
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // After any state change the rows are redrawn so their per-item indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing SEEK_POSITION extra reads as 0 and shows the start time.
                if (seekBar != null) {

                    // Set the new position
                    int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Set the new time
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                }
                else {

                    // Set the new time
                    int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                }
            }
            else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes no_track; while the service is stopped, non-empty text is
                // blanked unless the title already shows no_track.
                String message = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do
            }
            else if ("com.ElreRio.broadcast.ERROR".equals(action)) {

                // An error message, when present, replaces the title.
                String error = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Cache item synchronization.
     * Iterates through the items in the playlist and aligns their status
     * in the cache with the cached files, the settings and the current playback.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read in doInBackground without a null check, so it must be assigned before execute.
         */
        Radio138504 activity;

        /**
         * Aligns each playlist item's cache record with the cached files and settings, and with
         * the playback state when a service exists; returns false at once without a playlist or
         * cache service, otherwise whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {

            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean updated = false;
            // The two settings are read once per run and apply to every item.
            boolean isCacheable = CacheSettings.isCacheEnabled();
            boolean isQueueable = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                // The service exists, we also take into account the currently active item
                boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist plays, an empty item stands in as current.
                AudioItem current = isPlayingThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();    // not current playlist, no current item

                for (int i = 0, count = activity.playlist.size(); i < count; i ++) {

                    // If cancelled, be gone
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(current);
                    // A record flagged downloaded whose file is missing, or with caching turned
                    // off, loses the flag. An unflagged record in DOWNLOADED state gets the flag
                    // when its file exists, otherwise its state goes to NONE.
                    if (activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {

                            // Unflag it if the cached file is not available
                            boolean isCached = isCacheable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (! isCached) {

                                activity.audioCacheService.setItemFlag(uri, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            // Not flagged, but downloaded - align to the cached file
                            boolean isCached = isCacheable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (isCached)
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            updated = true;
                        }

                        // With auto-download on, a QUEUED cacheable non-stream item is requested
                        // again; a PLAYING or STREAMING record that is not the current item of the
                        // playing playlist is set to STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (isQueueable && state == CacheItem.CacheState.QUEUED) {

                            // Re-queue the download
                            if (item.isCacheable() && ! item.type.isLiveStream())
                                activity.audioCacheService.requestDownload(item.uri);

                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                            // Only the current item of the playing playlist may be playing
                            if (! isPlayingThisPlaylist || ! isCurrent) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // The current item's state is written even if it had no cache record:
                    // STREAMING or PLAYING while playing, PAUSED while paused.
                    if (isPlayingThisPlaylist && isCurrent) {

                        // Set the state of the current item
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying()) {

                            if (activity.audioService.isStreaming())
                                state = CacheItem.CacheState.STREAMING;
                            else
                                state = CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused()) {

                            state = CacheItem.CacheState.PAUSED;
                        }
                        else {

                            // Neither playing nor paused leaves the record untouched and does not
                            // count as a change.
                            continue;
                        }
                        activity.audioCacheService.setStatus(uri, state);
                        updated = true;
                    }
                }
            }
            else {

                // No service, we don't care about the current item
                for (int i = 0, count = activity.playlist.size(); i < count; i ++) {

                    // If cancelled, be gone
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String uri = item.uri;
                    if (activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {

                            // Unflag it if the cached file is not available
                            boolean isCached = isCacheable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (! isCached) {

                                activity.audioCacheService.setItemFlag(uri, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            // Not flagged, but downloaded - align to the cached file
                            boolean isCached = isCacheable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (isCached)
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            updated = true;
                        }
                    }
                }
            }

            // Boxed to Boolean; onPostExecute unboxes it.
            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Rows are redrawn only when the run was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {

            Boolean updated = (Boolean) o;
            if (! isCancelled() && updated && activity.recyclerView != null) {

                // Refresh list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With the menu item present the progress shows now and the pending flag clears; without it
     * progressActive is set so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {

        // Start the progress now if the item exists, otherwise when the menu is created
        boolean startLater;
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else
            startLater = true;
        progressActive = startLater;
    }

    /**
     * Collapses the progress if the item exists and always clears the pending flag.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * The fetch is cancelled and the service reference dropped before the superclass tears down;
     * the blink timer is stopped so it no longer touches the label.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * An expandable playlist is saved unless the manager is saving already. The bind is undone
     * whether it completed or was only requested, the receivers are unregistered, and cached views
     * are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable)
            if (! Radio138504_PlaylistManager.isSaving(this))
                savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService registers the connection even before onServiceConnected, so a pending
        // request still needs unbindService.
        if (audioBound || bindRequested) {

            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {

            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null title view makes the next updatePlaybackState rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Binds with the START action and player type 3, creating the service if needed, and registers
     * each receiver only when onStop has cleared it. audioService is not cleared in onStop, so
     * updatePlaybackState can already use the reference kept from the last connection.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set the correct playback type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (! audioBound && ! bindRequested) {

            bindRequested = true;

            final Intent launchIntent = new Intent("com.ElreRio.audio.action.START", null,
                    this, AudioService.class);
            launchIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            bindService(launchIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Radio138504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update playback state
        updatePlaybackState();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Only expandable playlists react: status EXPANDED runs the expansion again, SAVED reloads
     * with a 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio138504_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Marks that a non-configuration instance was handed to the framework; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches on the view id. Play hands the activity's playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop only forward the service's own
     * actions.
     */
    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Send the current playlist index
                int currentIndex = 0;
                if (playlist != null)
                    currentIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the activity's index moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous, with next advanced as a MANUAL step.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF; each tap cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request, which writes it to
     * the JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.ElreRio.Radio138504.PlaylistManager.action.SAVE", null,
                this, Radio138504_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138504_playlist.json");
        Radio138504_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Playing counts only for this playlist, and exactly one of play and pause is visible: the
     * service playing another station shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the pending action and, on OK, opens the system write-settings screen for this
     * package; the result arrives in onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

        permissionRequestCode = requestCode;
        permissionRequestType = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {

                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:

                                // Opens the settings where the apps can enable this permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ElreRio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {

        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * canWriteSettings is asked again instead of reading resultCode; if access is now granted and
     * an action is pending, the flow continues with the storage permission step, otherwise the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:

                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1)
                        setAsSoundWithPermission(permissionRequestCode, permissionRequestType);
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the action codes from setAsSoundWithPermission. An empty result
     * array, as for an interrupted request, counts as denied, and the pending pair is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Context items encode the list index as the item id and the action as the group id;
     * onCreateItemContextMenu sets them up that way. An id of -1 is not a list item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the index of the item in the list
        final int i = item.getItemId();
        // -1 is no list item, so the superclass handles it.
        if (i == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        Intent actionIntent;

        switch (groupId) {
            // Stores the item and opens the progress dialog; its onPrepareDialog starts the fetch.
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO: {    // track info

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:     // ringtone

                // Ringtone, notification and alarm all go through write settings first, then the
                // storage permission, then setAsRingtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, i);
                    else
                        requestWriteSettingsPermission(1, i);
                }
                break;

            case 2:     // notification

                if (notificationAllowed) {

                    if (canWriteSettings())
                        setAsSoundWithPermission(2, i);
                    else
                        requestWriteSettingsPermission(2, i);
                }
                break;

            case 3:     // alarm

                if (alarmAllowed) {

                    if (canWriteSettings())
                        setAsSoundWithPermission(3, i);
                    else
                        requestWriteSettingsPermission(3, i);
                }
                break;

            // Shares the item's listening text, or names the station when that text is empty; a
            // missing playlist or item shows a toast and nothing is shared.
            case 4: {   // share

                if (shareAllowed) {

                    actionIntent = null;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getStationName(this, defaultThemeId));

                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {

                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // Sharing can be started
                    if (actionIntent != null)
                        startActivity(actionIntent);
                }
                break;
            }

            // Builds a PendingIntent that the cache service fires once the download completes,
            // carrying track index, playlist id, manager prefix, title and a nested PendingIntent
            // that reloads the playlist file. Each PendingIntent gets its own IdGenerator code so
            // one does not replace the other.
            case CONTEXT_MENU_GROUP_ID_CACHE_PLAY: {    // download and play

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {

                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138504_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.ElreRio.extra.TITLE", title);

                        // Lets the audio service reload the playlist
                        Intent loadIntent = Radio138504_PlaylistManager.createLoadIntent(
                                this,
                                "Radio138504_playlist.json");
                        playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                                ));

                        // Played when the download completes
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same PendingIntent as its autoplay target.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, intent);
                            else {
                                Intent cacheIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_DOWNLOAD: {    // download

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    // Live streams and non-cacheable items cannot be downloaded, so the selection
                    // does nothing for them.
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            actionIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                        else
                            audioCacheService.requestDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_CANCEL_CACHING: {      // don't download this file

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play groups play the selected row.
            case CONTEXT_MENU_GROUP_ID_PLAY:            // play
            case CONTEXT_MENU_GROUP_ID_PLAY_LOCAL:      // play media file

                playTrack(i);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_ID_PAUSE:     // pause

                // Pause and stop act only when the service holds this playlist and isCurrentIndex
                // allows the item. Otherwise the selection is consumed with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    actionIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_STOP:     // stop

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    actionIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
                break;

            // For the current item of the playlist the service plays, the track is cancelled and
            // its cache flags are reset to 0; for any other row only the flags reset, and only
            // with the cache service bound.
            case CONTEXT_MENU_GROUP_ID_STOP_AND_REMOVE: {     // stop and remove the cache entry

                if (audioService != null && playlist != null) {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canModify = samePlaylist && playlist.isCurrentIndex(i);
                    boolean refreshRequired = false;
                    if (canModify) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.cancelCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(i), 0);  // no flags
                        }
                        refreshRequired = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(i), 0);  // no flags
                        refreshRequired = true;
                    }

                    if (refreshRequired) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the cached file directly or, without a bound cache service, through a DELETE
            // intent.
            case CONTEXT_MENU_GROUP_ID_DELETE_CACHE: {    // remove file

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {

                        if (audioCacheService == null) {
                            actionIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        }
                        else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            }

            // Unknown groups go to the superclass; every handled group returns true even when its
            // conditions kept it from acting.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Fetch callbacks may arrive on other threads, so the dialog work is posted to the main
     * thread. It closes the progress dialog, fills the info strings and opens dialog 2; title
     * "Station" with song "Tune" becomes "Station", a blank line, then "Tune".
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String shoutcast;
                    String titleText;

                    // Null or empty stats give the item title alone and no stats text.
                    if (stats != null && stats != ListenerStats.empty()) {

                        String line_separator = System.getProperty("line.separator");
                        String tempTitle = stats.getSongTitle();
                        if (tempTitle.length() > 0) {
                            titleText = audioItem.title + line_separator +
                                line_separator + stats.getSongTitle();
                        }
                        else
                            titleText = audioItem.title;
                        // streamStatus == 0 shows the offline status. Any other value shows online.
                        shoutcast = getString(stats.streamStatus == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                                line_separator + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) +
                                line_separator + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) +
                                line_separator + getString(R.string.metadata_max_listeners,
                                stats.maxListeners) +
                                line_separator + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }
                    else {

                        titleText = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the running track info request, as showTrackInfo does.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog fills itself in onPrepareDialog, so nothing is left to do here.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * New information opens scrolled to the top.
     */
    void refreshTrackInfoUi() {
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Keeps the playlist just loaded in line with the playlist used by the service.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {

        // Runs only with a service and a loaded playlist. If the service's playlist is not the
        // activity's current object and is not equivalent to the loaded one, the method returns
        // and the service is left alone; otherwise the service ends up with the loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist livePlaylist = audioService.getPlaylist();
            if (livePlaylist != null) {
                Playlist.validateState();
                // When the service's playlist equals the activity's current one, the index is
                // not carried over. Only the playback state is copied.
                if (! livePlaylist.equals(playlist)) {
                    if (! livePlaylist.isSameAs(loadedPlaylist))
                        return;
                    // The service's index is kept if it points at its current item; otherwise the
                    // current item is searched in the loaded playlist by item, then by URI, and an
                    // index not found leaves the loaded one unchanged.
                    int index = livePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(
                            livePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1)    // try with URL
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Keys match those read in onCreate. The scroll offset is stored only while the dialog shows,
     * so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Store the stage of the metadata request
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Share is forced into the action bar when shareInMenu holds, otherwise removed. Refresh stays
     * only when needRefreshAction holds, and a deferred progress is shown now that the item
     * exists, which clears progressActive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Configure share
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshAction();
        }
        else {

            refreshMenuItem = null;

            // Completely remove it from the menu
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info in the inflated view, and OK or cancel clears showingTrackInfo.
     * Dialog 3 is the progress shown during a fetch; cancelling it stops the task and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the saved strings; dialog 3 starts the fetch for pendingItem each
     * time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Each section shows heading, line and text when its string is non-empty and hides
                // all three otherwise; an empty year hides the year heading too.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {

                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {

                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {

                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {

                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {

                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {

                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                // Live streams fetch listener stats unless the URL equals lastBadHtml, which shows
                // title and description only. Other items use AssetInfoTask for assets and
                // UrlInfoTask for URLs, and both callbacks show the item's own data.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackResolver.FetchListener statsListener = new TrackResolver.FetchListener() {
                                @Override
                                public void onResolved(ListenerStats stats) {
                                    showTrackInfo(audioItem, stats);
                                }

                                @Override
                                public void onResolveError(String uri, int code) {
                                    // A page that is no stats page keeps its stream from being
                                    // asked again.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = uri;
                                    pendingTask = null;
                                    pendingItem = null;
                                    handler.post(new TrackInfoFailureRunnable(Radio138504.this));
                                }
                            };
                            TrackResolver statsTask = new TrackResolver(statsListener);
                            pendingTask = statsTask;
                            statsTask.execute(new String[]{audioItem.uri});
                            break;
                        }

                        // No stats can be requested for this stream
                        showTrackInfo(audioItem, ListenerStats.empty());
                        break;
                    }

                    pendingItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    };

                    if (audioItem.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            // Assets may be stored in the playlist folder
                            String url = audioItem.uri;
                            String folder = playlist.folder;
                            // Folder "music" with uri "a.mp3" opens "music/a.mp3"; a null or empty
                            // folder opens the uri as it stands.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, ListenerStats.empty());
                                    }
                                });
                        }
                        break;
                    }

                    UrlInfoTask urlTask = new UrlInfoTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    break;
                }

                // With no pending item, as after a recreation where nothing was pending, the
                // progress dialog is removed on a later turn of the main loop, after the current
                // show has finished.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138504_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Supplies audio_main, which must provide the recycler, music_controls stub and
     * contentAdLayout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 keeps the controls background; the text color goes to applyToolbarColor,
     * where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handle ad refresh.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);
    }

    /**
     * Repeat items need a playlist to count as handled; shuffle items return false so the
     * superclass still sees them; refresh saves the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        boolean consumed = false;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh:
                // Expand the current playlists
                saveListPosition();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.share:
            {
                String message = "";
                // With a service track, the now-playing text, unless empty or no_track, is wrapped
                // in listening_to and a remote item's URL is appended; otherwise the activity's
                // current item is used, and the station name as a last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += current.uri;
                    }
                }
                else {

                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        message = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getStationName(this, defaultThemeId));

                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(actionIntent);

                consumed = true;    // we intercept the default

                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
        }

        // The superclass runs only when no case consumed the item.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Title, then the details in parentheses, then the URL. Title "S" with artist "A" and year
     * "1999" gives "S (A, 1999)" followed by a space and the URL. Without a title, only the URL is
     * used. A non-empty result is wrapped in listening_to; otherwise an empty string is returned.
     */
    private String buildListeningText(final AudioItem audioItem) {

        // Create the message
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                // Only remote items get the URL; a local item titled "S" gives just "S".
                if (audioItem.isRemote())
                    message = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    message = title;

            } else {
                // Without a title the URL alone is used when non-empty, remote or not.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    message = audioItem.uri;
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts while the
     * activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Evaluated before the playlist is replaced: true when a service exists and holds no
            // playlist or one equivalent to the old activity playlist. A service on another
            // station's playlist gives false.
            if ("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist if it has none or uses the same one
                boolean currentIsNew = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist));

                // Repeat goes back to OFF, while shuffle keeps the mode read from the old playlist
                // before it is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio138504_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Restore current playlist options
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs before refreshList so the adapter and any autoplay see
                    // the carried-over index and state; savePlaylist then writes the loaded
                    // playlist back.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (currentIsNew) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be loaded, so it is built again from the resources.
                expandPlaylist();
            }
            else if ("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean currentIsNew = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio138504_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Restore current playlist options
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (currentIsNew) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hides the progress even when no playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.ElreRio.Radio138504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do
            }
            else if ("com.ElreRio.Radio138504.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status string is mapped to PlaylistStatus; only ERROR_EXPANDING hides the
                // progress.
                String stringValue = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
