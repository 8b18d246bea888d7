/*
 * Drives a radio station screen that shows a list of tracks, plays them through AudioService and
 * keeps its controls in step with that service. A playlist is either built directly from the track
 * resource arrays or loaded, expanded and saved as JSON through the playlist manager service,
 * whose results return as local broadcasts to PlaylistManagerReceiver. onStart binds the player
 * connection and registers three receivers, and onStop unbinds and unregisters them, so those two
 * callbacks must stay paired. The playlist field is the shared state: the manager receiver
 * replaces it, syncServicePlaylist and playTrack hand it to the service, and refreshList pushes it
 * into the RecyclerView adapter. Ringtone actions wait in pendingPermissionType and
 * pendingPermissionIndex while the write-settings screen or the storage permission prompt is
 * answered, and a track info lookup runs between a progress dialog and an info dialog.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for AudioListAdapter rows, which is why refreshList passes this three
 * times when it builds the adapter.
 */
public class Shoutcastradio_1591455519_f14126de05 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three storage codes serve both as the type given to checkPermissionAndSetRingtone and as
     * the requestPermissions request code, so onRequestPermissionsResult can pick the ringtone
     * kind from the request code alone.
     */
    private static final int REQUEST_PERMISSION_STORAGE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_STORAGE_ALARM = 3;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog trio; they are a separate id
     * space from the permission request codes even where the numbers match.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set from the toolbar theme value in onToolbarSwatchReady and used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance bundle and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's weak reference, so it can be null even after a connection if the
     * service object is gone; onDestroy drops it, and most methods check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection reports a binding and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; restored from the bundle and reapplied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings survive recreation through the bundle so a reopened dialog shows the
     * same content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a lookup is pending; it is saved as a
     * parcelable, and onCreate then treats track info as pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen here; isNewBadHtml compares a URI against
     * it, and it is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager; then the list
     * goes through the JSON file on load, save and restart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from a notification; refreshList or the service connection
     * consumes it by playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHandle cacheStateHolder;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen; onCreate replaces it with the default station id, which the
     * share text falls back to.
     */
    int stationId = -1;

    // Ringtone request that waits for a permission.
    private int pendingPermissionType = -1;
    /**
     * Index in the playlist for the pending request; -1 means none, and onActivityResult retries
     * only when both pending values are set.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Keeps its preset initial value until applyToolbarColor assigns a swatch or theme color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is raised before bindService returns a connection, so onStart does not bind
     * twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries that are added and the handling of their
     * selections.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action stays in the options menu.
     */
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1; it takes priority over autoPlayPending and is
     * cleared once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection used by both onStart and playTrack; the connect callback reconciles this screen's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service returns a ServiceBinder, so the cast and the weak reference give direct
            // access to the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist handoff, from whatever list the service
            // already has.
            updatePlayerUi();
            // A service paused on this list restarts the blinking time display, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // When the service already holds a non-empty list of the same kind, this screen adopts
            // that instance so both share current index and state; an empty or missing list is
            // instead replaced by this screen's list.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSameAs(current)) {
                        // Replacing the local field with the service's object keeps later index
                        // changes visible to both sides; the adapter is switched to it too.
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent wins over the default start at track
                // 0. Both flags are cleared so refreshList does not start playback a second time.
                // As there, it never interrupts playback: only a stopped service, or one paused on
                // another list, is told to play.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the shared cache file and then
     * starts merge-and-delete of the cache file named after this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Shoutcastradio_1591455519_f14126de05_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnection also drops cacheStateHolder along with the bound flag.
            cacheStateHolder = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. It is started for Paused and
     * stopped for Preparing, Playing and Stopped, where the view is also forced visible because
     * the last tick may have hidden it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and time text from the service and reposts itself every 1000 ms only
     * while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the text then reads 0:00 while the
                    // seek bar is given the raw value.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)". A shareable item then gets a space and its URI appended.
     * An item without a title falls back to its URI. A non-empty result goes through the
     * listening_to format; an empty one is returned as an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Another example: no artist, album "LP", year "2001" gives "Song (LP, 2001)";
                // with none of the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a space so the shared text carries a
                // link.
                if (item.isRemote()) {
                    if (!(title.length() == 0)) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute the station name instead.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * The request is stored first because the rationale dialog and onRequestPermissionsResult read
     * it later. With storage already granted the ringtone is set at once; otherwise a rationale
     * dialog or a direct permission request follows.
     */
    private void checkPermissionAndSetRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as request code, so the
                                        // permission result can map it back to a ringtone kind.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1591455519_f14126de05.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative, dismissal and cancel all forget the pending
                                        // request so a later result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The type picks the RingtoneManager kind; any other value sets nothing, and the
            // pending request is cleared either way.
            switch (type) {
                case REQUEST_PERMISSION_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_STORAGE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_STORAGE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing a
     * maximum age in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Context appContext = this;
        Intent intent = new Intent("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.LOAD", null,
                appContext, Shoutcastradio_1591455519_f14126de05_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1591455519_f14126de05_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        appContext.startService(intent);
    }

    /**
     * Ends the pending lookup at once, then posts the dialog work through handler so it runs on
     * the main thread: it removes the progress dialog, fills the trackInfo fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String crlf = System.getProperty("line.separator");
                    String text;
                    // ListenerStats.empty() is compared by identity as the no-data marker. In that
                    // case only the item title is shown.
                    if (info != null && info != ListenerStats.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // With a stream song title, the dialog title is the item title, a
                            // blank line and then the song, joined with the platform line
                            // separator.
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A stream status of 0 reads as offline and any other value as online.
                        if (info.streamStatus == 0) {
                            text = getString(R.string.metadata_status_offline);
                        } else {
                            text = getString(R.string.metadata_status_online);
                        }
                        // Current and unique listeners share one line; peak, max and bitrate
                        // follow on their own lines.
                        text += crlf + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        text += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        text += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                        text += crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the running track info request, as showTrackInfo does.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The next onPrepareDialog scrolls the description back to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the track info dialog, so nothing is left to do before it shows.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Writes the mode into the local list and into the service's list, which may be the same
     * object, persists its enum name under PLAYLIST_MODE, and shows the toast only for a non-empty
     * message; the options menu passes null for a silent change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist playing = null;
        if (audioService != null) {
            playing = audioService.getPlaylist();
        }
        if (playing != null) {
            playing.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes to the service through its setter but is written straight into the local list,
     * then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeat;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newRepeat.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * cancel outside the buttons goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Play shows unless this screen's list is the one playing. Example: the service plays another
     * list, so playing is true but isPlayingThisPlaylist is false, and play stays visible with
     * pause hidden.
     */
    private void updateControls(boolean playing) {
        boolean showPlay = (!playing || !isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty name and a file that exists at the path the
     * service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false. onPrepareDialog
     * uses it to decide whether a live stream is resolved again.
     */
    private boolean isNewBadHtml(String html) {
        return !(html == null || html.equals(lastBadHtml));
    }

    /**
     * Stores the request, then the dialog's OK opens the system write-settings screen for this
     * package; onActivityResult with REQUEST_WRITE_SETTINGS resumes it through
     * checkPermissionAndSetRingtone when writing is then allowed.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ElreRio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    // Moves the service onto the new playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.validateState();
                // The service's list is left alone when it is the same object as this screen's
                // list; when it differs and is not the same kind of list either, the method
                // returns without handing anything over.
                if (!playing.equals(playlist)) {
                    if (!playing.isSameAs(current)) {
                        return;
                    }
                    // Try to keep actual current track
                    int newTrackIndex = playing.getCurrentIndex();
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(playing.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = current.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = current.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves that list's own current index
                    // unchanged.
                    if (current.isValidIndex(newTrackIndex)) {
                        current.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes the service's playback state so the adapter shows the right
                // state for the current row.
                current.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so the new list is handed over in that
            // case too.
            audioService.setPlaylist(current);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastMsg) {
        if (!(toastMsg == null || toastMsg.length() <= 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive it from the toolbar theme's icon color; if no toolbar theme
     * resolves, primaryColor keeps its earlier value. The secondary color is the theme accent, or
     * the primary one without a theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId),
                    primaryColor);
        }
        // Play, pause, stop, track title and time text are tinted with the primary color; missing
        // views are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, then
     * telephony only for the ringtone kind. Example: a device with no phone radio can still set a
     * notification or alarm sound, but a ringtone gives the wifi message.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtone = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (ringtone != null) {
                    if (ringtone.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the ringtone kind go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", ringtone);
                        serviceIntent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily because onStop and the layout may leave it unset.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the list to the index, then needs both the adapter's item at that index and a service.
     * The service gets this list and a play intent with the index; trackTitleView is cleared so
     * updatePlayerUi sets the title again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem newItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;

            // When not yet bound, the play intent is reused to bind, and the connection callback
            // updates the UI once the service arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * statusText is kept alongside the view text so it can be saved and compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only the three RingtoneManager kinds have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static String getEventPrefix() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Repeat mode is fixed for this station.
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The expander settings go to the playlist manager through its static setCurrentPlaylist before
     * the service starts. The track data is passed as resource array ids. The result is saved after
     * expanding, and refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        final Context appContext = getApplicationContext();
        final Intent intent = new Intent("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.EXPAND", null,
                appContext, Shoutcastradio_1591455519_f14126de05_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1591455519_f14126de05/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Shoutcastradio_1591455519_f14126de05_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1591455519_f14126de05_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1591455519_f14126de05_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1591455519_f14126de05_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1591455519_f14126de05_track_types);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1591455519_f14126de05_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter once, with this activity as context and both row listeners, and later
     * only swaps its playlist; the saved scroll position is reapplied each time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1591455519_f14126de05));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Without a playlist or service the autoplay flags stay set, so the service connection can
        // act on them later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as onServiceConnected. Example: autoPlayTrack 2 with a stopped service plays
        // track 2; with the service playing anything, nothing starts, yet both flags are cleared.
        if (autoPlayTrack >= 0) {
            Playlist current = audioService.getPlaylist();
            boolean same = playlist.isSameAs(current);
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            Playlist current = audioService.getPlaylist();
            boolean same = playlist.isSameAs(current);
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The shared preferences file where the shuffle and repeat setters persist their modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ElreRio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local list first, then from the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads listIndex, default 0, from this activity's own preferences and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current track; nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares with isSameAs, not identity, so a reloaded copy of the same list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        // Null safe: false whenever the service or the local list is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device cannot
     * take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Expands the refresh item into its progress view at once when the menu exists; otherwise it
     * only raises progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing also drops any deferred request so a later menu creation does not show progress
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. The title is set only when trackTitleView is
     * null, which is why playTrack and onStop clear it. A playing service restarts the progress
     * chain after removing any pending one, so only one chain runs.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as 0:00.
                int position = audioService.getCurrentPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The list to save goes through the manager's static setCurrentPlaylist first, then the service
     * is started with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1591455519_f14126de05_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Shoutcastradio_1591455519_f14126de05_playlist.json");
        Shoutcastradio_1591455519_f14126de05_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected decodes. Track info needs a non-null item; the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1591455519_f14126de05_activity_title);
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
     * After the write-settings screen, the stored request is retried only when both pending values
     * are set; if writing is still not allowed the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this list and its current index; pause and stop only send intents.
     * Previous and next go to the service when it plays this list, otherwise they move the local
     * index and redraw the rows.
     */
    @Override
    public void onClick(View control) {
        if (control != null) {
            switch (control.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        // Without a playlist the track index sent is 0.
                        serviceIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(
                                audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(
                                audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                    // state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing list or repeat mode counts as OFF, so the cycle runs OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built; -1 marks an item not
        // built that way and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Without the right to write settings the system settings screen comes first;
                    // with it, the storage permission check follows directly.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_PERMISSION_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_PERMISSION_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_PERMISSION_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_STORAGE_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = getListeningToText(track);
                            // An item with no usable text falls back to "listening to" plus the
                            // station name.
                            String extraText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getStationName(this, stationId))
                                    : text;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog for
                        // that dialog starts the actual lookup.
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Download-then-play applies only to cacheable items that are not live
                    // streams.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one and overwrite each other.
                        int requestCode = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String tempTitle = track.title;
                        Intent intent = new Intent("com.ElreRio.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.ElreRio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            intent.putExtra("com.ElreRio.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1591455519_f14126de05_PlaylistManager.getPrefix());
                        if (tempTitle != null && !tempTitle.isEmpty()) {
                            intent.putExtra("com.ElreRio.extra.TITLE", tempTitle);
                        }
                        // A PendingIntent that reloads this screen's saved playlist travels with
                        // the play intent, alongside the playlist id and manager prefix.
                        Intent managerIntent = Shoutcastradio_1591455519_f14126de05_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1591455519_f14126de05_playlist.json");
                        intent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay and the
                            // play PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ElreRio.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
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
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Plain download without autoplay, again directly or through a DOWNLOAD
                        // intent depending on whether the cache service is held.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ElreRio.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current index of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Cancels the track when it is the current one. With a bound cache service, its
                    // item value is reset to 0 and the list redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.cancelCurrentTrack();
                        if (audioCacheService != null) {
                            // The cache item value for the row's URI is reset to 0 whenever a
                            // cache service is held, whether or not the track was current; rows
                            // are redrawn only when something changed.
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(position), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes the cached file directly or through a DELETE intent when the
                        // cache service is not held.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ElreRio.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guard let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1591455519_f14126de05_activity_title);

        // The controls stub is inflated before the buttons are looked up, so play, pause and stop
        // in radio_controls can be found; NO_ID leaves the inflated root with the id from its own
        // layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station id is resolved only when none was set.
        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        boolean trackInfoPending;
        // On recreation the track info state, status text and refresh flags come back from the
        // bundle; a saved pending item also counts as track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The explicit track is honoured only on a fresh start, so a rotation does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch plays automatically unless the activity was opened from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded from its saved file, otherwise
        // one is built straight from the resource arrays and shown. If the manager is busy, its
        // pending broadcast will deliver the list instead.
        if (!Shoutcastradio_1591455519_f14126de05_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1591455519_f14126de05_track_types,
                    R.array.Shoutcastradio_1591455519_f14126de05_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed while the track info dialog is showing or
                // pending.
                final long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1591455519_f14126de05/radio_playlist_42";
                expander = expander.addTracks(this, R.array.Shoutcastradio_1591455519_f14126de05_track_files,
                        R.array.Shoutcastradio_1591455519_f14126de05_track_titles,
                        R.array.Shoutcastradio_1591455519_f14126de05_track_descriptions, R.array.Shoutcastradio_1591455519_f14126de05_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A fresh start recomputes expandability, while recreation keeps the restored flags;
            // an expansion already running shows refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1591455519_f14126de05_track_types, R.array.Shoutcastradio_1591455519_f14126de05_track_files);
            }
            if (Shoutcastradio_1591455519_f14126de05_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The info dialog clears showingTrackInfo on OK and on cancel so it is not restored after
     * recreation. Cancelling the progress dialog cancels a running lookup, forgets its item and
     * removes the dialog; with no task, nothing is reset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * The share item is forced into the action bar or removed. The refresh item is kept and
     * remembered only when needRefreshAction is set, and deferred progress is shown once it
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and stops blinking; unbinding and receiver removal already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    /**
     * Returning false lets the superclass handle the item too; the shuffle items do so even after
     * changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeat;
        boolean handled;
        switch (item.getItemId()) {
            // The goto_current_track item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshList can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items change nothing without a playlist and leave the item to the
                // superclass.
                if (playlist != null) {
                    newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // With a current track, the service's now-playing text is used unless it is empty
                // or the no_track text, and a remote item's URI is appended; otherwise the local
                // list's current item is described.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (!(playingText == null || playingText.length() <= 0
                            || playingText.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (!(text.length() == 0)) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }

                String extraText;
                if (text.length() != 0) {
                    extraText = text;
                } else {
                    extraText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedForConfigChange = false;
    }

    /**
     * Each info section is shown only when its string is non-empty, and the description scroll
     * offset is reapplied by a post after layout. For the progress dialog this is where the lookup
     * starts.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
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
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // With no pending item the removal is posted, so it runs after this prepare call
                // returns and the dialog is shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // A live stream is resolved by TrackResolver only when its URI differs from
                // lastBadHtml; otherwise an object built from this activity and the item is posted
                // to handler at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackResolver streamTask = new TrackResolver(new Shoutcastradio_1591455519_f14126de05$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else if (handler != null) {
                        handler.post(new Shoutcastradio_1591455519_f14126de05$17(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Shoutcastradio_1591455519_f14126de05$16(this, item);

                    // Bundled assets are read through a file descriptor. Example: folder "music"
                    // and URI "a.mp3" open "music/a.mp3"; an empty folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileUri = item.uri;
                            String folderPath = playlist.folder;
                            if (!(folderPath == null || "".equals(folderPath))) {
                                fileUri = folderPath + "/" + fileUri;
                            }
                            assetTask.execute(getAssets().openFd(fileUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(getString(R.string.audio_error_getting_track_info,
                                                item.uri));
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is examined from its URI by UrlInfoTask.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The ringtone is set with the stored index only when the first result is a grant; the pending
     * request is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on restart: an EXPANDED status expands it again, a
     * SAVED status reloads it with a one-day maximum age (24*60*60*1000 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Shoutcastradio_1591455519_f14126de05_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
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

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and player type 3 unless a binding exists or is in progress;
     * each receiver is registered only while its field is null, and onStop nulls them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ElreRio.audio.action.START", null, Shoutcastradio_1591455519_f14126de05.this,
                    AudioService.class);
            intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Reflects the service state at once when the connection already exists from an earlier
        // start.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds, unregisters the three receivers and drops cached views so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1591455519_f14126de05_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        hideRefreshAction();
    }

    /**
     * A toolbar theme of -1 leaves the controls background alone; the color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTheme, int color) {
        if (toolbarTheme != -1) {
            toolbarColor = toolbarTheme;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results: a loaded or expanded list replaces the local one, a
     * missing saved list triggers expansion, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. Afterwards, isSameAs would compare
                // the service's list with the newly loaded one instead of the list this screen
                // showed.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is fixed to OFF, while the shuffle mode is read before the field is
                // replaced, so the previous list's mode carries over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1591455519_f14126de05_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The loaded list is shown, then saved back to the same file.
                    refreshList();
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or one too old, so the list is built again by expansion.
                expandPlaylist();
            } else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Shoutcastradio_1591455519_f14126de05_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No UI action required
            } else if ("com.ElreRio.Shoutcastradio_1591455519_f14126de05.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant of the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service is not playing this screen's list, including
     * when no service is held.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                // The state string is turned into the enum by name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets position to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);

                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updateControls(true);

                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update current option in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                String uiText;
                // An empty text becomes no_track; a real text becomes empty while the service is
                // stopped and the title is not already no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        uiText = "";
                    } else {
                        uiText = nowPlayingText;
                    }
                } else {
                    uiText = getString(R.string.no_track);
                }

                setTrackTitle(uiText);
            } else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes arrive through the state and text broadcasts.
            } else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * current track; it returns whether anything changed so onPostExecute redraws once. The radio
     * field must be set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Shoutcastradio_1591455519_f14126de05 radio;

        @Override
        protected Boolean doInBackground(Void... arguments) {
            boolean change = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // own tells whether caching is enabled and queue whether automatic download is;
                // with caching off, downloaded records are treated as missing files.
                boolean own = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item is the comparison
                    // target, so no row counts as current.
                    AudioItem info = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem track = radio.playlist.getItem(trackIndex);
                        if (track != null) {
                            String mediaUri = track.uri;
                            boolean current = track.isSameAs(info);
                            if (radio.audioCacheService.containsItem(mediaUri)) {
                                CacheItem fileItem = radio.audioCacheService.getItem(mediaUri);
                                // A record flagged as downloaded loses the flag when its file is
                                // missing or caching is off; a DOWNLOADED state without the flag
                                // gains it if the file exists, otherwise the state drops to NONE.
                                if (fileItem.downloaded) {
                                    if (!(own && radio.isCachedFileAvailable(fileItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(mediaUri, false);
                                        change = true;
                                    }
                                } else if (fileItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (own && radio.isCachedFileAvailable(fileItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(mediaUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                CacheItem.CacheState state = fileItem.state;
                                // Queued cacheable non-live items are requested again when
                                // auto-download is on; a PLAYING or STREAMING record that is not
                                // the current track of this list is set to STOPPED.
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
                                    radio.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && current) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                    change = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; rows needing no
                    // change are skipped by continue.
                    int count = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem track = radio.playlist.getItem(trackIndex);
                        if (track != null) {
                            String mediaUri = track.uri;
                            if (radio.audioCacheService.containsItem(mediaUri)) {
                                CacheItem fileItem = radio.audioCacheService.getItem(mediaUri);
                                if (fileItem.downloaded) {
                                    if (own && radio.isCachedFileAvailable(fileItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(mediaUri, false);
                                } else {
                                    if (fileItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (own && radio.isCachedFileAvailable(fileItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(mediaUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            }
            return change;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a pass that was not cancelled and changed something.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
