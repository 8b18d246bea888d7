/*
 * Shows one radio station's playlist in a list and drives playback through a bound AudioService,
 * using play, pause and stop buttons, row clicks and context menus. onCreate either builds the
 * playlist from resource arrays or asks Radio138514_PlaylistManager to load or expand it, and the
 * result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds the audio
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so every UI
 * update from the service happens between those two calls. When the service connects, the activity
 * hands it this playlist or adopts the service's own equal playlist, and may start autoplay. Other
 * paths set tracks as ringtone, notification or alarm sound after permission checks, and show a
 * track info dialog filled by background lookups.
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
 * The activity is its own click listener for the control buttons, and the AudioListAdapter reports
 * row clicks and context menu creation back to it through the two adapter interfaces.
 */
public class Radio138514 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and a fixed style key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =  new AndromoActivity.ParentReachabilityChecker();
    private static boolean isFirstRun = true;
    /**
     * Set only when onToolbarSwatchReady receives a background colour other than -1, and then also
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultStationId, and the
     * share paths use it to look up the station name when no track text is available.
     */
    int themeAccent = -1;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the system settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list index of the track to set as a sound, paired with
     * pendingRequestCode; both are reset to -1 together on every exit path.
     */
    private int pendingRingtoneType = -1;
    /**
     * The three receiver fields are non-null only between onStart, which creates and registers
     * them, and onStop, which unregisters and clears them, so a second onStart never registers a
     * duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled in by cacheServiceConnection; code that uses it falls back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so quick repeated toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and applied after layout
     * in onPrepareDialog; fresh lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; they are kept in fields and saved in the
     * instance state so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track info lookup, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and the lookup callbacks clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; saved as a parcelable so onCreate knows a lookup was
     * in progress and passes max age 0 when loading the playlist.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose stats lookup failed, so isNewBadHtml skips another network
     * lookup for it; volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and onPrepareDialog fills
     * nothing when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track arrays must be expanded by the playlist manager; when true, onStop saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList or the
     * service connection clears it after its first use.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * The list shown in the RecyclerView; the service connection may replace it with the service's
     * own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private AdHandle infoTask;
    /**
     * These view fields are looked up lazily; onStop clears seekBar and trackTitleView so they are
     * fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when the refresh
     * action is removed; the refresh progress helpers check it before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Default tint for the control icons and texts; applyToolbarColor overwrites both tint fields
     * from the theme or from the toolbar swatch.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * Remembers a request to show refresh progress that came before the refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification and alarm entries of the row context menu; with
     * their initial false values those entries are not added, while share stays enabled.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private AudioService audioService;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; the dialog and track info callbacks use it to run UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time label between visible and invisible; the timer starts when playback
     * pauses and stops when playback resumes or stops, so a paused time blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays and reposts itself only if isPlaying is
     * still true, so the loop ends by itself on pause or stop; a position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only when there is no saved state; -1
     * means no explicit autoplay track.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The last text put in the track title, kept even when the view is missing, saved in the
     * instance state and restored in onCreate.
     */
    private String statusText;

    /**
     * Lower-cases the type name and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * setAsSound checks this before starting the ringtone service and reports an error toast when
     * storage is not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Connection to AudioService; on connect it stores the service, refreshes the controls,
     * reconciles playlists and may start autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName c, IBinder service) {
            // The binder carries a reference to the service, and get() may yield null, so the
            // steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons; it does nothing yet unless the service already
            // plays this playlist.
            updatePlaybackUi();

            // A service that is already paused on this playlist sends no new state broadcast, so
            // the blinking time is started here.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no playlist, it receives this one. If it has an equal one, the
            // activity adopts the service's instance so current index and state match what is
            // playing. A different non-empty playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Unchecked cast, and listView must exist; the adapter is pointed at the
                    // adopted playlist so row highlights follow the service.
                    AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index from the intent wins over autoplay from the
                // first item. Both are cleared once used, so a later rebind does not restart
                // playback. Autoplay never interrupts playback. It starts only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, so
                // playTrack(2) runs; either way the index becomes -1 and autoPlayOnStart is
                // cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName c) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName c, IBinder service) {
            // Stores the cache service, then selects the shared cache file and merges this
            // activity's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138514_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName c) {
            cacheBound = false;
            // Drops infoTask along with the cache connection.
            infoTask = null;
        }
    };

    /**
     * Receives the audio service's local broadcasts; every action is ignored unless the service
     * currently plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // NOTIFICATION: playing track state changed
            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or not a state name, so the service
                // must always send a valid state.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is loading: show its title, the pause button, a steady time
                    // label and a progress of zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Every state change redraws the list so the row of the playing track shows its
                // new state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // NOTIFICATION: playing track position changed
            if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // NOTIFICATION: now playing text
            if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the service is stopped, the title is blanked
                // unless it currently shows no_track.
                String newText = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitleText(newText);
                return;
            }

            // NOTIFICATION: playing track changed
            if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {

                return;
            }

            // NOTIFICATION: playback error
            if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service results; both handled actions return at once.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.ElreRio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives results from Radio138514_PlaylistManager and installs loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old one; it decides whether the service is switched to the new
                // playlist.
                boolean syncPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Resolved from the old playlist before the swap, so the shuffle mode carries
                // over; repeat mode is always OFF.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Radio138514_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist is synced with the service, shown, and then saved back
                    // through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();

                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a service already paused on this playlist gets its
                    // blinking time started here.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }

            if ("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist exists, so it is built from the resource arrays instead.
                expandPlaylist();
                return;
            }

            // Same handling as a load, but without savePlaylist, since expandPlaylist already asks
            // the manager to save after expanding; the refresh progress stops even when no
            // playlist came back.
            if ("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayback = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Radio138514_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }

            if ("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.ElreRio.Radio138514.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING stops the
                // refresh progress, other statuses are ignored.
                String statusStr = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player
     * state, in doInBackground on a worker thread; it reads the fields of the activity stored in
     * activity. It returns true when it changed any record, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio138514 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching disabled (keep false), no file counts as available, so every
                // downloaded flag is cleared and every DOWNLOADED state is reset to NONE.
                boolean keep = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The loop runs with the service known; it can then correct play states as
                    // well as file states.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // For a playlist the service is not playing, an empty item stands in, so no
                    // item matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked before each item so cancel(true) from onStop stops the pass
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // update cache item status with current playing state
                        String itemPath = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.containsItem(itemPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                            // The record says downloaded: the flag stays only if caching is on and
                            // the named file still exists; otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean isAvailable = false;
                                if (keep && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        isAvailable = true;
                                    }
                                }
                                if (!isAvailable) {
                                    activity.audioCacheService.setItemFlag(itemPath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailable = false;
                                if (keep && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        isAvailable = true;
                                    }
                                }
                                if (isAvailable) {
                                    activity.audioCacheService.setItemFlag(itemPath, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState freshStatus = cacheItem.state;
                            // Queued items are requested for download only when auto-download is
                            // enabled and the item is cacheable and not a live stream.
                            if (queue && freshStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (freshStatus == CacheItem.CacheState.PLAYING || freshStatus == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Only the service's current item gets its state set from the player.
                        if (!isCurrentPlaylist || !isCurrentItem) {
                            continue;
                        }

                        // Maps the player to a state: playing gives STREAMING or PLAYING, paused
                        // gives PAUSED, and anything else leaves the record untouched.
                        CacheItem.CacheState playerStatus = CacheItem.CacheState.NONE;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                playerStatus = CacheItem.CacheState.STREAMING;
                            } else {
                                playerStatus = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            playerStatus = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.audioCacheService.setStatus(itemPath, playerStatus);
                        result = true;
                    }
                } else {
                    // Without a service, only file availability is reconciled; an item that is
                    // downloaded and still on disk is skipped without counting as a change.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemPath = item.uri;
                        if (activity.audioCacheService.containsItem(itemPath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                            if (cacheItem.downloaded) {
                                boolean isAvailable = false;
                                if (keep && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        isAvailable = true;
                                    }
                                }
                                if (!isAvailable) {
                                    activity.audioCacheService.setItemFlag(itemPath, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailable = false;
                                if (keep && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        isAvailable = true;
                                    }
                                }
                                if (isAvailable) {
                                    activity.audioCacheService.setItemFlag(itemPath, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; the list is redrawn only when something changed
            // and the task was not cancelled.
            boolean refreshList = ((Boolean)result).booleanValue();
            if (!isCancelled() && refreshList && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static checker.
        return parentChecker.isReachable(this,"material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio138514_activity_title);

        // The radio controls are inflated into the stub before the buttons are looked up, since
        // those buttons live in that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout declares instead of replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // playTrack and the receivers call listView.getAdapter() without a null check, so the
        // layout must contain this RecyclerView.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (themeAccent == -1) {
            themeAccent = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending;
        // On recreation, the track info state and flags come back from the bundle; a saved pending
        // item marks a lookup as still pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on first creation, so a rotation does not start the
            // same track again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is suppressed on recreation and when the activity is opened from the playback
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will install the playlist.
        if (!Radio138514_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138514_track_types,
                    R.array.Radio138514_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a stored playlist up to one day old is accepted (86,400,000 ms); when
                // the track info dialog is shown or pending, 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays. With
                // playlist and audioService both still null, resolveShuffleMode gives SEQUENTIAL
                // here.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio138514/radio_playlist_26";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio138514_track_files,
                        R.array.Radio138514_track_titles,
                        R.array.Radio138514_track_descriptions,
                        R.array.Radio138514_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags; on recreation they keep their saved
                // values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio138514_track_types, R.array.Radio138514_track_files);
            }
            // If the manager is expanding, show progress now or, when the menu item is not there
            // yet, once it exists.
            if (Radio138514_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means use the icon colour of the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the lookup and removes dialog 3, so the next
                // showDialog(3) builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Precedence: the shown playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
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
     * Repeat always starts OFF for loaded and expanded playlists.
     */
    private static Playlist.RepeatMode resolveRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Repeat and shuffle choices go to a named preferences file, apart from the activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listScrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listScrollIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example during layout; the top row is stored
            // then.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    // The playlist's playback state and current index are stored next to the
                    // scroll index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry encodes its action in the group id and the list position in the item id;
        // onContextItemSelected decodes both. Example: share for row 5 is group 4, item 5.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a device with a phone; notification and alarm sounds do not.
        if (allowRingtone && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the manager to load the stored playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ElreRio.Radio138514.PlaylistManager.action.LOAD", null, this, Radio138514_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138514_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138514.PlaylistManager.action.SAVE", null, this, Radio138514_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138514_playlist.json");

        // The playlist is handed to the manager before the service starts, so the save sees this
        // instance.
        Radio138514_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this activity's name, id and modes,
     * then asks it to fill the playlist from the resource arrays, save the file and broadcast
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138514_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio138514/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio138514_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138514_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138514_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138514_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138514_track_types);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138514_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    private void refreshList() {
        if (listView == null) {
            return;
        }

        // The first call creates the adapter; later calls just swap its playlist.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138514));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after each refresh, so a refresh from the menu keeps the position
        // saved just before it.
        restoreScrollPosition();

        // Autoplay here follows the same rules as onServiceConnected; without a service it waits
        // for the connection. An explicit index is cleared after use, and autoPlayOnStart is
        // cleared on both paths.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the current track position when the service already plays it.
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // If the service already holds the activity's own field, the index needs no
                // recovery. If it holds an unrelated playlist, nothing is handed over.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one playing;
                    // otherwise the playing item is found in the new playlist, first by equality
                    // and then by uri. Example: the playing item is at position 4 of the new list,
                    // so the index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service has no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the mode on the service and on the playlist, stores its name under REPEAT_MODE, and
     * shows the toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle is stored on both playlist objects, which may differ, and under PLAYLIST_MODE; the
     * service itself is not called.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is shown as an action with its icon; otherwise it is removed.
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

        // The refresh entry is kept only for expandable playlists; a progress request made before
        // the menu existed is honoured here.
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
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // Share text precedence: the service's playing title (wrapped in listening_to)
                // plus the uri of a remote item, then the playlist's current item, then the
                // station name.
                String playingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, (Object) title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (playingText.length() > 0) playingText += " ";
                        playingText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    playingText = buildNowPlayingText(item2);
                }

                if (playingText.length() == 0) {
                    String appName = StationNames.getStationName(this, themeAccent);
                    playingText = getString(R.string.listening_to, (Object) appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can return
                // to it.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position; -1 means an item not built by
        // onCreateItemContextMenu.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1-3 set the item as ringtone, notification sound or alarm sound.
        switch (item.getGroupId()) {
            // Each sound type needs permission to write system settings first; without it the
            // request is stored and the settings screen is offered.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, listIndex);
                    } else {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, listIndex);
                    } else {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, listIndex);
                    } else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;

            case 4: {
                // Shares one row's text, falling back to the station name; a missing playlist or
                // item gives an error toast instead.
                if (allowShare) {
                    Intent sendIntent = null;
                    String failureMessage = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(listIndex);
                        if (listItem != null) {
                            String trackInfo = buildNowPlayingText(listItem);
                            if (trackInfo.length() == 0) {
                                String appName = StationNames.getStationName(this, themeAccent);
                                trackInfo = getString(R.string.listening_to, (Object) appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            failureMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        failureMessage = getString(R.string.error_no_playlist);
                    }

                    if (failureMessage != null) {
                        Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case 6:
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrackItem to start the lookup.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. The PLAY
            // PendingIntent carries the index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file. Separate IdGenerator request codes
            // keep the two PendingIntents distinct.
            case 11: {
                boolean handled = false;
                if (playlist == null) break;
                AudioItem trackItem = playlist.getItem(listIndex);
                if (trackItem == null) break;
                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = trackItem.title;
                    Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", listIndex);
                    playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138514_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ElreRio.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio138514_PlaylistManager.createLoadIntent(this, "Radio138514_playlist.json");
                    playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the autoplay intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            handled = true;
                        } else {
                            Intent queueIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.ElreRio.extra.FROM_URI", trackItem.uri);
                            queueIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                            queueIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(queueIntent);
                            handled = true;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                if (!handled) break;

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 12: {
                // Downloads a cacheable, non-live track without playing it, through the bound
                // cache service or a DOWNLOAD intent.
                if (playlist == null) break;

                AudioItem cacheItem = playlist.getItem(listIndex);
                if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent queueIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.ElreRio.extra.FROM_URI", cacheItem.uri);
                        queueIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                        this.startService(queueIntent);
                    } else {
                        audioCacheService.requestDownload(cacheItem.uri);
                    }

                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = (playlist == null) ? null : playlist.getItem(listIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case 16: {
                // Pause
                if (audioService == null) {
                    break;
                }

                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                if (!samePlaylist || !playlist.isCurrentIndex(listIndex)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }

            case 17: {
                // Stop
                if (audioService == null) {
                    break;
                }

                // Stop uses the same check as pause: this row must be the service's current track.
                boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                if (!samePlaylist || !playlist.isCurrentIndex(listIndex)) {
                    break;
                }

                audioService.playerType = 3;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }

            case 18: {
                // Clear Cache
                boolean save = false;

                // The playing track is cancelled before its cache value is reset, so the service
                // stops using that data first; the list is redrawn only if a value was reset.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        audioService.cancelCurrentTrack();

                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(listIndex), 0);
                        }
                        save = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(listIndex), 0);
                        save = true;
                    }

                }

                if (save) {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(listIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 19: {
                if (playlist == null) break;

                // Deletes the row's cached file through the bound cache service or a DELETE
                // intent.
                AudioItem deleteItem = playlist.getItem(listIndex);
                if (deleteItem != null) {
                    if (audioCacheService == null) {
                        Intent queueIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.ElreRio.extra.FROM_URI", deleteItem.uri);
                        this.startService(queueIntent);
                    } else {
                        audioCacheService.deleteCachedFile(deleteItem.uri);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Any group handled above consumes the selection, even when its conditions stopped it from
        // acting.
        return true;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index moves first, even if the adapter then has no item at
            // that index and nothing plays.
            playlist.setCurrentIndex(index);
        }

        // Unchecked cast, and listView must exist; a missing adapter or a null item ends the call.
        AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
        AudioItem originItem = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        if (originItem == null) {
            return;
        }

        if (audioService != null) {
            // The service gets the playlist before the PLAY intent so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);

            startService(audioIntent);

            // Clearing the view makes updatePlaybackUi and setTrackTitleText look it up again and
            // set the new title.
            trackTitleView = null;

            // When the activity is not bound yet, it binds with the same intent and the connection
            // updates the UI; with audioService null, nothing starts at all.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as a phone; only PHONE_TYPE_NONE
        // counts as unavailable.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request and list position, then offers the system write settings screen for this
     * package; its result comes back with request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked again and a stored request
        // continues; without the grant the stored values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    // Request codes 1, 2 and 3 set a ringtone, notification sound and alarm sound (types 1, 2 and 4).
    private void setAsSoundWithPermission(int requestCode, int listIndex) {
        // The request is stored first, so onRequestPermissionsResult can continue it after the
        // storage permission prompt.
        pendingRequestCode = requestCode;
        pendingRingtoneType = listIndex;

        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, writePermission);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it and OK requests the permission;
            // otherwise the permission is requested at once. requestCode doubles as the permission
            // request code.
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission);
            if (shouldRequest) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio138514.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // With storage permission granted the sound is set at once, and the pending values are
        // cleared.
        switch (requestCode) {
            case 1:
                setAsSound(listIndex, 1);
                break;
            case 2:
                setAsSound(listIndex, 2);
                break;
            case 3:
                setAsSound(listIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone for ringtones only. The first failure shows a toast; if all pass, SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsSound(int listIndex, int soundType) {
        String failureMessage = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem listItem = (playlist == null) ? null : playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (listItem != null) {
                    if (!listItem.type.isLiveStream()) {
                        if (isPhoneAvailable() || soundType != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", listItem);
                            setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(setRingtoneIntent);
                        } else {
                            failureMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        failureMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    failureMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                failureMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            failureMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 resume types 1, 2 and 4 with the stored list index; a denial does
        // nothing. Pending values are cleared for every request code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button id; dismissal
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void applyToolbarColor(int color) {
        // -1 takes the icon colour from the toolbar theme; if that theme attribute is missing,
        // primaryTint keeps its earlier value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, themeRes));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }

        secondaryTint = primaryTint;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), primaryTint);
        }

        // Tints the play, pause and stop icons and colours the title and time texts with the
        // primary tint.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service plays this playlist; otherwise
        // the play button shows.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Update Play/Pause button states.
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

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view is unset, after onStop or playTrack, so a
                // title from a later broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps repeated calls from running several progress loops
                        // at once.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitleText(String statusText) {
        // The text is recorded before the view check so onSaveInstanceState can save it even
        // without a title view.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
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
     * Builds "title (album, artist, year)" from the parts present; example: title Song, album A,
     * artist B, empty year gives "Song (A, B)". A remote item gets a space and its uri appended.
     * Without a title the uri alone is used, and a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            String trackTitle = currentItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = currentItem.album;
                String trackArtist = currentItem.artist;
                String trackYear = currentItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + currentItem.uri;
                }
            } else {
                String trackSource = currentItem.uri;
                if (trackSource != null && trackSource.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty text gives an empty
        // result, so callers fall back to the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved whenever the activity leaves the foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; BIND_AUTO_CREATE creates the service if needed, and the
        // START intent identifies the service and player type.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            // The three receivers are local broadcast receivers, so only broadcasts sent through
            // LocalBroadcastManager in this app reach them.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Radio138514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up on state the service changed while the activity was stopped.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio138514_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even one still waiting for its connection.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after a restart.
        trackTitleView = null;

        seekBar = null;

        // Hiding progress also clears startProgressWhenReady.
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped before the base class tears
        // down; the blink timer stops so it no longer touches the time label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // The service gets the playlist, then PLAY with the playlist's current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent currentIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist == null) ? 0 : playlist.getCurrentIndex();
                    currentIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", currentIndex);
                    currentIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);

                    startService(currentIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, it moves the track; otherwise only the
                // shown playlist's index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and names the
                // new mode in a toast.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the one reused toast shows the text.
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast == null) {
            return;
        }

        toast.setText(text);
        toast.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, an expandable playlist is expanded again if the stored status is
        // EXPANDED; other statuses besides SAVED do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Radio138514_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is more than one day old.
                loadPlaylistWithMaxAge(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration instance is being handed over; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields. An empty title shows track_has_no_title, and
        // each of the artist, album, year, stats and description sections is hidden when its text
        // is empty.
        if (id == 2) {
            // Stale content is not shown once the dialog has been closed.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            View infoView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    textView = (TextView) infoView;
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            infoView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    textView = (TextView) infoView;
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            infoView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    textView = (TextView) infoView;
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            infoView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    textView = (TextView) infoView;
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            infoView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    textView = (TextView) infoView;
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item; without one, it removes itself on a
            // later handler pass, outside this prepare call.
            final AudioItem currentTrackItem = pendingTrackItem;
            if (currentTrackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // A live stream gets listener stats, unless its uri is the last one that failed, in
            // which case it is shown with empty stats at once.
            if (currentTrackItem.type.isLiveStream()) {
                if (isNewBadHtml(currentTrackItem.uri)) {
                    pendingTrackItem = currentTrackItem;
                    TrackResolver.FetchListener statsListener = new TrackResolver.FetchListener() {
                        @Override
                        public void onResolved(ListenerStats stats) {
                            showTrackInfo(currentTrackItem, stats);
                        }

                        @Override
                        public void onResolveError(String uri, int code) {
                            // The failing uri is recorded so the next request for it skips the
                            // lookup.
                            lastBadHtml = uri;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(Radio138514.this));
                            }
                        }
                    };
                    TrackResolver statsTask = new TrackResolver(statsListener);
                    trackInfoTask = statsTask;
                    statsTask.execute(new String[] {currentTrackItem.uri});
                } else {
                    showTrackInfo(currentTrackItem, ListenerStats.empty());
                }
            } else {
                // Other tracks get tag info, read from the app's assets or from the url.
                pendingTrackItem = currentTrackItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A track without tags (null) shows empty artist, album and year.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // The tag title wins when it is present; otherwise the item
                                    // title is used. The stats text is empty for these tracks.
                                    trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : currentTrackItem.title;
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentTrackItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (currentTrackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths get the playlist folder as prefix; example: folder music and
                        // uri a.mp3 give "music/a.mp3".
                        String fileName = currentTrackItem.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { Radio138514.this.getAssets().openFd(fileName) });
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;

                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(currentTrackItem, null);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    UrlInfoTask urlTask = new UrlInfoTask(listener);
                    trackInfoTask = urlTask;

                    urlTask.execute(new String[] {currentTrackItem.uri});
                }
            }
        }
    }

    private boolean isNewBadHtml(String trackUrl) {
        // False for a null uri and for the uri that failed last; true for any other.
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is the same as this one.
        return (audioService == null || playlist == null) ? false : playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Progress is shown by expanding the refresh item's action view and hidden by collapsing it; a
     * show before the item exists is deferred through startProgressWhenReady.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match those onCreate reads; the pending item is saved only
        // while a lookup is running.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * The steps of showTrackInfo that TrackInfoReadyRunnable runs around filling the fields: the
     * lookup is stopped and the dialog opens at the top. onPrepareDialog fills its views.
     */
    void cancelTrackInfoFetch() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoState() {
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem listItem, final ListenerStats stats) {
        // Lookup fields are cleared at once; the dialog work is posted to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Stats count only if not null and not the same object as
                    // ListenerStats.empty(). The song title goes below the item title after two
                    // line separators, and status, listeners, peak, maximum and bitrate fill the
                    // stats text one per line.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String sep = System.getProperty("line.separator");

                        trackInfoTitle = stats.getSongTitle().length() > 0 ? listItem.title + sep + sep + stats.getSongTitle() : listItem.title;

                        // A non-zero streamStatus shows as online, zero as offline.
                        String status = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);

                        String peak   = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String max    = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                        trackInfoShoutcast = status + sep + listeners + sep + peak + sep + max + sep + bitrate;
                    } else {
                        trackInfoTitle = listItem.title;

                        trackInfoShoutcast = "";
                    }

                    // Live streams show no artist, album or year; the description comes from the
                    // playlist item.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = listItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(listItem.uri);
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch colour; then only the text colour is applied, and -1
        // there selects the theme's icon colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

}
