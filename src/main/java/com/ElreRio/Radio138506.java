/*
 * Runs a radio track list screen: a RecyclerView of playlist items, play and pause buttons, a
 * title line and elapsed time, all driven by a bound AudioService. The playlist is built at once
 * from resource arrays, or loaded and expanded by Radio138506_PlaylistManager and delivered
 * through PlaylistManagerReceiver, which swaps it in and syncs it into the service. onStart binds
 * the service and registers three local receivers; onStop releases them, so broadcast updates
 * arrive only between the two. Per-track context menu groups route to sound setting, sharing,
 * cache actions, playback control and a track-info dialog fed by background lookups.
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
 * AudioListAdapter; refreshAdapter passes this activity into the adapter in both roles, so list
 * taps land in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio138506 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs shown through showDialog and removeDialog; onCreateDialog builds
     * each one and onPrepareDialog fills it or, for the progress dialog, starts the lookup.
     */
    private static final int D_TRACK_INFO = 2;
    /**
     * Id of the spinner dialog shown while a track lookup runs; it is removed with removeDialog,
     * so each showDialog call rebuilds it through onCreateDialog.
     */
    private static final int D_TRACK_INFO_PROGRESS = 3;

    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again, so a group id arriving with its flag off does
     * nothing; with the values here only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls the options menu share item: when true it is forced into the toolbar with its icon,
     * when false it is removed.
     */
    private boolean sharing = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Rotation of the default display, read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * True only on a fresh creation not started from a notification; it is consumed once, by
     * whichever of onServiceConnected or refreshAdapter first sees both a playlist and the
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so a rotation does not replay it; -1 means none, and it is reset to -1 after its
     * one use.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set before bindService is
     * called, so onStart does not bind twice while a connection is pending and onStop still
     * unbinds a request that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connection for AudioService: on connect it reconciles the activity's playlist with the
     * service's and may start auto-play; on disconnect only serviceBound is cleared, and
     * audioService keeps its last value.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of the binder's reference; every later use checks audioService
            // for null, which covers that reference being empty.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons first, so the screen reflects whatever the service
            // is already doing before any auto-play decision below.
            updatePlaybackUi();

            // If the service is paused on this playlist, the elapsed time starts blinking at once,
            // the same as a Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: the service has a non-empty playlist that is the same one, so the
            // activity adopts the service's instance and keeps its index and state; it has no or
            // an empty playlist, so it is given ours; or it plays a different non-empty playlist,
            // which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // The adapter must show the adopted instance too, otherwise row
                        // highlighting would follow the activity's old copy.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Auto-play may only start when it would interrupt nothing: the service is
                // stopped, or paused on some other playlist. Example: service playing another
                // station, isStopped and isPaused both false, so startAllowed is false and nothing
                // starts.
                boolean startAllowed = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track request wins over autoPlayOnStart; both are cleared whether or
                // not playback started, and the return skips the start-from-track-0 branch.
                if (autoPlayTrack >= 0) {
                    if (startAllowed)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Starts from the first track, then clears the flag so a rebind after onStop and
                // onStart does not start again.
                if (autoPlayOnStart) {
                    if (startAllowed)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Bound cache service and its flag; CacheSyncTask and the download, cancel, reset and delete
     * menu actions use audioCacheService directly when it is set, and fall back to intents for
     * AudioCacheService otherwise.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // selectCache is called before startMergeAndDelete, so the merge call runs against the
            // cache just selected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138506_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Disconnect clears the bound flag and also drops adHandle.
            adHandle = null;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the cache settings,
     * the files on disk and the service's playback state; the activity field must be set before
     * execute. It returns whether any record changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio138506 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every branch that alters a cache record, and handed to onPostExecute as the
            // task result.
            boolean anyChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during a long pass takes
                // effect on the next run.
                boolean cacheOnline = CacheSettings.isCacheEnabled();
                boolean saveOfflineCopies = CacheSettings.isAutoDownloadEnabled();

                // With a service, the pass also marks the playing item's live status and stops
                // stale playing marks; without one, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    // currentItem is a placeholder from AudioItem.empty() when the service plays
                    // another playlist; playingCurrent also gates the status updates further down.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each step, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // Keeps the downloaded flag true only while caching is on and the file
                            // exists. Example: flag true but the file was removed, so isCachedFile
                            // is false and the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (!cacheOnline || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnline && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are requested only when auto-download is on and the
                            // item is cacheable and not a live stream, the same test the download
                            // menu actions use.
                            if (saveOfflineCopies && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.requestDownload(item.uri);
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                        }

                        // The item the service is on gets STREAMING or PLAYING while playing,
                        // PAUSED while paused; other service states leave its record as set above.
                        if (playingCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(fromUri,
                                    activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                                anyChanged = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri,
                                    CacheItem.CacheState.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the downloaded flag and
                    // the DOWNLOADED state are reconciled, by the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;

                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.downloaded) {
                                if (!cacheOnline || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnline && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;

            }

            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a pass with no
            // changes leaves the list alone.
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean defaultFlag = true;

    /**
     * One shared checker for all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
        new AndromoActivity.ParentReachabilityChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when the menu keeps its refresh item; showRefreshProgress and hideRefreshProgress
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu shows it once the item is available, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the playlist comes from expansion, so the refresh menu item is kept; saved and
     * restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable on the track arrays; decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist, shown by the adapter; it may be the same instance the service holds
     * after onServiceConnected or syncServicePlaylist.
     */
    private Playlist playlist;

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so the time text alternates
        // between visible and invisible at the timer's rate.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reads the service position, shows it and re-posts itself after 1000 ms only while the
     * service is playing, so the chain ends by itself on pause or stop. A position of -1 means
     * none and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // The re-post goes through whichever view exists, the seek bar when
                        // present, otherwise the time text.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    private AdHandle adHandle;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Copy of the last title text, kept even when the title view is missing; it is saved in the
     * bundle and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private boolean titleBlinkVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the main thread; lookup results
     * use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them, so registration never doubles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Texts shown by the track info dialog; filled by the lookup callbacks or showTrackInfo and
     * saved in the bundle, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * View inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and re-applied after layout when the
     * description is shown; set to 0 for fresh results.
     */
    int trackInfoScrollY;

    /**
     * The running lookup task; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity treats the
     * lookup as still in progress.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose stats lookup failed with code -3 or -1; volatile, so a
     * write in onResolveError is visible to any thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Hold the sound type code 1, 2 or 3 and the track position while a permission step is
     * pending; both are -1 when nothing is pending, and every exit path resets them.
     */
    private int pendingPermissionRequest = -1, pendingRingtoneType = -1;

    /**
     * Stores the text before touching the view, so statusText stays right even when the view
     * cannot be found; the view is looked up lazily and cached until onStop or playTrack clears
     * it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Acts only when the service plays this activity's playlist; otherwise the controls keep
     * whatever they show.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is read from the service only when the cached view was cleared, as
                // playTrack and onStop do; otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it
                // current.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getCurrentPosition();
                setTimeText(currentPosition != -1
                    ? TimeFormatter.format(currentPosition)
                    : "0:00");

                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    // Removing the pending updater before posting keeps a single update chain;
                    // without it repeated calls would stack chains and refresh faster than once a
                    // second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Play or pause is chosen from the service's playing state, and updatePlayControls
            // narrows it to this playlist.
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * True only with a service, a playlist and isSameAs matching the service's playlist; a null on
     * either side gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * themeIndex stays -1 until onCreate loads the default station id, which is later used for the
     * share fallback text.
     */
    private int themeIndex = -1;
    private int toolbarColor;
    /**
     * Accent used to tint controls and text until the toolbar colours are known; secondaryColor
     * starts equal to it.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = accentColor;

    /**
     * A colour of -1 means no swatch colour: the toolbar theme's icon colour is used when the
     * attribute resolves, otherwise the previous accent stays. secondaryColor is then derived from
     * the theme, and the accent tints the play, pause and stop icons and both text views.
     */
    private void applyToolbarColor(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchTitleColor = ThemeUtils.getIconColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme));
                accentColor = swatchTitleColor;
            }
        } else
            accentColor = swatchTitleColor;
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When a title colour arrives it fills the controls bar background; the body text colour is
     * passed on as the accent, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Same lazy lookup as the title: the time view is found once and cached, and a missing view
     * makes this a no-op.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Shows pause while playing and play otherwise, with exactly one visible. Playing counts only
     * when the service plays this playlist; example: the service plays another station, so
     * isPlaying becomes false and play is shown.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm and also serves as the permission
     * request code, so onRequestPermissionsResult can map the answer back; position is the track
     * index. With storage permission already granted the sound is set at once.
     */
    private void saveTrackAsType(int type, int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        // Without write access to external storage the choice is to explain first, when the system
        // asks for a rationale, or to request directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission with the saved type as request code; Cancel, back or
                // an outside tap clears the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio138506.this,
                                    new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, },
                                    pendingPermissionRequest
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, },
                    type
                );
            }
        } else {
            // Permission already granted: the type maps to its RingtoneManager constant; any other
            // type sets nothing, and the pending pair is cleared in every case.
            if (type == 1) {
                setAsTrackType(position, RingtoneManager.TYPE_RINGTONE);
            }
            else if (type == 2) {
                setAsTrackType(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            else if (type == 3) {
                setAsTrackType(position, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Saves the pair, then asks the user to open the system write-settings screen for this app's
     * package; the outcome arrives in onActivityResult with request code 50, which re-enters
     * saveTrackAsType.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Before Android M write-settings access needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
            Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from saveTrackAsType, and the track index comes
        // from the saved pendingRingtoneType. A denial sets nothing, and the pair is cleared after
        // every code, including those passed to super.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsTrackType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsTrackType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsTrackType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types, so
     * callers must pass one of them.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a telephony device. Each failure shows a toast and stops; success
     * hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsTrackType(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() &&
                    (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE",
                    type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the index on the activity's playlist, then returns quietly if the adapter has no item
     * at that index. Otherwise it gives the service this playlist, sends the play action with the
     * index, and either binds with the same intent or refreshes the UI at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter =
            (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? (AudioItem)adapter.getItem(trackIndex)
            : null;
        if (item == null)
            return;

        // With no service yet nothing plays, though the playlist's current index has already
        // moved.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent =
                new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updatePlaybackUi re-read the title from the
            // service.
            trackTitleView = null;

            // Binding here covers a click before onStart's bind has connected; bindRequested keeps
            // onStart from binding again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138506.PlaylistManager.action.SAVE",
            null, this, Radio138506_PlaylistManager.class);
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.FILENAME",
            "Radio138506_playlist.json");
        Radio138506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed to the manager as the maximum age for the saved JSON; the answer
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ElreRio.Radio138506.PlaylistManager.action.LOAD",
            null, this, Radio138506_PlaylistManager.class);
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.FILENAME",
            "Radio138506_playlist.json");
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has only name, order, repeat and id, then passes the
     * resource array ids so the manager fills in the tracks. The result arrives as
     * PLAYLIST_EXPANDED, and refresh progress shows until then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138506.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio138506_PlaylistManager.class);

        // The expander is built with the activity context while the intent uses the application
        // context.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio138506/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the array-based build in onCreate, so both build paths give playlists
        // the same identity.
        expander.id = this.getClass().getName();

        Radio138506_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio138506_track_files);
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio138506_track_titles);
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio138506_track_descriptions);
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio138506_track_types);
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.FILENAME",
            "Radio138506_playlist.json");
        intent.putExtra(
            "com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        // Progress is shown right away, or deferred through progressPending when the menu has not
        // been created yet.
        showRefreshProgress();
    }

    /**
     * Builds the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * row, then applies any pending auto-play under the same rule onServiceConnected uses.
     * Whichever of the two first sees both a playlist and the service consumes the request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio138506));
        } else {
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit track wins; after it both requests are cleared. With no request pending
            // the method returns before clearing autoPlayOnStart, which is already false in that
            // case.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent))
                {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Builds the lowercase analytics event name from the activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With no refresh menu item yet, progressPending is set so onCreateOptionsMenu shows the
     * progress later; otherwise the action view is expanded and the pending flag cleared.
     */
    private void showRefreshProgress() {
        boolean defer;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        } else {
            defer = true;
        }
        progressPending = defer;
    }

    /**
     * Collapses the action view when the item exists and always clears progressPending, so a
     * deferred request does not reappear in the next options menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved cache path exists
     * as a file; a null or empty name gives false without touching the disk.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a reloaded playlist to the service without losing the playing position. If the service
     * holds a different logical playlist it is left alone. Otherwise the service's index is
     * carried over, its playback state copied, and the new playlist installed in the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // Callers assign the field before calling, so this compares the service's playlist
                // with the new one; an equal playlist skips the index transfer.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is kept if it still points at the item being played;
                    // otherwise the item is searched in the new playlist, first as an item, then
                    // by uri. Example: service index -1, current uri found at position 5, so the
                    // new playlist's index becomes 5.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(serviceTrackIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(audioItem);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    // An index not valid in the new playlist, such as -1 when the item is gone,
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, so the new one is installed in either
            // case.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons are looked up, saved
     * state is read before the auto-play and playlist-source decisions, and the theme colours are
     * applied last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio138506_activity_title);

        // The stub takes the radio controls layout; NO_ID keeps the inflated layout from taking a
        // new id, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(android.view.View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list has a fixed size and a vertical linear layout manager, which saveScrollPosition
        // and restoreScrollPosition use.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = StationNames.getDefaultStationId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo marks whether an info dialog or a lookup was live before
            // recreation; it shortens the playlist load below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup item counts as restoring track info even when the dialog itself was
            // not showing.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on first creation; on recreation autoPlayTrack stays -1 so
            // rotating does not replay the track.
            autoPlayTrack =
                savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification or recreating never auto-plays from the first track.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, possibly for an earlier instance, no second load
        // starts; the pending broadcast delivers the playlist. Only a fresh creation recomputes
        // the expandable and refresh flags then, as a restore already read them.
        if (!Radio138506_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio138506_track_types,
                    R.array.Radio138506_track_files);
            // An expandable playlist is loaded from its saved JSON no older than a day, 1000 * 60
            // * 60 * 24 = 86,400,000 ms; while track info is shown or being restored the age
            // passed is 0.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                    ? (long)(1000 * 60 * 60 * 24) : 0);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the same name, order, repeat and id as expandPlaylist uses, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio138506/radio_playlist_22";
                Playlist.PlaylistExpander arraysExpander =
                    expander.addTracks(this,
                        R.array.Radio138506_track_files,
                        R.array.Radio138506_track_titles,
                        R.array.Radio138506_track_descriptions,
                        R.array.Radio138506_track_types);
                arraysExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                arraysExpander.shuffleMode = getPlaybackOrder();
                arraysExpander.repeatMode = Playlist.RepeatMode.OFF;
                arraysExpander.id = this.getClass().getName();
                playlist = arraysExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio138506_track_types,
                        R.array.Radio138506_track_files);
            }
            if (Radio138506_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the theme's icon colour is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138506_activity_title);
    }

    /**
     * Class names of possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of the parent is answered by the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
            "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the toolbar with its icon when sharing is on and removed
     * otherwise; refresh is kept only for expandable playlists, and a deferred progress request is
     * honoured now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (sharing) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
     * Ends the running lookup, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New information opens scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null text that differs from the last failed uri; null never counts as new,
     * so a live stream with a null uri skips the stats lookup.
     */
    private boolean isNewHtml(String text) {
        return text != null && !text.equals(lastBadHtml);
    }

    /**
     * May be called from lookup callbacks, so the dialog work is posted to the main-thread
     * handler; the lookup references are cleared at once. Stats count only when non-null and not
     * the shared empty instance.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The spinner is removed before the info dialog is shown, so the two never
                    // appear together.
                    Radio138506.this.removeDialog(D_TRACK_INFO_PROGRESS);
                    String shoutcastText;
                    // empty() is compared by identity, so only that shared instance, or null,
                    // counts as having no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSep =
                            System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: title
                        // "Station" and song "Song" give "Station", two line separators, then
                        // "Song".
                        trackInfoTitle = stats.getSongTitle().length() > 0
                            ? item.title + lineSep + lineSep + stats.getSongTitle()
                            : item.title;
                        // The stats text has one line each for online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcastText =
                            getString(stats.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Live streams have no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio138506.this.showDialog(D_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts in that order, adds the uri
     * for remote items, and wraps it in the listening_to string. Example: title "T", no album,
     * artist "A", year "Y" gives "T (A, Y)". An empty title falls back to the uri; with neither
     * the result is "".
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist)
                            title = title + ", " + artist;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the one showing
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode goes to the activity's playlist and to the service's playlist, then is stored under
     * PLAYLIST_MODE with a synchronous commit; a toast appears only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist currentPlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The service gets the mode through its setter rather than a field, then the activity's
     * playlist is updated and the name stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The info dialog's scroll offset is read from its live view only while it is showing;
     * otherwise the key is not written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react: a manager status of EXPANDED re-expands, SAVED reloads a
     * copy up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status =
                Radio138506_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Cancels a running lookup so its callbacks do not reach a dead activity, and stops the blink
     * timer.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    private boolean configurationChanging;

    /**
     * Set when state is retained across a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playlist state are saved on every pause, so restoreScrollPosition can
        // return to them.
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Reads the player type preference, binds once to AudioService, registers the three receivers,
     * and refreshes the UI from whatever the service already knows.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The bind intent carries the start action and player type 3; BIND_AUTO_CREATE
                // creates the service when it is not running.
                Intent intent = new Intent("com.ElreRio.audio.action.START",
                    null, this, AudioService.class);
                intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElreRio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio138506.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio138506.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // Manager broadcasts for loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                "com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElreRio.Radio138506.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio138506.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Reads the row saved by saveScrollPosition from the activity's private preferences,
     * defaulting to 0, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and when a playlist exists
     * also the name of its playback state and its current index, all in one commit.
     */
    void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, releases the service and receivers, and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Radio138506_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only a bind was requested, so a connection still in flight is
        // released.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Collapsing the progress view also clears progressPending.
        hideRefreshProgress();
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen. If access is now granted the saved type
        // and index go back through saveTrackAsType, which still checks the storage permission;
        // otherwise the pending pair is cleared.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingRingtoneType != -1)
                {
                    saveTrackAsType(pendingPermissionRequest,
                        pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prefers the service's now-playing text, where empty or the no_track placeholder becomes "",
     * plus the uri of a remote item. Without a current track in the service it describes the
     * playlist's current item, and with no current index it returns "".
     */
    private String getSaveText() {
        if (audioService != null) {
            if (audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText == null ||
                    nowPlayingText.length() <= 0 ||
                    nowPlayingText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                } else {
                    nowPlayingText = getString(R.string.listening_to,
                        nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }

                return nowPlayingText;
            }
        }

        if (playlist != null) {
            int currentIndex = playlist.getCurrentIndex();
            if (currentIndex != -1)
                return describeTrack(playlist.getCurrentItem());
        }

        return "";
    }

    /**
     * Each entry's group id is the action and its item id the track position, which
     * onContextItemSelected decodes. Track info needs an item at that position, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 set sounds and also match the saveTrackAsType type codes.
     * Group 4 shares and 6 shows track info. Groups 11 to 19 handle download, play, pause, stop,
     * reset and delete.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An item id of -1 is not a track entry and goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int saveType = item.getGroupId();
            switch (saveType) {
            case 1:
                // Each sound type checks its flag again, then needs write-settings access before
                // saveTrackAsType handles the storage permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        saveTrackAsType(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        saveTrackAsType(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        saveTrackAsType(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            // Shares a plain-text description of the track; when describeTrack gives "", the
            // station name from themeIndex is used inside listening_to instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    int failureResId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String saveText = describeTrack(audioItem);
                            if (saveText.length() == 0) {
                                saveText =
                                    getString(R.string.listening_to,
                                        StationNames.getStationName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, saveText);
                        } else {
                            failureResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        failureResId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, failureResId, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;
            // Only records the item and opens the spinner; onPrepareDialog starts the actual
            // lookup for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(D_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Download, then play when done: builds a PLAY intent with the track index, player
            // type, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, wraps it in a PendingIntent and hands it to the cache service or a
            // DOWNLOAD intent with AUTOPLAY true. Live streams and uncacheable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per download keeps this PendingIntent from
                            // matching and reusing an earlier one for another track.
                            int requestCode = IdGenerator.next();

                            Playlist trackPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent =
                                new Intent("com.ElreRio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra(
                                "com.ElreRio.extra.PLAYER_TYPE",
                                3);
                            if (trackPlaylist != null)
                                playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", trackPlaylist.id);
                            playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio138506_PlaylistManager.getActionPrefix());
                            if (trackTitle != null &&
                                trackTitle.length() > 0)
                                playIntent.putExtra("com.ElreRio.extra.TITLE", trackTitle);
                            Intent loadIntent =
                                Radio138506_PlaylistManager.createLoadIntent(this,
                                    "Radio138506_playlist.json");
                            playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                            PendingIntent resumeIntent =
                                PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (resumeIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                        false, true, resumeIntent);
                                } else {
                                    Intent downloadIntent =
                                        new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.ElreRio.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY",
                                        true);
                                    downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT",
                                        resumeIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                }
                break;
            // Same download path without auto-play, through requestDownload on the bound service
            // or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent =
                                    new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.ElreRio.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.ElreRio.extra.AUTOPLAY",
                                    false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when this row is the current track of the playlist the service is
            // playing; other rows are ignored.
            case 16:
                if (audioService != null) {
                    boolean playingTrack =
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent intent =
                            new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same current-track rule as pause.
            case 17:
                if (audioService != null) {
                    boolean playingTrack =
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent intent =
                            new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a track: if it is the one playing, the service drops it first; the cache
            // item's value is then set to 0 and the list redrawn. A non-playing track is reset
            // only with a bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingTrack =
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    boolean refreshAdapter = false;
                    if (playingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        audioService.cancelCurrentTrack();
                        if (audioCacheService != null)
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        refreshAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                            refreshAdapter = true;
                        }
                    }

                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                new Intent("com.ElreRio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.ElreRio.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Every known group reports the item as handled, even when its flag or a missing
            // playlist made it do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
        // The current-track entry always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll row is saved before expanding so the reloaded list can return to it.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share: {
            String saveText = getSaveText();
            if (saveText.length() == 0)
                saveText =
                    getString(R.string.listening_to,
                        StationNames.getStationName(this, themeIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, saveText);
            startActivity(intent);

            handled = true;
            break;
        }
        // The shuffle entries leave handled false, so the result comes from super after the mode
        // is set.
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        // Repeat entries need a playlist; without one the item falls through to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.stop: {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shared preferences file for the audio shuffle and repeat settings, separate from the
     * activity-private file used for the scroll row.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ElreRio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order comes from the activity's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Play installs this playlist in the service and sends its current index, or 0 with no
        // playlist; pause and stop go to the service only when it exists.
        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent =
                    new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ElreRio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            // When the service plays this playlist it moves tracks; otherwise only the local index
            // moves and the list is redrawn to show it, and with no playlist a toast appears.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.indicator_shuffle: {
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        case R.id.indicator_repeat: {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, treating a missing playlist or mode as
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * The spinner's cancel listener ends the lookup and removes the dialog, so it is rebuilt next
     * time. The info dialog keeps its inflated view in trackInfoView, and both of its exits clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case D_TRACK_INFO_PROGRESS:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(D_TRACK_INFO_PROGRESS);
                    }
                }
            });
            break;
        case D_TRACK_INFO:
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the spinner this starts the lookup that fits the pending item; for the info dialog it
     * fills the views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case D_TRACK_INFO_PROGRESS:
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams query the station for listener stats. If this uri returned no data
                // last time (lastBadHtml), the dialog is shown at once with ListenerStats.empty()
                // instead of asking again. onResolveError records the uri so that shortcut applies
                // next time.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackResolver.FetchListener resultListener =
                            new TrackResolver.FetchListener() {
                            public void onResolved(ListenerStats listenerStats)
                            {
                                showTrackInfo(audioItem, listenerStats);
                            }

                            public void onResolveError(String uri, int code) {
                                // Only codes -3 and -1 mark the uri as bad; other failures still
                                // show the item but will query again next time.
                                if (code == -3 || code == -1)
                                    lastBadHtml = uri;
                                showTrackInfo(audioItem, null);
                            }
                        };

                        TrackResolver trackResolver = new TrackResolver(resultListener);
                        trackInfoTask = trackResolver;
                        trackResolver.execute(audioItem.uri);

                    } else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoCallback resultListener =
                        new TrackInfoCallback() {
                        // A null result is handled as an error, which shows the dialog with the
                        // item's own title and description.
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null)
                                onResult(info.title, info.album, info.artist, info.year);
                            else
                                onError();
                        }

                        // Fills every text field at once, with no station stats, and shows the
                        // info dialog in place of the spinner.
                        public void onResult(String title,
                            String album, String artist, String year)
                        {
                            removeDialog(D_TRACK_INFO_PROGRESS);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(D_TRACK_INFO);
                        }

                        // The error path posts to the handler, so the dialog changes happen on the
                        // main thread.
                        public void onError() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(D_TRACK_INFO_PROGRESS);
                                        Radio138506.this.showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read through a file descriptor from the asset manager; other
                    // items are fetched by uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(resultListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            // A non-empty folder is prefixed to the name; example: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3". A null or empty folder uses the
                            // uri as it is.
                            String audioFolder = playlist.folder;

                            if (audioFolder != null && !"".equals(audioFolder))
                                fileName = audioFolder + "/" + fileName;
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Radio138506.this.removeDialog(D_TRACK_INFO_PROGRESS);
                                        Radio138506.this.showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask =
                            new UrlInfoTask(resultListener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch; the spinner's removal is posted
                // so it runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(D_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
            break;
        case D_TRACK_INFO:
            // Runs only while an info dialog is meant to be shown and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleTextView =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            View artistHeading =
                trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                (TextView)trackInfoView.findViewById(R.id.artist_text);
            View albumHeading =
                trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                (TextView)trackInfoView.findViewById(R.id.album_text);
            View yearHeading =
                trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                (TextView)trackInfoView.findViewById(R.id.year_text);
            View shoutcastHeading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            View descriptionHeading =
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                (TextView)trackInfoView.findViewById(R.id.description_text);

            // A missing or empty title shows the track_has_no_title string; every other section
            // shows its heading, divider line and text together only when its text is non-empty,
            // and hides all three otherwise.
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, once the description's height
                    // is known; it is restored only when a description is shown.
                    final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * Receives the manager's results: LOADED and EXPANDED install the new playlist and sync it
     * into the service, NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist; a service with no playlist
                // also counts, so it receives the new one.
                boolean playingCurrent =
                    audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always gets repeat OFF and keeps the order from
                // getPlaybackOrder, read before the field changes, so from the old playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio138506_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back right after it is shown.
                    savePlaylist();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist starts the time
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrent =
                    audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio138506_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No savePlaylist here: expandPlaylist already asked the manager with
                    // SAVE_AFTER_EXPANDING.
                    refreshAdapter();

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.ElreRio.Radio138506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElreRio.Radio138506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All broadcasts are ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (!playingCurrent)
                return;

            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String newState =
                    intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and 0:00; Playing restarts the
                // time updates; Paused starts the blink; Stopped resets the seek bar and time and
                // clears the title. Preparing, Playing and Stopped also stop the blink and leave
                // the time visible.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayControls(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayControls(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;
                case Stopped:

                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // The list is redrawn after each state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, defaulting to 0 when the extra is
                    // missing.
                    int currentPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the title shows anything but that placeholder, new text is blanked instead, so a
                // stop does not bring an old title back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String errorText = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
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
}
