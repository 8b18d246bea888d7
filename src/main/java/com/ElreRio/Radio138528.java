/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService and tracks downloads through a bound AudioCacheService. The playlist is
 * either built in onCreate from resource arrays or, when expandable, obtained from
 * Radio138528_PlaylistManager. The manager loads, expands and saves it through service intents,
 * and PlaylistManagerReceiver turns the local broadcasts it listens for into a new playlist.
 * onStart binds the audio service and registers the three receivers, and onStop saves, unbinds and
 * unregisters, so the connection callback, not onCreate, reconciles the activity's playlist with
 * the service's and consumes any pending auto-play. Context menu rows set system sounds after a
 * two-stage permission flow, share, download, or open a track info dialog filled by background
 * lookups.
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the list adapter, which refreshList creates with this activity in all three roles.
 */
public class Radio138528 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Dialog constants.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog; the
     * progress id is the one whose onPrepareDialog starts a track info lookup.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Preferences, UI and menu structures.
    protected static final String PREFS_FILE = "com.ElreRio.AudioActivity";
    /**
     * Passed to the playlist manager on every load, save and expand, and to createLoadIntent, so
     * all of them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio138528_playlist.json";
    /**
     * Used as the expander name both in onCreate and in expandPlaylist, so a built playlist and an
     * expanded one carry the same name.
     */
    private static final String PLAYLIST_ID = "Radio138528/radio_playlist_38";
    /**
     * These three keys go to getPreferences(0), the activity's own preferences, in saveListState;
     * the two mode keys below go to PREFS_FILE through getAudioPrefs.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LISTINDEX = "listIndex";

    // Track info.
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog text and onCreate
     * reads it back.
     */
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_DESC = "TrackInfoDescription";
    private static final String TRACKINFO_POSITION = "TrackInfoScrollY";

    // Shared saved state constants.
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the refresh spinner, playlist and dialog flags that must survive recreation
     * of the activity.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_EXPLICITLY = "StartProgressWhenActionReady";

    // Intent extras.
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * FROM_NOTIFICATION suppresses autoPlayOnStart; AUTO_PLAY_TRACK carries a track index that
     * onCreate reads only on a fresh start. The two extras below go to the audio service with each
     * play request.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String TRACK_INDEX_EXTRA = "com.ElreRio.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.ElreRio.extra.PLAYER_TYPE";

    // Player type handed to the audio service.
    private static final int AUDIOBOOK = 3;

    // Activity result codes.
    private static final int RESULT_RING_SETTINGS = 50;

    // Permission request codes.
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Request codes for the storage permission prompt; each is also kept in pendingRequestCode and
     * picks the RingtoneManager type in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Context menu groups.
    private static final int CMD_CONTEXT_MENU_RINGTONE = 1;
    /**
     * Used as menu group ids while the menu item id holds the row's track index, so
     * onContextItemSelected switches on the group and acts on the item id.
     */
    private static final int CMD_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CMD_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CMD_CONTEXT_MENU_SHARE = 4;
    private static final int CMD_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CMD_CONTEXT_MENU_DOWNLOAD_IMMEDIATELY = 11;
    private static final int CMD_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CMD_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CMD_CONTEXT_MENU_PLAY = 14;
    private static final int CMD_CONTEXT_MENU_RESUME = 15;
    private static final int CMD_CONTEXT_MENU_PAUSE = 16;
    private static final int CMD_CONTEXT_MENU_STOP = 17;
    private static final int CMD_CONTEXT_MENU_RESET = 18;
    private static final int CMD_CONTEXT_MENU_DELETE_FILE = 19;

    // Code used to detect if the parent activity is reachable.
    private static boolean sFirstRun;
    /**
     * Static, so one checker and one first-run flag are shared by every instance of this activity
     * for as long as the class stays loaded.
     */
    private static ParentReachabilityChecker parentChecker;

    // Station whose name is used in the generic share text.
    int stationId;

    // UI colors.
    private int textColor;
    private int tintColor;
    /**
     * toolbarColor holds the last background color other than -1 given to onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Views.
    private ImageButton playButton;
    /**
     * Looked up lazily and cached; updatePlayButtons keeps exactly one of play and pause visible.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    // Handlers and callbacks.
    private final Handler handler;
    /**
     * Started while playback of this playlist is paused and stopped when it plays, prepares or
     * stops, which makes the elapsed time blink during a pause.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Flips on each blink tick; the time view is shown when the value was true before the flip.
     */
    private boolean blinkState = false;
    /**
     * A self-reposting one-second poll of the play position, kept alive only while the service
     * reports playing.
     */
    private Runnable progressRunnable;
    /**
     * The running info lookup, if any. The progress dialog's cancel listener and onDestroy cancel
     * it, and every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    // Generic playback stuff.
    protected RecyclerView recycler;
    /**
     * Kept so saveListState and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list's playlist. When the service holds one that isSameAs it, the connection callback
     * replaces this with the service's instance so both sides share one object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no request is pending. It carries the request code across the write-settings screen
     * and the permission prompt until a result or a dialog choice clears it.
     */
    private int pendingRequestCode;
    /**
     * Holds the list position from the context menu, which onRequestPermissionsResult passes to
     * setRingtone as the track index; -1 means none.
     */
    private int pendingRingtoneType;
    /**
     * The track whose info is being fetched; saved as a parcelable so a recreated activity can
     * start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * One reusable Toast, so a new message replaces the text of the one already on screen.
     */
    private Toast toast = null;
    private PlayerType playerType;

    // Audio services.
    private AudioService audioService;
    /**
     * audioBound is set by the connection callback, bindRequested at bindService time, so onStop
     * unbinds even when the connection has not come up yet.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Set only while the cache service is connected; many actions fall back to explicit service
     * intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects; cacheTask is cancelled in onStop.
     */
    private AdHandle cacheClient;
    private CacheSyncTask cacheTask;

    // Permissions to set system sounds.
    private boolean ringtoneAllowed = false;
    /**
     * All start false and gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls whether share appears in the row context menu and in the options menu respectively.
     */
    private boolean shareInContextMenu = true;
    private boolean shareInOptionsMenu = true;

    // Permanent state variables.
    private int lastRotation;
    /**
     * -1 means none. Set from the launch intent on a fresh start and consumed by whichever of
     * refreshList or the connection callback first sees both a playlist and a service.
     */
    private int autoPlayTrackIndex;
    /**
     * True only for a fresh start not opened from a notification; cleared once an auto-play
     * decision has been made.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the resource arrays need expansion through the playlist manager; it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is open; restored from the bundle so the dialog and its data
     * survive rotation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, reset to 0 for each new info and restored
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Compared by isNewHtml; a live stream whose uri equals it skips the network lookup and shows
     * its plain title.
     */
    volatile String lastBadHtml;

    // Refresh spinner state variables.
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady
     * remembers a spinner start requested before that item exists.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    // Set while the activity is being retained across a configuration change.
    private boolean retainingConfig;

    // Service connections.
    private ServiceConnection audioConnection;
    /**
     * Both connections are built in the constructor and reused for every bind and unbind, which
     * unbindService needs to match the earlier bind.
     */
    private ServiceConnection cacheConnection;

    /**
     * Sets the -1 sentinels and builds the connections and runnables once, so later binds and
     * posts reuse the same objects. The Handler is created here, on the thread constructing the
     * activity, and later posts run there.
     */
    public Radio138528() {
        this.stationId = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.audioService = null;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        // On connect it grabs the service, syncs the controls, resumes blinking if paused, then
        // reconciles playlists and handles auto-play, in that order.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder carries a reference to the service; the result of get() is stored as
                // is, and the null checks below cover a null service.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                audioBound = true;
                // Runs before the playlist reconcile, so it only acts if the service already holds
                // a playlist that isSameAs this one.
                syncPlayerState();
                if (audioService != null
                        && isPlayingThisPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
                // Take the playlist from the audio service if it holds the same
                // one, otherwise hand this activity's playlist to the service.
                if ((playlist != null) && (audioService != null)) {
                    // A service with a non-empty playlist keeps it: when it isSameAs this one the
                    // activity adopts the service's object, and when it differs neither side
                    // changes here.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AUDIOBOOK;
                            audioService.setAutoResume(false);
                            // But set the playlist in the list adapter.
                            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A null or empty service playlist is replaced by this activity's
                        // playlist, and the service is told not to auto-resume.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIOBOOK;
                        audioService.setAutoResume(false);
                    }
                    // An explicit track index from the launching intent wins over autoPlayOnStart.
                    // Both are cleared, so a later reconnect does not start playback again. As in
                    // refreshList, only a stopped service or one paused on a different playlist
                    // is told to play.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Example: launched with AUTO_PLAY_TRACK 4 and a stopped service, track 4
                    // plays; the return skips the autoPlayOnStart branch, whose flag was already
                    // cleared.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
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
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the flag drops; audioService keeps its reference until onDestroy sets it to
                // null.
                audioBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                // selectCache runs before startMergeAndDelete, which receives this activity's own
                // cache file name.
                cacheService.selectCache("audio_cache.dat");
                cacheService.startMergeAndDelete("Radio138528_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // The cache client is cleared together with the bound flag.
                cacheClient = null;
            }
        };
        // BlinkTimer decides when this runs; each run flips the time view's visibility, so two
        // runs make one blink. It does nothing before the time view has been looked up.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });
        // Reads the position from the service on each run; -1 means no position and shows "0:00".
        // It reposts itself after 1000 ms only while isPlaying, so a pause or stop ends the chain.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int pos;
                    // With a seek bar, the bar moves too and the repost goes through it; the
                    // return keeps the second path from running as well.
                    if (seekBar != null) {
                        pos = audioService.getCurrentPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }
                    // setTimeText looks up currentTimeView when it is null, and the repost below
                    // goes through that view.
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    // Static instance initializer.
    static {
        // Runs once when the class is loaded, before any instance exists.
        sFirstRun = true;
        parentChecker = new ParentReachabilityChecker();
    }

    /**
     * Example: title "Song", artist "A", year "2001" give "Song (A, 2001)". Title "Song" with only
     * album "B" gives "Song (B)". Streams append their uri after a space. Without a title, the uri
     * alone is used. A non-empty text is formatted into R.string.listening_to; an empty one, as for
     * a null item, is returned as an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    haveArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    haveAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    haveYear = true;
                }
                // Artist comes first, then album, then year, joined by ", ". Example: all three
                // set gives "Song (A, B, 2001)"; only a year gives "Song (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                s = title;
                // Remote items get their uri after the text, so a stream titled "Song" with uri U
                // yields "Song U" before formatting.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    s = audioItem.uri;
                }
            }
        }
        // An empty s skips formatting, which lets the share paths detect emptiness and use the
        // generic station line.
        s = (s.length() > 0) ? getString(R.string.listening_to, s) : "";
        return s;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getRingtoneTypeName(int sound) {
        String s = null;
        switch (sound) {
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(sound)));
        }
        return s;
    }

    /**
     * Stores the pending request first, then checks storage write permission. When granted it sets
     * the sound at once and clears the pending pair; otherwise it asks, with a rationale dialog
     * first if the platform says one should be shown, and the answer arrives in
     * onRequestPermissionsResult under requestCode. The sound argument is the track position.
     */
    private void setSoundWithPermission(int requestCode, final int sound) {
        String[] permissions;
        pendingRequestCode = requestCode;
        pendingRingtoneType = sound;
        boolean haveAccess = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveAccess) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        // showConfirmDialog gives OK and Cancel the same listener, so the button
                        // id tells them apart. Only OK requests the permission; any other choice
                        // drops the pending pair.
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            } break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads pendingRequestCode at click time, which still holds the
                                // value stored above unless another request replaced it in
                                // between.
                                ActivityCompat.requestPermissions(
                                        Radio138528.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                            } break;
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // A requestCode outside the three cases does nothing here, but the pending pair is
            // still cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setRingtone(sound, RingtoneManager.TYPE_RINGTONE);
                } break;
                case REQUEST_NOTIFICATION_SOUND: {
                    setRingtone(sound, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case REQUEST_ALARM_SOUND: {
                    setRingtone(sound, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * True only while bound and the service's playlist is the same playlist as this activity's, by
     * isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null lastBadHtml makes any non-null uri count as new; a null uri never counts as new.
     */
    private boolean isNewHtml(String string) {
        return (string != null) && (!string.equals(lastBadHtml));
    }

    // Checks that a cached file still exists on disk.
    private boolean cachedFileExists(String path) {
        // False when the cache service is unbound or the name is empty, so CacheSyncTask treats
        // those files as missing. The name is turned into a path by the service.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Handles the return from the system write-settings screen. resultCode is not read;
     * canWriteSettings is checked again, and if allowed the pending request resumes into the
     * storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RESULT_RING_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending pair, then asks whether to open the write-settings screen for this
     * package; the outcome comes back in onActivityResult under RESULT_RING_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    } break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        startActivityForResult(intent, RESULT_RING_SETTINGS);
                    } break;
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be the same object,
     * then stores the mode's name under PREF_PLAYLIST_MODE; commit writes synchronously. A null or
     * empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String string) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((string != null) && (string.length() > 0)) {
            showToast(string);
        }
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its setter while the local
     * playlist's field is set directly; the name is stored under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((string != null) && (string.length() > 0)) {
            showToast(string);
        }
    }

    /**
     * The steps of showTrackInfo that Radio138528$16 and $17 run around filling the fields: the
     * request is over and the dialog opens at the top. onPrepareDialog fills its views.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * May be called from a lookup callback off the UI thread, so it clears the request at once and
     * does all view and dialog work in a Runnable posted to handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats audioInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first so the info dialog takes its place.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // Compared by reference with ListenerStats.empty(); a null info also takes the
                    // plain-title branch.
                    if ((audioInfo != null)
                            && (audioInfo != ListenerStats.empty())) {
                        final String lineSep = System.getProperty("line.separator");
                        // With a song title, the title becomes "<track title>", two line
                        // separators, then the song title. Without one, it is the track title
                        // alone.
                        trackInfoTitle = (audioInfo.getSongTitle().length() > 0)
                                ? audioItem.title + lineSep + lineSep + audioInfo.getSongTitle()
                                : audioItem.title;
                        // Any nonzero streamStatus counts as online.
                        String online = getString(audioInfo.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // Builds five lines joined by the platform line separator: status, current
                        // and unique listeners, peak, maximum and bitrate, each worded by its
                        // string resource.
                        shoutcast = online + lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(audioInfo.currentListeners),
                                Integer.valueOf(audioInfo.uniqueListeners)) + lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(audioInfo.peakListeners)) + lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(audioInfo.maxListeners)) + lineSep;
                        shoutcast += getString(R.string.metadata_bitrate,
                                Integer.valueOf(audioInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields set above, so
                    // they must be filled first.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so it is still saved and
     * restored.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts it at the
                    // playlist's current index, or at 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIOBOOK;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                    serviceIntent.putExtra(PLAYER_TYPE_EXTRA, AUDIOBOOK);
                    startService(serviceIntent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    // Pause and stop reach the service by action intent and do nothing while it is
                    // unbound.
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {

                // While the service plays this playlist, the service moves to the neighbouring
                // track; otherwise only the local index moves and the list is redrawn so its
                // highlight follows.
                if (isPlayingThisPlaylist()) {
                    // Play the previous track.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Set the playlist index to the previous track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    // Play the next track.
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Set the playlist index to the next track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two modes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // The current repeat mode is taken from the playlist, or OFF when it has none.
                switch (((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    } break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, or swaps in the
     * current playlist, then restores the saved scroll row before any auto-play.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        // Create the adapter if necessary.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio138528));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter)recycler.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Load the list state.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts a track when the service is stopped, or when it is paused on
            // a different playlist. A paused session of this same playlist is not restarted. The
            // index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an auto-play request the method leaves here, leaving autoPlayOnStart
                // unchanged.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            // Cleared in both branches that reach here. Example: autoPlayOnStart set and the
            // service paused on this same playlist, so nothing plays and the flag is cleared.
            autoPlayOnStart = false;
        }
    }

    /**
     * Acts only while the service holds this playlist: it shows the current time, restarts the
     * one-second poll while playing, and shows play or pause.
     */
    private void syncPlayerState() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            // Set the track title when starting to play a new track.
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the view reference has been reset,
                // as after playTrack or onStop.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single poll chain when this method runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean requested;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            requested = false;
        } else {
            requested = true;
        }
        startProgressWhenReady = requested;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * The checks run in order: external storage mounted, playlist present, index valid with an
     * item, not a live stream, and for a ringtone a device with phone support. Only then are the
     * item, the playlist folder and the type handed to SetRingtoneService, whose broadcasts
     * onStart registers for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the time view up on first use and does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The menu item id is the row's track index and the group id the command, as
     * onCreateItemContextMenu sets them. An id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean result = false;
        int pos = menuItem.getItemId();

        if (pos != -1) {

            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case CMD_CONTEXT_MENU_RINGTONE: {
                    // Two stages: write-settings access first, then storage permission inside
                    // setSoundWithPermission. Without write-settings access the request waits in
                    // the pending pair for onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, pos);
                        }
                    }
                } break;
                case CMD_CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, pos);
                        }
                    }
                } break;
                case CMD_CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, pos);
                        }
                    }
                } break;
                // Play and resume are handled alike, by playTrack with the row's index.
                case CMD_CONTEXT_MENU_PLAY:
                case CMD_CONTEXT_MENU_RESUME: {
                    playTrack(pos);
                    getEventAction();
                    getActivityTitleForAnalytics();
                } break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows do nothing.
                case CMD_CONTEXT_MENU_PAUSE: {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (playlist.isCurrentIndex(pos)) {
                                audioService.playerType = AUDIOBOOK;
                                audioService.setAutoResume(false);
                                // Get the pause intent.
                                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                } break;
                case CMD_CONTEXT_MENU_STOP: {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (playlist.isCurrentIndex(pos)) {
                                audioService.playerType = AUDIOBOOK;
                                audioService.setAutoResume(false);
                                // Get the stop intent.
                                Intent serviceIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                } break;
                // cancelCurrentTrack acts on the service's current track while this playlist plays.
                // The stored cache value for the row's uri is zeroed whenever the cache service is
                // bound. The list is redrawn only if something changed.
                case CMD_CONTEXT_MENU_RESET: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = AUDIOBOOK;
                            audioService.setAutoResume(false);
                            // Reset the current position to the beginning.
                            audioService.cancelCurrentTrack();
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(pos), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                // pendingItem must be set before showDialog, because the progress dialog's
                // onPrepareDialog reads it to start the lookup.
                case CMD_CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                } break;
                // Uses describeItem's text for the row, or the generic station line when that text
                // is empty.
                case CMD_CONTEXT_MENU_SHARE: {
                    if (shareInContextMenu) {

                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String s = describeItem(audioItem);
                                if (s.length() == 0) {
                                    // Fall back to a generic message.
                                    s = getString(R.string.listening_to,
                                            StationNames.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                } break;
                // Only cacheable items that are not live streams are downloaded; other items and a
                // missing playlist do nothing.
                case CMD_CONTEXT_MENU_DOWNLOAD_IMMEDIATELY:
                case CMD_CONTEXT_MENU_DOWNLOAD: {

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                            int requestId = -1;
                            if (groupId == CMD_CONTEXT_MENU_DOWNLOAD_IMMEDIATELY) {
                                // DOWNLOAD_IMMEDIATELY wraps a play intent for the row in a
                                // PendingIntent with a fresh request code from IdGenerator, so
                                // each download gets its own PendingIntent rather than matching an
                                // earlier one with the same action and component.
                                requestId = IdGenerator.next();
                                Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(TRACK_INDEX_EXTRA, pos);
                                playIntent.putExtra(PLAYER_TYPE_EXTRA, AUDIOBOOK);
                                if (playlist != null) {
                                    playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                // Add the prefix of the playlist manager, a title if one is
                                // available, and the intent that loads the saved playlist.
                                playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio138528_PlaylistManager.getActionPrefix());
                                if ((track.title != null) && !track.title.isEmpty()) {
                                    playIntent.putExtra("com.ElreRio.extra.TITLE", track.title);
                                }
                                // The playlist load intent is wrapped as well, with another fresh
                                // request code, and travels inside the play intent.
                                Intent loadIntent = Radio138528_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(
                                        this, requestId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service gets the PendingIntent directly;
                                    // otherwise an explicit DOWNLOAD intent carries it with
                                    // AUTOPLAY true.
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.ElreRio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.ElreRio.extra.FROM_URI",
                                                track.uri);
                                        serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A plain download is requested through the bound service, or
                                // through a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService == null) {
                                    Intent serviceIntent = new Intent(
                                            "com.ElreRio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.ElreRio.extra.FROM_URI",
                                            track.uri);
                                    serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.requestDownload(track.uri);
                                }
                            }
                        }
                    }
                } break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case CMD_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                } break;
                // Deleting works bound or not, falling back to a DELETE intent.
                case CMD_CONTEXT_MENU_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent(
                                        "com.ElreRio.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.ElreRio.extra.FROM_URI",
                                        track.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                } break;
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            // Every handled group returns true, even when its checks led to no action.
            result = true;
        }

        if (!result) {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before any refreshList. Saved state is restored before the
     * intent is read, and both come before choosing how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio138528_activity_title);

        // Inflate the default view stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // setLayoutResource and setInflatedId must come before inflate; NO_ID keeps the
            // inflated layout's own id.
            viewStub.setInflatedId(View.NO_ID);
            final View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up the play/pause/stop buttons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the track list.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // The -1 set in the constructor is replaced by the default station id.
            stationId = StationNames.getDefaultStationId(this);
        }

        // Restore state.
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was still pending.
        if (savedInstanceState != null) {
            // An open dialog or a lookup still pending both count as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_POSITION, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_EXPLICITLY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Set the audio track index to play, if explicitly set in the intent.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A recreated activity ignores AUTO_PLAY_TRACK, so a rotation does not start the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Example: a fresh launch from a notification gives false, a fresh launch from elsewhere
        // true, and any recreation false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Load or build the playlist.
        final boolean isPlaylistLoading = Radio138528_PlaylistManager.isLoading(this);
        // With the manager idle, an expandable playlist is loaded from file; any other is built
        // here from the resource arrays and shown at once.
        if (!isPlaylistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138528_track_types,
                    R.array.Radio138528_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is being restored, a max age of 0 is
                // passed instead.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio138528_track_files, R.array.Radio138528_track_titles,
                        R.array.Radio138528_track_descriptions, R.array.Radio138528_track_types);
                // A built playlist starts with repeat OFF and the current shuffle mode, and takes
                // this class's name as its id.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags and a running
            // expansion shows the spinner; the playlist then arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio138528_track_types, R.array.Radio138528_track_files);
            }
            if (Radio138528_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the adView.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the view colors to their defaults.
        applyThemeColor(-1);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given max age;
     * PlaylistManagerReceiver listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ElreRio.Radio138528.PlaylistManager.action.LOAD", null, this,
                Radio138528_PlaylistManager.class);
        // Specify a filename for the location of the playlist.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Attach the max age extra then start loading the playlist.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the service starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138528.PlaylistManager.action.SAVE", null, this,
                Radio138528_PlaylistManager.class);
        // Specify a filename for the location of the playlist.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Give the playlist manager the playlist to save.
        Radio138528_PlaylistManager.setCurrentPlaylist(playlist);
        // Start saving the playlist.
        startService(intent);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes their content
     * on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                dialog = trackInfoProgress;
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the running lookup and drops the
                        // pending item; with no task it does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the bar or removed; the refresh item stays only when
        // needRefreshAction, and a spinner requested earlier starts now that the item exists.
        if (shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Shut down the track info progress task.
        if (trackInfoTask != null) {
            // Cancels any lookup and clears the pending item, then drops the service reference;
            // unbinding itself happens in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } result = true;
            break;
            case R.id.share: {
                Intent shareIntent = null;
                String text = "";
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder and adding the uri of remote items; otherwise
                // from the playlist's current item through describeItem; otherwise the generic
                // station line.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    text = describeItem(track);
                }
                if (text.length() == 0) {
                    // Fall back to a generic message.
                    text = getString(R.string.listening_to,
                            StationNames.getStationName(this, stationId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            } result = true;
            break;
            case R.id.refresh: {
                // Saves the scroll row first so refreshList can restore it when the expanded
                // playlist arrives.
                saveListState();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } result = true;
            break;
            case R.id.shuffle_mode_on: {
                // These return false, so result || super also passes them to the base class.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
            } break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
            } break;
            case R.id.repeat_mode_off: {
                // Repeat modes change only with a playlist; without one the base class gets the
                // item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            } break;
            default: break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row on each pause so restoreScrollPosition finds the latest.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist also its playback
     * state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, pos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int pos = preferences.getInt(PREF_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Hands the manager an empty playlist carrying name, source, modes and id through the static
     * setter, then asks it to expand from the four resource arrays and save to PLAYLIST_FILENAME.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138528.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio138528_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio138528_PlaylistManager.setCurrentPlaylist(expander.build());
        // Specify the array resource ids that should be used for expansion.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio138528_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio138528_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio138528_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio138528_track_types);
        // Specify a filename for the location to eventually save the playlist.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Specify that the playlist should be saved after expanding it.
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start expanding the playlist.
        startService(intent);

        startRefreshSpinner();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog it fills the views from the trackInfo fields; for the progress
        // dialog it starts a lookup for pendingItem.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView tv;
                View heading;
                View line;
                String s;

                // Set the title, which is always there.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    s = trackInfoTitle;
                    if ((s == null) || (s.length() == 0)) {
                        s = getString(R.string.track_has_no_title);
                    }
                    tv.setText(s);
                }

                // Set the artist line, and make it only visible when applicable.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the album line, and make it only visible when applicable.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the year line, and make it only visible when applicable.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast line, and make it only visible when applicable.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the track description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams go to TrackResolver for listener stats, asset files to AssetInfoTask,
            // and other items to UrlInfoTask; each path ends by showing DIALOG_TRACK_INFO.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the lookup and shows the plain title
                    // right away.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        final TrackResolver.FetchListener listener = new TrackResolver.FetchListener() {
                            @Override
                            public final void onResolved(ListenerStats info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public final void onResolveError(String uri, int code) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio138528$18(Radio138528.this));
                                }
                            }
                        };
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        TrackResolver task = new TrackResolver(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                pendingItem = audioItem;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    String title = null;
                                    String artist = null;
                                    String album = null;
                                    String year = null;
                                    if (info != null) {
                                        title = info.title;
                                        artist = info.artist;
                                        album = info.album;
                                        year = info.year;
                                    }
                                    // An empty or missing looked-up title falls back to the item's
                                    // own title; artist, album and year may stay null, which hides
                                    // their sections.
                                    trackInfoTitle = ((title != null) && (title.length() > 0))
                                            ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // A missing asset shows the info dialog with the plain title instead of an
                        // error.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }
            // With no pending item, as after a lookup ended before recreation, the progress dialog
            // is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // On a grant, pendingRingtoneType supplies the track index; the pending pair is cleared
        // whatever the result, including for codes handled by the base class.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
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
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status triggers a fresh expansion, a SAVED
        // one reloads the file with a 24 hour max age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio138528_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retain for a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESC, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_EXPLICITLY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preference is read on each start, but the service intents below pass AUDIOBOOK.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.ElreRio.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra(PLAYER_TYPE_EXTRA, AUDIOBOOK);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Receive broadcasts from the audio service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Receive broadcasts from the set ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive broadcasts from the playlist manager service.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElreRio.Radio138528.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the audio service is already serving the current playlist, then
        // synchronize the play buttons.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and the playlist manager is idle.
        if (playlistExpandable && !Radio138528_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Shut down the cache task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (audioBound || bindRequested) {
            // Unbinds even if only a bind was requested, then resets both flags so onStart binds
            // again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Shut down the receivers. They will be restarted in onStart.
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

        // Clear references to views so that they are looked up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and drops any deferred start.
        stopRefreshSpinner();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {

        // With -1 the text color comes from the toolbar theme's icon color; if the theme attribute
        // is missing, textColor keeps its previous value. The play, pause and stop icons and the
        // title and time texts are then tinted with textColor.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, resId));
                // Prepare the text color.
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // Prepare the tint color.
        tintColor = textColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), textColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {

        // A background of -1 leaves the controls' background unchanged; the title color is passed
        // on, where -1 again means the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Each entry uses the command as group id and the row index as item id, which
        // onContextItemSelected reads back. An invalid index adds no items.
        if ((playlist != null) && playlist.isValidIndex(index)) {

            AudioItem listItem = playlist.getItem(index);
            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);
                menu.add(CMD_CONTEXT_MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone support; notification and alarm entries do not.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(CMD_CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CMD_CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CMD_CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(CMD_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener saveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and cancelListener covers dismissal by back or
        // an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, saveListener)
                .setNegativeButton(android.R.string.cancel, saveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private static String getEventAction() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void updatePlayButtons(boolean play) {
        // Show the pause button while this playlist is playing, otherwise the play button.
        boolean r = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (r) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (r) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void playTrack(final int index) {

        // Moves the playlist's current index first, even when nothing can play. Playback needs
        // both an adapter item at index and a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)(recycler.getAdapter());
        if (adapter != null) {
            item = (AudioItem)(adapter.getItem(index));
        }

        if ((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIOBOOK;
            audioService.setAutoResume(false);

            // Get the play intent.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra(TRACK_INDEX_EXTRA, index);
            startService(serviceIntent);

            // Force the title view to be looked up again.
            trackTitleView = null;

            // Bind the service if necessary.
            if (!audioBound) {
                // When unbound, binding with the same play intent lets the connection callback run
                // syncPlayerState; when bound, it runs now.
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();

        }

    }

    // Brings a newly loaded playlist in line with the playlist held by the audio service.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds a different object that isSameAs the new playlist, the new one
        // takes over its current index, found again when that index no longer points at the
        // playing item. An unrelated service playlist is left in place. Otherwise the new playlist
        // is installed, taking the service's playback state when the service had a playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    // Example: when the service list's item 3 is its playing item, index 3 is
                    // reused; otherwise the playing item is searched in the new list, by item and
                    // then by uri, and -1 leaves the new index unchanged.
                    if ((i == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(i),
                            audioService.getCurrentItem())) {
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null) {
                            i = newPlaylist.indexOf(item2);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(item2.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIOBOOK;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops every broadcast while the service holds another playlist, so playback of a
            // different list does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // valueOf throws for an unknown or missing state name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and resets the time to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    } break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    } break;
                    case Playing: {
                        syncPlayerState();
                        updatePlayButtons(true);
                        if (blinkRunnable != null) {
                            if (currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    } break;
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    } break;
                    default: {
                    } break;
                }
                // The list is redrawn after any state change so row states follow.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time follow the broadcast position, 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; while stopped with a real title shown, new
                // text blanks the title instead.
                if ((nowPlayingText == null)
                        || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if (!"com.ElreRio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElreRio.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes through without action; an ERROR with a message replaces
                // the title with it.
                String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the playlist manager's results into the activity's playlist and keeps the service and
     * controls in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action.
            String action = intent.getAction();

            if ("com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or one that isSameAs the current one.
                boolean alsoPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded playlist starts with repeat OFF and keeps the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio138528_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Update the list adapter.
                    refreshList();
                    // Written back to file right after loading.
                    savePlaylist();

                    if (alsoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIOBOOK;
                    }
                    // Then the controls are synced, and blinking resumes when this playlist is
                    // paused in the service.
                    syncPlayerState();
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }

            } else if ("com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist was not found, so expand the playlist.
                expandPlaylist();

            } else if ("com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean alsoPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio138528_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    // Update the list adapter.
                    refreshList();

                    if (alsoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIOBOOK;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();

            } else if (!"com.ElreRio.Radio138528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElreRio.Radio138528.PlaylistManager.broadcast.ERROR".equals(action)) {

                // PLAYLIST_SAVED needs no action; for ERROR only the ERROR_EXPANDING status stops
                // the spinner, and valueOf throws on an unknown status name.
                final String statusName = intent.getStringExtra(
                        "com.ElreRio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        } break;
                        default: {
                        } break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action.
            String action = intent.getAction();
            if (!"com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElreRio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the cache settings, file presence and the
     * player's state in the background, then redraws the list when any record changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Radio138528 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {

            Playlist list = activity.playlist;
            boolean shouldUpdate = false;

            if ((list != null) && (activity.cacheService != null)) {

                // saveSpace is true when caching is enabled; autoDownload allows download requests
                // for queued items.
                boolean saveSpace = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean playingThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another playlist plays, items are compared with AudioItem.empty(); the
                    // checks below also require playingThisPlaylist, so no row counts as the
                    // playing one.
                    AudioItem listLinkedAudioItem = (playingThisPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // Checking isCancelled on each step lets onStop's cancel end the loop early.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {

                        AudioItem listFileLink = activity.playlist.getItem(i);
                        if (listFileLink != null) {

                            String linkUri = listFileLink.uri;
                            boolean same = listFileLink.isSameAs(listLinkedAudioItem);

                            if (activity.cacheService.containsItem(linkUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(linkUri);

                                // A kept item stays kept only while caching is on and its
                                // file still exists on disk.
                                if (cacheItem.downloaded) {
                                    // Example: caching enabled but the file deleted, so the keep
                                    // flag is cleared and the list marked for redraw.
                                    if (!(saveSpace && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The item can no longer be kept.
                                        activity.cacheService.setItemFlag(linkUri, false);
                                        shouldUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveSpace && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The service should now keep the item.
                                        activity.cacheService.setItemFlag(linkUri, true);
                                    } else {
                                        // Set the item to be no longer cached.
                                        activity.cacheService.setStatus(linkUri, CacheItem.CacheState.NONE);
                                    }
                                    // Either outcome for a downloaded record counts as a change.
                                    shouldUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are requested only when auto-download is on and the
                                // item is cacheable and not a live stream.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (listFileLink.isCacheable() && !listFileLink.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(listFileLink.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !same)) {
                                    // This audio item is not playing.
                                    activity.cacheService.setStatus(linkUri, CacheItem.CacheState.STOPPED);
                                    shouldUpdate = true;
                                }
                            }

                            // Mirror the player state for the item being played.
                            if (playingThisPlaylist && same) {
                                AudioCacheService targetService;
                                CacheItem.CacheState nextState;
                                // Playing while streaming gives STREAMING, playing otherwise
                                // PLAYING, paused PAUSED; any other player state leaves the record
                                // as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        targetService = activity.cacheService;
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        targetService = activity.cacheService;
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    targetService = activity.cacheService;
                                    nextState = CacheItem.CacheState.PAUSED;
                                }
                                targetService.setStatus(linkUri, nextState);
                                shouldUpdate = true;
                            }

                        }
                    }

                } else {

                    // With no audio service only the keep flag and the DOWNLOADED state are
                    // reconciled, without player mirroring or auto-download.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem listFileLink = activity.playlist.getItem(i);
                        if (listFileLink != null) {
                            String linkUri = listFileLink.uri;
                            if (activity.cacheService.containsItem(linkUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(linkUri);
                                if (cacheItem.downloaded) {
                                    if (saveSpace && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The item can no longer be kept.
                                    activity.cacheService.setItemFlag(linkUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveSpace && activity.cachedFileExists(cacheItem.fileName)) {
                                        // The service should now keep the item.
                                        activity.cacheService.setItemFlag(linkUri, true);
                                    } else {
                                        // Set the item to be no longer cached.
                                        activity.cacheService.setStatus(linkUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after the flag or state was changed above.
                                shouldUpdate = true;
                            }
                        }
                    }
                }

            }

            return Boolean.valueOf(shouldUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && bool.booleanValue() && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
