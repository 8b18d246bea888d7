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
 * Besides the activity base class, it takes button clicks for the control bar and the row-tap and
 * row-long-press callbacks from AudioListAdapter, so every list gesture arrives here with the
 * adapter position as the playlist index.
 */
public class Radio138507
        extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Launch extra naming a playlist index to start playing. onCreate reads it only when there is
     * no saved state, so a recreated activity does not restart the track; -1 means no explicit
     * track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Launch extra that, when true, keeps startPlaybackPending false, so opening the activity this
     * way never starts the default play of track 0.
     */
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * File name passed to the playlist manager for every load, expand and save request; a playlist
     * saved here is the one that loadPlaylist later asks for.
     */
    private static final String PLAYLIST_FILENAME = "Radio138507_playlist.json";
    /**
     * Handed to the cache service's startMergeAndDelete right after it selects the shared
     * "audio_cache.dat" cache in cacheServiceConnection.
     */
    private static final String CACHEDB_FILENAME = "Radio138507_cache.dat";

    /**
     * Actions addressed to Radio138507_PlaylistManager. Its answers come back as local broadcasts
     * under the same action prefix, filtered for in onStart and handled by
     * PlaylistManagerReceiver.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.ElreRio.Radio138507.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "com.ElreRio.Radio138507.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.ElreRio.Radio138507.PlaylistManager.action.EXPAND";


    /**
     * Context-menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * playlist row in the item id, and onContextItemSelected switches on the group to pick the
     * action.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Download-related groups; onContextItemSelected either calls the bound cache service directly
     * or, when it is not bound, starts AudioCacheService with an intent carrying the item uri.
     */
    private static final int CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;

    /**
     * Playback groups acted on in onContextItemSelected; pause and stop only reach the service
     * when the row is the current track of the playlist the service is playing.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_WIPE = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * Passed as the order argument of every Menu.add call here, so all entries share one order
     * value and appear in the order they are added.
     */
    private static final int CONTEXT_MENU_NONE = 0;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it to continue a
     * pending sound action once the user returns.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog. The info dialog is refilled in
     * onPrepareDialog from the trackInfo fields; the "getting" progress dialog starts the metadata
     * lookup from onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes share the values 1, 2 and 3 with the ringtone, notification and alarm menu
     * groups, which is why onContextItemSelected can pass a menu group straight into
     * setSoundWithPermission and have it matched against these constants.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;


    private static boolean sFirstRun = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Obtained at the start of onCreate. onStart and onStop use it to register and unregister all
     * three receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The sound action and playlist row waiting on a permission decision. They survive the
     * rationale dialog, the settings screen and the runtime permission callback; -1 in both means
     * nothing is pending, and every cancel, deny and completion path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The activity's own playlist. onServiceConnected can swap it for the service's instance when
     * both describe the same playlist, and the manager broadcasts replace it with the manager's
     * current playlist.
     */
    private Playlist playlist;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created on first use and then reused by showToast, so quick successive mode changes rewrite
     * one toast's text instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColor, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * Last text put into the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether a stopped state or new
     * text should blank the title.
     */
    private String statusText;


    /**
     * audioService is null until onServiceConnected. audioServiceBound is true from connection
     * until disconnect or onStop. serviceBindRequested stops onStart from binding a second time
     * while a bind is still pending.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Non-null only between onStart and onStop; the null checks in onStart are what keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled in by cacheServiceConnection; cacheServiceBound tracks that connection. A running
     * cacheSyncTask is cancelled and dropped in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistCacheSync cacheSyncTask;


    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set true when the framework asks for a retained non-configuration instance and reset to
     * false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate. playTrackAt, the audio receiver and several menu actions call
     * getAdapter on it directly, so it has to exist before any of those run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views found lazily by findViewById in the setters below. onStop drops trackTitleView and
     * seekBar so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Found in onCreate and wired to onClick; updatePlayPauseButtons shows exactly one of play and
     * pause at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh action item. It is held only when needRefreshAction is true and is null
     * otherwise, in which case refresh progress is deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a progress request made before the options menu exists, and
     * onCreateOptionsMenu honours it. needRefreshAction is true only for expandable playlists,
     * which are the only ones that get a refresh action.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Chooses the playlist source: true means load, expand and save through the manager service;
     * false means the playlist is built directly from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch not coming from a notification. It asks for track 0 to start once
     * both the playlist and the service exist, and is cleared by whichever of onServiceConnected
     * or refreshPlaylistView acts on it first.
     */
    private boolean startPlaybackPending;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHandle cacheInfo;

    /**
     * Gate which sound entries appear in the row context menu and whether the matching actions
     * run; with these defaults only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * True pins the share action to the toolbar; false removes it from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * The visibility the blink runnable applies on its next run; it flips after every run so the
     * time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent; -1 once consumed or when none was given.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * Name given to the playlist expander in both onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio138507/radio_playlist_18";

    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation and
     * cleared by the dialog's OK button or its cancel.
     */
    boolean showingTrackInfo;

    // Track info
    int trackInfoScrollY;
    /**
     * The dialog's fields are kept as plain strings so onPrepareDialog can refill the dialog after
     * recreation without redoing the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation the
     * progress dialog can start the lookup again; it is cleared when results arrive or the lookup
     * is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats lookup failed, so isNewBadHtml can skip a repeat
     * attempt. It is volatile so a write made on one thread is seen by others.
     */
    volatile String lastBadHtml;

    // Currently selected station
    int stationIndex = -1;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;


    /**
     * Builds the "listening to" text for a track. Artist, album and year go in parentheses, joined
     * by ", ", and empty parts are skipped. For example, title "Song", artist "Band", no album and
     * year "1999" give "Song (Band, 1999)". A stream URL adds a space and the uri. Without a
     * title, the uri alone is used. With neither, an empty string is returned.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; the share paths test for an empty
        // result and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request and row
     * first because the rationale dialog and onRequestPermissionsResult have only these fields to
     * recover them. Without storage permission it shows a rationale or asks directly; with it, the
     * sound is set immediately and the pending pair cleared. A requestCode other than the three
     * permission codes sets nothing.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, which still holds this call's request
                                // code unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Radio138507.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining clears the pending pair so a later permission or
                                // settings result cannot replay this action.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads the row from
                // pendingItemIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; for example
            // RINGTONE_PERMISSIONS_REQUEST (1) gives TYPE_RINGTONE.
            switch (requestCode) {
                case RINGTONE_PERMISSIONS_REQUEST: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(itemIndex, type);
                    break;
                }

                case NOTIFICATION_PERMISSIONS_REQUEST: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(itemIndex, type);
                    break;
                }

                case ALARM_PERMISSIONS_REQUEST: {
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(itemIndex, type);
                    break;
                }
            }

            // The sound was started synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing cacheStaleMillis as the
     * maximum age. onCreate passes 0 when a track-info dialog is being restored and one day
     * otherwise; onRestart passes one day. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long cacheStaleMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio138507_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheStaleMillis);
        startService(intent);
    }


    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily, so the blink does nothing until setCurrentTimeText has
            // located it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling clock. Each run reads the service position, updates the seek bar and
     * label, and reposts itself after one second only while the service is playing, so the loop
     * ends on its own after a pause or stop. updatePlaybackUi removes any queued run before
     * posting, so at most one loop runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the label then shows 0:00 and
                    // the progress value of -1 is clamped to zero by the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With a seek bar the next run is posted through it; without one it goes
                        // through the time label.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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
     * Runs when the bind from onStart or playTrackAt completes: it takes the service, updates the
     * controls, reconciles the two playlists and performs at most one pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result may still be null, which
            // is why the code below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Brings the controls in line with whatever the service is already doing before any
            // further broadcast arrives.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service gets this activity's playlist. If the service already holds the
                // same playlist, the activity adopts the service's instance so current index and
                // state are shared, and the adapter is pointed at it. A different playlist is left
                // playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }
                }

                // An explicit track from the launching intent wins over the default start at track
                // 0. Both are cleared so playback starts only once, whether it starts here or in
                // refreshPlaylistView. It never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connection it selects the shared "audio_cache.dat" cache and then calls
     * startMergeAndDelete with this activity's own cache file name; both calls run each time the
     * service connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete(CACHEDB_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with current playback. The activity field must be set before execute. It
     * returns true when any record changed, and onPostExecute then redraws the list on the UI
     * thread.
     */
    final class PlaylistCacheSync extends AsyncTask {
        Radio138507 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The empty item stands in when the service plays another list; isCurrentItem
                    // is only acted on together with isPlayingPlaylist, so no row is then treated
                    // as current.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every item so cancellation from onStop ends
                    // the pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // keepCached is part of the test, so with caching disabled
                                    // every downloaded item reads as missing and loses its
                                    // downloaded flag.
                                    boolean cacheFileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag: the flag is
                                    // set if the file is really there, otherwise the record drops
                                    // back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for items that are not cacheable or are live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current track's status is written last, so it overrides whatever
                            // the checks above set for the same uri in this pass.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the file checks run and no playback status is
                    // written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean res = (Boolean) result;

            // A cancelled task skips the redraw even if records changed before the cancel.
            if (!isCancelled()) {
                if (res && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. LOADED adopts the manager's playlist, hands it to the
     * service, redraws and saves it. NOT_LOADED rebuilds by expanding. EXPANDED adopts the result
     * without saving and ends refresh progress. An ERROR with status ERROR_EXPANDING also ends
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced, so the new list can be given to it without
                // taking over another list's playback.
                boolean isStillPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before replacement, so the user's shuffle choice
                // carries over; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio138507_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager with the same file name.
                    savePlaylist();

                    if (isStillPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isStillPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio138507_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isStillPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ElreRio.Radio138507.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so playback started elsewhere never drives these
     * controls. State changes also redraw every row, so per-row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed clock, so the
                        // controls respond before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title, except when it already shows the no_track
                        // message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused leaves the play button visible and starts blinking the frozen
                        // time.
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates set the seek bar when it exists and the time label in either case.
            if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                // Non-empty text arriving while the service is stopped blanks the title, unless
                // the title currently shows no_track, in which case the text replaces it. Null or
                // empty text shows the no_track message.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads a banner into the content ad container again when the delayed ad load fires.
        LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContainerView);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index) {
        // A negative position, such as a tap on a row the adapter no longer maps, is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The item id of each entry is the row's playlist index, read back in
     * onContextItemSelected. An invalid index adds no entries; the ringtone entry also requires
     * telephony, since a ringtone cannot be set without it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if (playlist == null || !playlist.isValidIndex(menuItemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(menuItemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, menuItemIndex, CONTEXT_MENU_NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, menuItemIndex, CONTEXT_MENU_NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, menuItemIndex, CONTEXT_MENU_NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_SET_ALARM, menuItemIndex, CONTEXT_MENU_NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, menuItemIndex, CONTEXT_MENU_NONE, R.string.audio_context_menu_share);
        }
    }


    /**
     * Fills and shows the info dialog with stream statistics, posting to the main-thread handler
     * because lookup callbacks may arrive on another thread. The task fields are cleared first so
     * the progress dialog's cancel listener has nothing left to cancel.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    String title;

                    // Compared by identity with the shared empty instance, which marks that no
                    // statistics were obtained.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A non-empty song title is added below the item title after a blank line;
                        // for example "Station" and "Artist - Song" give "Station", an empty line,
                        // then "Artist - Song".
                        String statsDescription = stats.getSongTitle();
                        if (statsDescription.length() > 0) {
                            title = item.title + eol + eol + stats.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // One line each for online state, current and unique listeners, peak,
                        // maximum and bitrate; a non-zero streamStatus reads as online.
                        shoutcast =
                                (stats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are blanked because stream statistics carry none of
                    // them.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track if it is still in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another object describing the same playlist, the service's
        // current track is looked up in the new list, by item and then by uri, and made current
        // there; for example the service at index 4 on an item now at index 6 moves the new list
        // to 6. A different playlist makes it return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reverses onCreateItemContextMenu: group id is the action, item id is the playlist row. An item id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        final int menuItemIndex = contextItem.getItemId();

        if (menuItemIndex == -1) {
            return super.onContextItemSelected(contextItem);
        }

        final int menuGroup = contextItem.getGroupId();

        switch (menuGroup) {
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // Stored before showDialog because onPrepareDialog of the progress dialog
                        // reads this field to start the lookup.
                        this.gettingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAY:
            case 15: {
                playTrackAt(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Setting a sound first needs write-settings access (on Android M and later); without
            // it a dialog offers the system settings screen, and onActivityResult resumes with the
            // storage-permission step.
            case CONTEXT_MENU_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, menuItemIndex);
                        break;
                    }

                    requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, menuItemIndex);
                }

                break;
            }

            case CONTEXT_MENU_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_SET_ALARM, menuItemIndex);
                        break;
                    }

                    requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, menuItemIndex);
                }

                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, menuItemIndex);
                        break;
                    }

                    requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, menuItemIndex);
                }

                break;
            }

            // Share text comes from the row's fields; when they give nothing the station name is
            // shared instead.
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String text = describeNowPlaying(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    text
                            );
                        } else {
                            Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Pause and stop reach the service only for the current track of the playlist it is
            // playing; on any other row they do nothing.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Resets the row's cached value to 0 in the cache service; if the row is the track now
            // playing, the service's current track is also cancelled first. The list is redrawn
            // when anything changed.
            case CONTEXT_MENU_WIPE: {
                if (audioService != null && playlist != null) {
                    boolean canWipeItemState = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                    boolean shouldNotifyPlaylistChanged = false;

                    if (canWipeItemState) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.cancelCurrentTrack();

                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(menuItemIndex), 0);
                        }

                        shouldNotifyPlaylistChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(menuItemIndex), 0);
                            shouldNotifyPlaylistChanged = true;
                        }
                    }

                    if (shouldNotifyPlaylistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Queues a download that starts playback when it finishes. The PLAY intent carries the
            // row, playlist id, manager prefix, optional title and a pending intent that reloads
            // the playlist file; it is wrapped in a pending service intent handed to the cache
            // service, bound or started by intent. Each pending intent gets a fresh IdGenerator
            // request code, because pending intents that differ only in extras would otherwise be
            // treated as the same one.
            case CONTEXT_MENU_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistSnapshot = playlist;
                        String title = item.title;

                        Intent intent = new Intent("com.ElreRio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ElreRio.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                        if (playlistSnapshot != null) {
                            intent.putExtra("com.ElreRio.extra.PLAYLIST_ID", playlistSnapshot.id);
                        }
                        intent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138507_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ElreRio.extra.TITLE", title);
                        }

                        Intent playlistAction = Radio138507_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistAction, 0));

                        PendingIntent mainIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // the download calls the pending intent when it is complete
                        if (mainIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, mainIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElreRio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", mainIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download without playback, again limited to cacheable items that are not live
            // streams.
            case CONTEXT_MENU_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ElreRio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; when it is not bound the choice is
            // dropped.
            case CONTEXT_MENU_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            // Deletes the cached file through the bound service, or by starting the cache service
            // with a DELETE intent when not bound.
            case CONTEXT_MENU_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ElreRio.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(contextItem);
        }

        // Every handled group reports the selection as consumed, even when its guards let nothing
        // happen.
        return true;
    }

    /**
     * Shows share either pinned or not at all, and keeps refresh only when needRefreshAction is
     * set. A progress request made before the menu existed is honoured now that the refresh item
     * is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices count as handled only when a playlist exists. Shuffle choices are applied but
     * leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);

                break;
            }

            case R.id.goto_current_track: {
                handled = true;

                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                break;
            }

            // The scroll position is saved before expanding so restoreListPosition can return the
            // user to the same row once the new playlist arrives.
            case R.id.refresh: {
                handled = true;

                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Prefers the service's now-playing text, plus the uri for a remote track; otherwise
            // the playlist's current row; failing both, the station name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                }

                handled = true;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        text
                );
                startActivity(shareIntent);

                break;
            }
        }

        return handled
                ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the write-settings screen: if access is now granted the pending action continues
     * to the storage-permission step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Control-bar clicks. Play hands this playlist to the service first, so it always plays this
     * list from its current index, or from 0 when there is no playlist. Previous and next go to
     * the service when it plays this list; otherwise they only move the local playlist's position
     * and redraw, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int clickedId = v.getId();
        if (clickedId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.ElreRio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (clickedId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (clickedId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (clickedId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (clickedId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (clickedId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            Playlist.ShuffleMode nextMode;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                nextMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                nextMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

            String text;
            if (nextMode == Playlist.ShuffleMode.SEQUENTIAL) {
                text = getString(R.string.audio_shuffle_is_off);
            } else {
                text = getString(R.string.audio_shuffle_is_on);
            }

            setShuffleMode(nextMode, text);
        } else if (clickedId == R.id.indicator_repeat) {
            String text;
            Playlist.RepeatMode nextMode;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    text = getString(R.string.repeating_current_song);
                    setRepeatMode(nextMode, text);
                    break;
                }

                case ONE_TRACK: {
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    setRepeatMode(nextMode, text);
                    break;
                }

                case ALL_TRACKS: {
                    nextMode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    setRepeatMode(nextMode, text);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Makes a playlist with no tracks added, registers it as the manager's current playlist, and
     * asks the manager to fill it from the four resource arrays and save the result under
     * PLAYLIST_FILENAME. Refresh progress stays visible until an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio138507_PlaylistManager.class);
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.name = PLAYLIST_PATH;
        config.source = Playlist.PlaylistSource.AUTOMATIC;
        config.shuffleMode = getShuffleMode();
        config.repeatMode = Playlist.RepeatMode.OFF;
        config.id = getClass().getName();
        Playlist newPlaylist = config.build();

        Radio138507_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138507_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138507_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138507_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138507_track_types);

        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, and restores
     * the scroll position. It then runs the one-shot auto-play with the same rule as
     * onServiceConnected: an explicit index wins over the default track 0. Both flags are left
     * untouched when the playlist or service is missing, so onServiceConnected can act on them
     * later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138507));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean refreshedIsSameAsAudioService = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !refreshedIsSameAsAudioService) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean refreshedIsSameAsAudioService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !refreshedIsSameAsAudioService) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending, so there is no flag to clear.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Private preferences file holding the repeat and shuffle choices; it is separate from the
     * activity's own preferences used for the scroll position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes shuffle mode from the local playlist, then from the service, and defaults to
     * SEQUENTIAL; the value stored in preferences is not consulted here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE with a synchronous commit. The menu path passes
     * null and so shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, local playlist, then REPEAT_MODE in
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, together
     * with the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * True only when the service is bound and playing from a playlist that isSameAs this
     * activity's; most UI updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is forced visible because the blink may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, finding it first if onStop dropped the cached view, and resets the
     * label to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Binds the audio service with auto-create and registers the audio, ringtone and
     * playlist-manager receivers. The final updatePlaybackUi does nothing until audioService has
     * been set by a connection.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Radio138507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Radio138507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Runs only when the service plays this playlist. The title is refreshed only when the title
     * view is not cached, which is the case after onStop or playTrackAt. The one-second position
     * loop starts only while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved across
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pause is shown only when show is true and the service plays this playlist; for example a
     * Playing broadcast for another list still leaves play visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showingPause = show && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes newIndex current and starts it through the service. The item is read from the adapter,
     * which must already exist. The cached title view is dropped so updatePlaybackUi rereads the
     * title. Without a service only the index change happens, and an unbound service is bound with
     * the play intent.
     */
    private void playTrackAt(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ElreRio.extra.TRACK_INDEX", newIndex);

                startService(intent);

                trackTitleView = null;

                if (!audioServiceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Undoes onStart: the playlist is saved when expandable and the manager is not already saving
     * or expanding, the cache pass is cancelled, the service unbound, the receivers unregistered,
     * cached views dropped and refresh progress ended.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio138507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected is unbound too, so the connection does not
        // outlive the stop.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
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

        hideRefreshProgress();
    }

    /**
     * Cancels a running lookup and stops the blink timer so neither touches the activity after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is registered with the manager
     * as current before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio138507_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio138507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the refresh item yet, the request is remembered and onCreateOptionsMenu shows
     * progress when it builds the menu.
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
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the in-progress lookup item, the last failing stream uri, the info dialog's fields and
     * its live scroll offset, the refresh and expandable flags, and the title text, which onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // track info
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A primary color of -1 means no swatch, leaving the control bar background unchanged; the
     * accent is always passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout ll;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * With -1, the icon color comes from the toolbar theme attribute if it resolves; otherwise the
     * given color is used. The accent is derived from the theme when one resolves. Play, pause and
     * stop are tinted and the title and time text recolored with the chosen color.
     */
    private void applyThemeColor(int color) {
        ImageView iv;

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            toolbarColor = color;
        }

        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int tc = ThemeUtils.getThemeStyle(this, toolbarTheme);
            toolbarAccentColor = ThemeUtils.getAccentColor(tc, toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so it survives the process being stopped.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Back from the background, an expandable playlist is refreshed from the manager: EXPANDED
     * status expands again, SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio138507_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the views, restores dialog state, decides on one-shot auto-play, and picks the
     * playlist source: a manager load for expandable resources, a direct build otherwise, or
     * nothing new when the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio138507_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID as inflated id leaves the
        // inflated view with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        boolean isExpanding = false;

        // Restored dialog state marks the start as expanding, which later makes loadPlaylist
        // accept no cached age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isExpanding = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                isExpanding = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so rotating the screen does not start the track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK_INDEX, -1) : -1;
            fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        startPlaybackPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no new request is sent; a fresh start still works
        // out whether a refresh action is needed, and refresh progress is shown if the manager is
        // expanding.
        boolean loading = Radio138507_PlaylistManager.isLoading(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138507_track_types, R.array.Radio138507_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 when a dialog is being restored, otherwise one day.
                long cacheStaleMillis = showingTrackInfo || isExpanding ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(cacheStaleMillis);
            } else {
                // Non-expandable resources become the playlist directly, so refreshPlaylistView
                // can run at once without waiting for the manager.
                Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
                config.name = PLAYLIST_PATH;
                config = config.addTracks(this, R.array.Radio138507_track_files, R.array.Radio138507_track_titles, R.array.Radio138507_track_descriptions, R.array.Radio138507_track_types);
                config.source = Playlist.PlaylistSource.AUTOMATIC;
                config.shuffleMode = getShuffleMode();
                config.repeatMode = Playlist.RepeatMode.OFF;
                config.id = getClass().getName();
                playlist = config.build();

                refreshPlaylistView();
            }
        } else {
            boolean hasSaved = savedInstanceState != null;
            if (!hasSaved) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio138507_track_types, R.array.Radio138507_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Radio138507_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adContainerView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo
     * so it is not reopened after recreation. The progress dialog's cancel stops a running lookup
     * and removes itself, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * Fills the info dialog, or for the progress dialog starts the lookup. Each info section's
     * heading, separator line and text are hidden together when its value is empty, and an empty
     * title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }

                        tv.setText(s);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it applies after the dialog has laid out
                                // its content; a position set earlier would be lost.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfoItem;

                // Live streams get listener statistics, assets are read through AssetInfoTask and
                // other items through UrlInfoTask; each path ends by showing the info dialog.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // skip the stats lookup for a stream whose page was already found not to be a stats page
                        if (isNewBadHtml(item.uri)) {
                            this.gettingTrackInfoItem = item;
                            TrackResolver.FetchListener callback = new TrackResolver.FetchListener() {
                                @Override
                                public void onResolved(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onResolveError(String uri, int code) {
                                    // Remembering the failing uri means the next request for the
                                    // same stream skips straight to an empty result.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            };

                            TrackResolver resolver = new TrackResolver(callback);
                            trackInfoTask = resolver;
                            resolver.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        this.gettingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A track without tags gives null: the dialog opens with the tag rows empty.
                                final TrackInfo metadata = info != null ? info : new TrackInfo();
                                if (handler != null) {
                                    // Dialog work is posted to the main-thread handler because the
                                    // callback's thread is not fixed here.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showingTrackInfo = true;
                                            trackInfoTask = null;
                                            gettingTrackInfoItem = null;

                                            trackInfoTitle = metadata.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String filename;

                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder == null || "".equals(folder)) {
                                    filename = uri;
                                } else {
                                    filename = folder + "/" + uri;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(filename);

                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ee) {
                                // When the asset cannot be opened, the dialog still opens, filled
                                // from the item's own fields instead of file tags.
                                ee.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = item.isRemote() ? item.uri : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, for example after recreation without one, the
                    // progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Ends the pending lookup before the track-info dialog opens, as showTrackInfo does.
     */
    void stopTrackInfoTimer() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Called once the track-info fields are set; the new dialog starts at the top.
     */
    void getTrackInfoStringBuilder() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is timed while the track-info dialog shows.
     */
    void startMetadataTimer() {
    }

    /**
     * True for a non-null uri that differs from the last failing one; a null uri gives false, so
     * no lookup is tried.
     */
    private boolean isNewBadHtml(String uri) {
        boolean b = uri != null && !uri.equals(lastBadHtml);
        return b;
    }

    /**
     * A grant starts setting the sound for pendingItemIndex. A denial or an empty result array
     * sets nothing, and in every case the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int type;

        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(pendingItemIndex, type);
                }

                break;
            }

            case NOTIFICATION_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(pendingItemIndex, type);
                }

                break;
            }

            case ALARM_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(pendingItemIndex, type);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist, a valid row, not a live
     * stream, and telephony when the type is ringtone. The first failure shows a toast; passing
     * all starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Before Android M the write-settings check does not apply and access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending pair, then offers the system screen for this package's write-settings
     * access; the outcome returns through onActivityResult with REQUEST_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElreRio"));

                        startActivityForResult(intent, REQUEST_SETTINGS);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Names the sound type for user messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return name;
    }

    /**
     * Reports false only when the telephony service exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        boolean result;
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Empty or null messages show nothing.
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
}
