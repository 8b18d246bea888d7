/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it action
 * intents from the transport buttons, row taps and context menus, then mirrors the service's state
 * back onto the controls through local broadcasts. The playlist is built straight from resource
 * arrays, or comes from Radio138508_PlaylistManager, which loads, expands and saves a JSON file
 * and answers with broadcasts handled by PlaylistManagerReceiver. The activity and the service
 * each hold a Playlist, and isSameAs decides whether the service is playing this screen's list;
 * most UI updates and controls act only in that case. Binding and receiver registration happen in
 * onStart and are undone in onStop, and auto-play waits until both a service connection and a
 * playlist exist. Context-menu actions set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps, share text, look up track info through dialogs 3
 * and 2, and manage the audio cache.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons, dispatching on view id in onClick, and
 * as the adapter's row-click and context-menu callback, so each user action lands in onClick,
 * onItemClick or onCreateItemContextMenu followed by onContextItemSelected.
 */
public class Radio138508 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private boolean retainingInstance;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Menu group ids double as action selectors in onContextItemSelected. Groups 1, 2 and 3 are
     * taken by the ringtone, notification and alarm entries, which is why share and track info use
     * 4 and 6; a new entry needs a group id not already handled in that switch.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;

    /**
     * Shuffle and repeat keys are written to the shared "com.ElreRio.AudioActivity" file from
     * getAudioPreferences, while list index, current track and player state go to this activity's
     * own getPreferences file; the mode values are stored as enum names.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static boolean sFirstRun = true;

    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy;
     * onServiceDisconnected clears audioServiceBound but keeps this reference, so the code tests
     * this field for null rather than the bound flag.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" so the title survives recreation,
     * and compared with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;

    private View trackInfoView;
    /**
     * Contents of track info dialog 2: showTrackInfo fills them, onPrepareDialog copies them into
     * trackInfoView, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt without a new lookup. trackInfoScrollY is the description scroll
     * offset restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task fetching it. Both are set while progress
     * dialog 3 is up; its cancel listener cancels pendingTask, and pendingItem is saved as
     * "GettingTrackInfo" so onCreate knows a lookup was in flight.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream whose lookup ended with code -3 or -1. isNewHtml compares
     * against it, so reopening track info for the same stream skips the lookup and shows the
     * dialog at once; any other lookup outcome resets it to null.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; the playlist then
     * arrives by broadcast, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Auto-play of track 0 for a fresh launch that did not come from the notification; consumed by
     * whichever of onServiceConnected or refreshPlaylistList first sees both a service and a
     * playlist.
     */
    private boolean shouldAutoPlay;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 until onCreate picks the default station; the station name fills share text when no track
     * text exists.
     */
    int stationId = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as-sound request
     * waiting on a permission dialog or the write-settings screen; -1 in both means nothing is
     * pending. The type also serves as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private Radio138508.CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private PlayerType playerType;
    private Toast toast;
    private int toolbarColor;
    private int toolbarIconColor;
    private int toolbarAccentColor;
    /**
     * True from bindService until onStop; together with audioServiceBound it keeps onStart from
     * binding twice and lets onStop unbind a connection that has not connected yet.
     */
    private boolean audioServiceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHandle trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Blink phase for the paused time display, flipped on every BlinkTimer tick.
     */
    private boolean blinkOn;
    private final Handler handler;
    private int displayRotation;
    private BlinkTimer progressBlinker;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it takes
     * priority over shouldAutoPlay and is cleared after one use.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Updates seek bar and elapsed time once a second while the service is playing, rescheduling
     * itself through whichever view exists. Once the service is no longer playing it does not
     * repost, and refreshPlaybackUi starts it again later. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Listeners and runnables are built here because they capture this instance; the defaults make
     * a stream player with sharing on and the ringtone, notification and alarm entries off.
     */
    public Radio138508() {
        audioServiceBound = false;
        audioServiceBinding = false;
        playerType = PlayerType.STREAM;
        toast = null;
        toolbarIconColor = -536870913;
        toolbarAccentColor = -536870913;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        // Each tick flips timeCurrentView between VISIBLE (0) and INVISIBLE (4): with blinkOn
        // false the first tick hides the text and sets blinkOn, the next shows it again.
        // stopBlinking forces VISIBLE so a stop mid-cycle never leaves the time hidden.
        progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int visibility;
                    if (blinkOn) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    timeCurrentView.setVisibility(visibility);

                    blinkOn = !blinkOn;
                }

            }
        });
        autoPlayTrackIndex = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder) service;
                audioService = (AudioService) serviceBinder.serviceReference.get();
                audioServiceBound = true;
                // Brings title, time and buttons up to date with the service's state as soon as it
                // is reachable, before the playlist reconciliation below.
                refreshPlaybackUi();
                // blink the elapsed time while paused
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Reconciles the two playlist copies: when the service already holds a non-empty
                // list with the same content, the activity adopts the service's instance so its
                // current index and playback state are kept; when the service has no list or an
                // empty one, the activity's list is handed over. A different non-empty list in the
                // service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }

                    // A track index from the launching intent wins over plain auto-play. Both
                    // flags are cleared, so playback is started only once. It never interrupts playback.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                audioServiceBound = false;
            }
        };
        // On connect the cache service first selects the shared "audio_cache.dat" file and only
        // then starts merging and deleting this activity's own "Radio138508_cache.dat".
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.startMergeAndDelete("Radio138508_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Losing the cache service also drops trackInfoLoader.
                trackInfoLoader = null;
            }
        };
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "Artist", year "1999"
     * and uri "u1" give "Song (Artist, 1999) u1". A non-empty result is then passed through the
     * listening_to string. An empty title uses the uri alone; with no text at all, or a null item,
     * an empty string is returned.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasYearInfo = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is set; with
                // none the bare title is used.
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    nowPlayingText = title + " (";

                    if (hasArtistInfo) {
                        nowPlayingText += artist;
                        if (hasAlbumInfo) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYearInfo) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        // Without an artist the album leads: title "Song", album "Best", year
                        // "1999" gives "Song (Best, 1999)", and year alone gives "Song (1999)".
                        if (hasAlbumInfo) {
                            nowPlayingText += album;
                            if (hasYearInfo) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYearInfo) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Remote items also get their uri appended after a space, even when no details
                // were added.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The listening_to format wraps the whole text once; empty text stays empty so callers can
        // substitute the station name.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

    /**
     * Entry point for the three set-as-sound actions: type is the menu type 1, 2 or 3 and index a
     * playlist position. Both are stored first because the storage permission result arrives later
     * in onRequestPermissionsResult, which reads them back. With permission already granted the
     * call goes straight to setAsRingtone and clears the pending pair.
     */
    private void setAsSound(int type, int index) {

        pendingPermissionRequest = type;
        pendingRingtoneType = index;
        // 0 is PackageManager.PERMISSION_GRANTED. When the system asks for a rationale, the
        // confirm dialog explains first and only its OK button issues the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are the positive and negative buttons; both route here
                            // because showConfirmDialog gives them the same listener. The request
                            // code is the pending type so the result handler knows which sound was
                            // wanted.
                            case -1:
                                ActivityCompat.requestPermissions(Radio138508.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            case -2:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The pending pair stays set on this path; onRequestPermissionsResult uses
                // pendingRingtoneType as the index and then clears both.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu types map to the sound codes setAsRingtone and getSoundTypeName accept: 1 to 1,
            // 2 to 2 and 3 to 4. For example an alarm request for row 5 ends as setAsRingtone(5,
            // 4).
            switch (type) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to read Radio138508_playlist.json, passing maxAgeMillisecs
     * in the MAX_AGE_MILLISECS extra; onCreate passes 86400000 (24 hours) normally and 0 while
     * track info was showing or pending, and onRestart passes 24 hours. The outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ElreRio.Radio138508.PlaylistManager.action.LOAD", null, this, Radio138508_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138508_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called by the lookup listeners once info is ready. It clears the pending pair at once, so
     * the progress dialog's cancel no longer reaches the finished task, then on the handler closes
     * dialog 3, fills the track info fields and opens dialog 2. Artist, album and year are reset
     * to empty, so only title, stream stats and description show.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Stats appear only for a real result: null and ListenerStats.empty()
                    // (compared by reference) give a plain title and no stats section. With item
                    // title "Station" and song title "Live" the title becomes "Station", two line
                    // breaks, then "Live".
                    if (info != null && info != ListenerStats.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines built from the stats: online or offline from streamStatus,
                        // where any non-zero value means online, then current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineEnding + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineEnding + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += lineEnding + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += lineEnding + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Clears the finished lookup before the track info dialog opens, as showTrackInfo does.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called once the track info fields are filled; the new dialog starts scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing more is needed before dialog 2 shows; onPrepareDialog fills it.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist so they agree
     * even when they are separate objects, then stores it by enum name; commit writes
     * synchronously. Menu callers pass a null message and get no toast.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode, except that the service receives it through
     * setRepeatMode rather than a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // The repeat mode is fixed for this activity.
    private static Playlist.RepeatMode getRepeatModeValue() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Both buttons share onOk, so the listener must switch on which (-1 OK, -2 Cancel); a back
     * press or outside touch goes to onCancel instead. Callers clear the pending permission pair
     * on both negative paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel
    ) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * play true hides play and shows pause, but only when the service is playing this playlist;
     * otherwise play stays visible. Example: play true while the service holds another playlist
     * still shows the play button.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean usePlayButton = play && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (usePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (usePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static so CacheSyncTask can call it with its activity field. A file counts as cached only
     * when the cache service is bound, the name is non-empty and the path the service maps it to
     * exists on disk.
     */
    private static boolean isCachedFile(Radio138508 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for null and for the uri that last failed; any other uri gets a fresh lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when WRITE_SETTINGS is missing. OK opens the system screen for this package with
     * request code 50, and onActivityResult then rechecks and resumes setAsSound with the stored
     * pair; Cancel or dismissal clears the pair.
     */
    private void requestWriteSettings(int requestCode, int menuItemId) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Makes newPlaylist the service's playlist without losing the service's position. If the
     * service holds a different object with the same content, the current index carries over: the
     * service's index is kept when it still points at the service's current item, otherwise that
     * item is searched in newPlaylist by identity and then by uri; the playback state is copied
     * too. A service playlist with other content makes the method return without replacing it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: service index 2 holds item A but the service is now on item B; B
                    // sits at 6 in newPlaylist, so index becomes 6. If B is not found, -1 fails
                    // isValidIndex and newPlaylist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the new one is then set with its own
            // index and state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is created and reused, so successive messages update that one toast's text.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {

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
     * swatchColor -1 means no palette color: the icon color then comes from the toolbar_theme
     * style, and stays as before if that attribute does not resolve. The accent is derived from
     * the same theme with the icon color as fallback argument. The icon color tints play, pause
     * and stop and colors the title and time text.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                swatchColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
                toolbarIconColor = swatchColor;
            }
        } else {
            toolbarIconColor = swatchColor;
        }

        toolbarAccentColor = toolbarIconColor;
        int toolbarThemeRes2 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeRes2 != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes2), toolbarIconColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarIconColor);
        }

        trackTitleView = (TextView) findViewById(R.id.time_current);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarIconColor);
        }

        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for a ringtone a device with telephony; each failure shows a long toast. Success
     * hands the item, playlist folder and type to SetRingtoneService. type must be 1, 2 or 4,
     * since getSoundTypeName throws for anything else on the error paths.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }

    }

    /**
     * Moves the activity playlist's cursor before handing the playlist to the service, so both
     * point at the chosen row, then sends the play action with TRACK_INDEX. Nothing happens when
     * the adapter has no item at index or the service is not connected. trackTitleView is cleared
     * because refreshPlaybackUi only sets the title when that view is null.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            // The same play intent is reused to bind; flag 1 is BIND_AUTO_CREATE.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                refreshPlaybackUi();
            }

        }

    }

    /**
     * statusText is kept even when the view is missing, so saved state still holds the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts the sound codes setAsRingtone uses: 1 ringtone, 2 notification, 4 alarm. 3 is a menu
     * type, not a sound code, and falls into the throwing default with any other value; case 4
     * placed after default still matches, since case order does not affect matching.
     */
    private String getSoundTypeName(int index) {
        int stringId;
        switch (index) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(index));
            case 4:
                stringId = R.string.alarm_sound;
        }

        return getString(stringId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild from the resource arrays: a playlist built without adding tracks, carrying
     * this activity's name, id and current shuffle mode, is registered with the manager first,
     * then EXPAND carries the resource ids and asks for a save afterwards. The manager answers
     * with PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138508.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138508_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio138508/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio138508_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138508_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138508_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138508_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138508_track_types);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138508_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Then scroll
     * position is restored and pending auto-play handled as in onServiceConnected: the launch
     * track index first, else track 0, only if the service is stopped or paused on another
     * playlist. Either path clears the flags, so only the first caller that has both service and
     * playlist plays.
     */
    private void refreshPlaylistList() {
        if (this.recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter listAdapter = new AudioListAdapter(this
                        , this
                        , this
                        , playlist
                        , R.layout.audio_list_row_radio138508);
                this.recyclerView.setAdapter(listAdapter);
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }

                    shouldAutoPlay = false;
                }

            }

        }

    }

    /**
     * Mode 0 is MODE_PRIVATE; this file is reached by name, unlike getPreferences, which is per
     * activity.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ElreRio.AudioActivity", 0);
    }

    /**
     * Takes the shuffle mode from the activity playlist first, then the service, then SEQUENTIAL.
     * PlaylistManagerReceiver calls it before replacing the playlist, so a freshly loaded list
     * inherits the mode of the one it replaces.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the saved first visible row, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as in an empty
     * list, and 0 is stored then. Playback state and current index are written in the same commit,
     * only when a playlist exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Acts only once timeCurrentView has been found; forcing VISIBLE keeps a stop mid-blink from
     * leaving the time hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Compares content through isSameAs, not identity; false without a service or playlist.
     * Controls, broadcasts and progress updates all check this before touching the service's
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from API 23; below that it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as a phone; PHONE_TYPE_NONE (0) marks a device without
     * telephony, which hides and refuses the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService("phone");
        return phone == null || phone.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu is not built yet the request is deferred through
     * startProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }

    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Updates only while the service plays this playlist. The title is rewritten only when
     * trackTitleView is null, which playTrack and onStop arrange. Removing progressUpdater before
     * reposting keeps a second update loop from starting when this runs while one is already
     * scheduled.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            String time;
            if (this.audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }

                setTimeText(time);
                if (audioService.isPlaying() && this.timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }

    }

    /**
     * The manager gets the playlist through setCurrentPlaylist before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138508.PlaylistManager.action.SAVE", null, this, Radio138508_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138508_playlist.json");
        Radio138508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row index as item id and an action code as group id;
     * onContextItemSelected reads both back. Track info is offered only for a real item, and the
     * ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && this.hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio138508_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from requestWriteSettings. If permission is now granted the stored request
     * runs again through setAsSound, which may then ask for storage permission; otherwise the pair
     * is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setAsSound(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Dispatches on view id. Play hands the activity playlist to the service and starts at the
     * playlist's current index, or 0 without a playlist; pause and stop just send actions.
     * Previous and next go to the service when it plays this playlist; otherwise only the local
     * cursor moves and the list redraws.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ElreRio.extra.TRACK_INDEX", playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The item id is the playlist index and the group id the action; -1 and unknown groups go to
     * super. Every handled group returns true even when its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                // Opens progress dialog 3; onPrepareDialog then starts the lookup for pendingItem.
                case MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound entries need WRITE_SETTINGS first; without it the request is stored and
                // the settings screen offered.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Share text falls back to the station name when the item yields no text; a
                // missing playlist or item shows an error toast instead.
                case MENU_GROUP_SHARE:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        int errorMessageId = -1;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String nowPlayingText = getNowPlayingText(item);
                                String shareText;

                                if (nowPlayingText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                                } else {
                                    shareText = nowPlayingText;
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);

                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download then play: a play intent is wrapped in a PendingIntent that the cache
                // service fires after downloading; it carries the track index, playlist id,
                // manager prefix, title and a second PendingIntent that reloads the saved
                // playlist. Each PendingIntent gets its own IdGenerator request code, because with
                // flags 0 PendingIntents differing only in extras would match an existing one.
                case 11:
                    // Download and play
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playTrackIntent = new Intent("com.ElreRio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playTrackIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
                            playTrackIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playTrackIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playTrackIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio138508_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.ElreRio.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent =
                                    Radio138508_PlaylistManager.createLoadIntent(this, "Radio138508_playlist.json");
                            playTrackIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));
                            PendingIntent playTrackPendingIntent =
                                    PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                            if (playTrackPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same pending play intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, playTrackPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ElreRio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT",
                                            playTrackPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playing, for cacheable non-stream items only.
                case 12:
                    // Download only
                    if (playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElreRio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.requestDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service.
                case 13:
                    // Cancel download
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the service's current track in this
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // For the current track the service cancels it and the cache item value is set to
                // 0; for other rows only the value is set, and only with a bound cache service.
                // The list redraws whenever something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reloadList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.cancelCurrentTrack();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(playlist.getUri(index), 0);
                            }
                            reloadList = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(playlist.getUri(index), 0);
                            reloadList = true;
                        }
                        if (reloadList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19:
                    // Delete cached file
                    if (this.playlist != null) {
                        item = this.playlist.getItem(index);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.ElreRio.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElreRio.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

        } else {
            return super.onContextItemSelected(menuItem);

        }
        return true;
    }

    /**
     * Builds controls and list, restores saved state, works out auto-play, then loads or builds
     * the playlist. The playlist may arrive later by broadcast, so refreshPlaylistList and
     * onServiceConnected both check for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio138508_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) the inflated layout keeps its own root id instead of taking one
            // from the stub; if inflation yields nothing the stub is hidden (8 is GONE).
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names must match onSaveInstanceState exactly, including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        boolean fromNotification = false;
        if (activityIntent != null) {
            // Auto-play applies only to a fresh launch: recreation gives -1 and shouldAutoPlay
            // false, and an intent marked fromNotification also suppresses shouldAutoPlay.
            this.autoPlayTrackIndex = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from the saved file, accepting a
        // 24-hour-old copy normally and age 0 when track info was open or pending; otherwise the
        // playlist is built from the four resource arrays and shown at once. With the manager
        // already loading, a fresh start only recomputes the flags and the animation resumes if it
        // is expanding; the result arrives by broadcast.
        if (!Radio138508_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio138508_track_types, R.array.Radio138508_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistService(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio138508/radio_playlist_16";
                builder = builder.addTracks(this, R.array.Radio138508_track_files, R.array.Radio138508_track_titles, R.array.Radio138508_track_descriptions, R.array.Radio138508_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                this.refreshPlaylistList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio138508_track_types, R.array.Radio138508_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if (Radio138508_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme fallback until onToolbarSwatchReady supplies palette colors.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info sheet; both OK and cancel clear showingTrackInfo so recreation
     * does not reopen it. Dialog 3 is the indeterminate progress during a lookup; cancelling it
     * cancels pendingTask and removes the dialog, so the next showDialog(3) creates a fresh one
     * and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                final ProgressDialog task;
                task = new ProgressDialog(this);
                task.setMessage(getString(R.string.getting_track_info));
                task.setIndeterminate(true);
                task.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                dialog = task;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned as an action with its icon when shareActionEnabled, otherwise removed. The
     * refresh item stays only with needRefreshAction, and a deferred animation starts once it is
     * found; when removed, refreshMenuItem is null and later animation requests are deferred
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the blink timer stopped before teardown.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Returns true for handled items; the shuffle entries leave result false, so
     * super.onOptionsItemSelected also sees them, and the repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshPlaylistList can restore it.
            case R.id.refresh:
                saveListState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Prefers the service's now-playing text unless it equals no_track, plus the uri of a
            // remote current item; without a current service track it formats the activity
            // playlist's current item; when everything is empty it names the station. Example: now
            // playing "Song" from remote item "u" gives the listening_to text for "Song", a space,
            // then "u".
            case R.id.share:
                String title = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item.uri;
                    }
                } else {
                    if (playlist != null && this.playlist.getCurrentIndex() != -1) {
                        title = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {

        // Scroll position and playlist state are saved each time the activity leaves the
        // foreground.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;

    }

    /**
     * For dialog 2 each section (artist, album, year, stream stats, description) shows its
     * heading, divider and text only when its text is non-empty, otherwise all three are GONE (8);
     * an empty title shows track_has_no_title. The description scroll offset is applied in a
     * posted runnable so it runs after layout has measured the text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }

                        if (line != null) {
                            line.setVisibility(0);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(0);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }

                        if (line != null) {
                            line.setVisibility(8);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(8);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }

                        if (line != null) {
                            line.setVisibility(0);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(0);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }

                        if (line != null) {
                            line.setVisibility(8);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(8);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }

                        if (line != null) {
                            line.setVisibility(0);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(0);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }

                        if (line != null) {
                            line.setVisibility(8);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(8);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }

                        if (line != null) {
                            line.setVisibility(0);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(0);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }

                        if (line != null) {
                            line.setVisibility(8);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(8);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }

                        if (line != null) {
                            line.setVisibility(0);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(0);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }

                        if (line != null) {
                            line.setVisibility(8);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    }
                }
                break;
            // Dialog 3 starts the lookup for pendingItem. Live streams use TrackResolver unless
            // the uri is the last one that failed with a bad page, in which case dialog 2 opens at
            // once with empty stats. Other items use AssetInfoTask for assets and UrlInfoTask
            // otherwise.
            case 3:
                final AudioItem currentItem = this.pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (this.isNewHtml(currentItem.uri)) {

                            // Keeps the item the lookup was started for, so the result is shown
                            // for that item even if pendingItem changes meanwhile.
                            final class StreamInfoListener implements TrackResolver.FetchListener {
                                AudioItem item;

                                StreamInfoListener(AudioItem item) {
                                    this.item = item;
                                }

                                @Override
                                public final void onResolved(ListenerStats info) {
                                    onAdInfoReady(info, false);
                                }

                                // Codes -3 and -1 mean the uri gave no stats page.
                                @Override
                                public final void onResolveError(String uri, int code) {
                                    onAdInfoReady(ListenerStats.empty(), code == -3 || code == -1);
                                }

                                /**
                                 * Runs on the handler: a bad-page error records the uri in
                                 * lastBadHtml, any other outcome clears it, then the track info
                                 * dialog opens.
                                 */
                                public final void onAdInfoReady(final ListenerStats info, final boolean badHtml) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (badHtml) {
                                                    lastBadHtml = item.uri;
                                                } else {
                                                    lastBadHtml = null;
                                                }

                                                showTrackInfo(item, info);
                                            }
                                        });
                                    }

                                }
                            }

                            // pendingItem and pendingTask are set before execute so the progress
                            // dialog's cancel listener can reach the task.
                            this.pendingItem = currentItem;
                            StreamInfoListener streamListener = new StreamInfoListener(currentItem);
                            TrackResolver resolver = new TrackResolver(streamListener);
                            this.pendingTask = resolver;
                            resolver.execute(new String[]{currentItem.uri});
                        } else {
                            this.showTrackInfo(currentItem, ListenerStats.empty());
                        }
                    } else {

                        final class FileInfoListener implements TrackInfoCallback {
                            AudioItem item;

                            FileInfoListener(AudioItem item) {
                                this.item = item;
                            }

                            // Only the item's title and description are shown for a file.
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }

                            }
                        }

                        this.pendingItem = currentItem;
                        FileInfoListener fileListener = new FileInfoListener(currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                            this.pendingTask = assetInfoTask;
                            try {
                                final String assetPath = currentItem.uri;
                                // Assets inside a playlist folder are opened under it: folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                final String setFolder = this.playlist.folder;
                                String fileName;
                                if (setFolder != null && !"".equals(setFolder)) {
                                    fileName = setFolder + "/" + assetPath;
                                } else {
                                    fileName = assetPath;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(currentItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(fileListener);
                            this.pendingTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio138508.this, R.string.selected_track_is_no_longer_in_playlist, Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type from setAsSound; a grant maps it to the sound code (3
     * becomes 4) and uses pendingRingtoneType as the playlist index. The pending pair is cleared
     * afterwards whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload here: EXPANDED status expands again from resources,
        // SAVED reloads the file with a 24-hour age limit, and other states leave the playlist as
        // is.
        if (this.playlistIsExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio138508_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores. The scroll offset is read from the live view only while
     * dialog 2 is showing; the track info fields are saved regardless so a reopened dialog keeps
     * its text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService unless already bound or binding, and
     * registers the three local receivers, each only if not yet registered. onStop undoes all of
     * it and nulls the receivers, so each start registers fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent startIntent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService: success and error.
            IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Radio138508.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Updates the UI at once when a service reference from an earlier bind is still held;
        // otherwise onServiceConnected does it.
        this.refreshPlaybackUi();

    }

    @Override
    public void onStop() {

        super.onStop();
        // Saves an expandable playlist unless a save is already running, cancels cache syncing,
        // unbinds and unregisters. trackTitleView and seekBar are dropped below so the next
        // refresh looks them up again and rewrites the title.
        if (this.playlistIsExpandable && !Radio138508_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService is called while bound or while a bind is still pending, since bindService
        // already registered the connection. Unbinding one never bound throws IllegalArgumentException.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {

        // A real swatch colors the controls background; the accent goes to applyToolbarColor,
        // where -1 falls back to the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElreRio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service gets the new list only when
                // it is connected and holds no playlist or one with the same content as the old
                // activity list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio138508.this.playlist)) {
                    updateService = false;
                }

                // Repeat and shuffle are read before the swap, so the loaded list gets the fixed
                // OFF repeat mode and the shuffle mode of the list it replaces.
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio138508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    Radio138508.this.playlist.repeatMode = repeatMode;
                    Radio138508.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistList();
                    // The loaded list is saved back, so the file holds the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // blink the elapsed time while paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving here, since the expand request
                // already asked the manager to save; the refresh animation stops in every case.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio138508.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio138508_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    Radio138508.this.playlist.repeatMode = repeatMode;
                    Radio138508.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.ElreRio.Radio138508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ElreRio.Radio138508.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusExtra = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        // The status extra must be a PlaylistStatus constant name, or valueOf
                        // throws IllegalArgumentException. Only ERROR_EXPANDING is acted on,
                        // stopping the animation started by expandPlaylist.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * playlist, so broadcasts about another playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist) {
                if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ElreRio.extra.STATE");
                    intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                    // valueOf needs a PlaybackState constant name in the STATE extra; a missing or
                    // unknown value throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and resets progress;
                        // Stopped resets progress, shows play and blanks a real title; Playing
                        // refreshes everything and restarts progress updates; Paused shows play
                        // and blinks the time. The list then redraws so row states follow.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    int seekPosition;
                    String message;
                    // Positions default to 0 when the extra is missing.
                    if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                            setTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes no_track; real text arriving while the player is
                        // stopped and a real title is on screen blanks the title instead.
                        message = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                        if (message == null || message.length() == 0) {
                            message = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }

                        setTrackTitle(message);
                    } else if (!"com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
                        // Error messages replace the title; TRACK_CHANGED needs no action here.
                        if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                            message = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles audio cache records with files on disk and with current playback, off the main
     * thread. It returns whether any record changed, and onPostExecute redraws the list then.
     * onStop cancels it, and each loop checks isCancelled before every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio138508 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so that no row is treated as current.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A downloaded flag without a file, or with caching off, is cleared; a
                            // DOWNLOADED state without the flag gets the flag back when the file
                            // exists, or is reset to NONE.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(autoCache && Radio138508.isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && Radio138508.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // QUEUED items are requested again when auto-download is on and
                                // the item is cacheable and not a live stream; a PLAYING or
                                // STREAMING record for anything but the current track of this
                                // playlist becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (playingCurrent && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and only records that actually
                    // change set changed.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (autoCache && Radio138508.isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (autoCache && Radio138508.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
