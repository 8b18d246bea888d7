/*
 * Shows one station list in a RecyclerView and drives a bound AudioService, sending commands as
 * startService intents and updating the controls from the service's local broadcasts. The list
 * comes from one of two places. onCreate builds it directly from the resource arrays, or it asks
 * Radio138511_PlaylistManager to load or expand it, and the manager answers through
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both, so the playlist and audioService fields are shared across all of these callbacks.
 * Autoplay is resolved by whichever of refreshList or audioConnection.onServiceConnected first
 * runs with both a playlist and a bound service. Context-menu actions set sounds through a
 * two-step permission flow, manage cached downloads, or open a track info dialog filled by
 * background lookups.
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
 * Implements the adapter's row click and row context-menu callbacks, so taps on list rows reach
 * onItemClick and onCreateItemContextMenu. The View click listener serves the transport and mode
 * buttons in the inflated control bar.
 */
public class Radio138511 extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{

    /**
     * Dialog ids passed to showDialog, and switched on in onCreateDialog and onPrepareDialog.
     * DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts a lookup, and
     * DIALOG_SHOW_TRACK_INFO shows the result.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultStationId. It is read only
     * to build the fallback share text from the station name.
     */
    int stationIndex = -1;
    /**
     * This field and pendingRingtoneTrack are always set together and reset to -1 together,
     * whenever the permission flow finishes, is refused or is cancelled.
     */
    private int pendingPermissionType = -1; // sound type waiting for a permission
    private int pendingRingtoneTrack = -1; // track waiting for a permission
    private int toolbarSwatchColor;
    /**
     * Overwritten from PodcastPreferences on every onStart. This field is separate from the
     * audioService.playerType values this screen assigns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The item whose info dialog is still loading. onSaveInstanceState writes it as a parcelable,
     * so after recreation onCreate sees it and loads the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, kept so that onDestroy and cancelling the progress dialog can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup failed. It is written by the resolver's error
     * callback and read through isNewHtml on the main thread, hence volatile. A matching URI skips
     * the network and shows empty info.
     */
    volatile String lastErrorHtml;
    /**
     * One Toast is reused by showToast, so rapid mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Default tint for the control bar. applyToolbarColor replaces it once a theme or swatch color
     * is known.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending becomes true as soon as
     * bindService is called and stays true until onStop. onStop unbinds when either flag is set,
     * because the connection is registered from the bindService call onward, even before it
     * connects.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the row context menu. onCreateItemContextMenu adds an item only when
     * its switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Toggled by the blinker's runnable so that the elapsed time flashes while playback is paused.
     */
    private boolean blinkState = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Row index to start from the launching intent's AutoPlayTrack extra, read only on a fresh
     * start. It is reset to -1 after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh start that did not come from a notification. It makes the first bind or
     * list refresh start track 0 when the service is idle.
     */
    private boolean shouldAutoPlay;
    /**
     * True when the resource arrays need the playlist manager, that is, when Playlist.isExpandable
     * says so. The list is then loaded or expanded by the manager service instead of being built
     * in onCreate, and it is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set together with playlistExpandable and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressStartPending;
    private int displayRotation = -1;
    /**
     * Static, so one reachability checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private static boolean firstLaunch = true;
    /**
     * The playlist this screen shows. It is replaced as a whole on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and by the service's own instance on connect when both describe the same
     * list.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio138511.CacheSyncTask cacheTask;
    /**
     * Set when cacheConnection connects. While it is null, cache actions start AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHandle playlistLoader;
    /**
     * True while the info dialog is meant to be open. It is saved across recreation and cleared by
     * the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether a stopped player may blank the title.
     */
    private String statusText;
    /**
     * The button and text views are looked up lazily. trackTitleView and seekBar are nulled in
     * onStop, and trackTitleView also in playTrack, to force a fresh lookup and title write.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Null until the options menu is created, and null for good when needRefreshAction removes the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The snapshot shown by the info dialog. showTrackInfo fills these fields, onPrepareDialog
     * reads them, and they survive recreation through the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        // -1 means no swatch was found. The control bar background changes only for a real swatch,
        // but applyToolbarColor always runs with the fallback color so that icons and text get a
        // color either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlContainer != null) {
                controlContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(fallbackColor);
    }

    private final static String getEventName() {
        // Lower-casing the literal gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getSoundTypeName(int type) {
        // Any type other than 1, 2 or 4 throws. Context-menu group 3 (alarm) is therefore mapped
        // to type 4 before it reaches setAsRingtone, which calls this method.
        int resid = R.string.ringtone;
        switch (type) {
            case 1: resid = R.string.ringtone; break;
            case 2: resid = R.string.notification_sound; break;
            case 4: resid = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resid);
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null URI that differs from the last failed one. A null URI yields
        // false, so it is handled like a URI that already failed and gets empty info without a
        // network call.
        return html != null && !html.equals(lastErrorHtml);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the repeat and shuffle modes. It is separate from
        // the activity-private getPreferences store used for the list position.
        return getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, falling back to 0 when no row is fully visible
            // (NO_POSITION). Nothing is written when the layout manager is not set up yet.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        // Along with the scroll position, records the playlist's playback state
                        // name and current index.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Order of preference: the activity's playlist, then the service's shuffle mode, then
     * SEQUENTIAL. This lets a mode survive a playlist replacement, because callers read it before
     * assigning the new list.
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

    private void refreshList() {

        // Called before the RecyclerView exists, it does nothing at all.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its row click and context-menu
        // listener. Later calls only swap the playlist into the existing adapter, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio138511);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start playing a track. Autoplay takes precedence over shouldAutoPlay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                // Starts only when the service is stopped, or paused on a different playlist, so a
                // track of this list already playing or paused is never interrupted. Example: the
                // service is paused on this same list, so nothing starts, but autoPlayTrack is
                // still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            shouldAutoPlay = false;
        }

    }

    private void startRefreshAnimation() {
        // The refresh item shows progress through its expanded action view. Without the menu item
        // the request is parked in progressStartPending and replayed when the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the pending flag even without a menu item, so a stopped refresh is not replayed
        // later by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon when shareActionEnabled is set, and
        // removed from the menu otherwise.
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

        // The refresh item exists only for manager-backed playlists. Any animation requested
        // before the menu existed starts now, because the item has only just been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by the stream URI for remote items. Example: title "Song" on a remote
                // item with URI u gives listening_to("Song") + " " + u. Without a current track
                // the playlist's current item is used, and the station name is the last fallback.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningToText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the selection also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only once a playlist exists, and otherwise also fall through to
            // super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
                // The stop request goes through the service's own stop action intent instead of a
                // direct call, and is reported handled even when no service is bound.
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, so that the rebuilt list can scroll
                // back through restoreListPosition, and then starts a re-expansion from the
                // resources.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Writes the mode to the service, the activity's playlist and the REPEAT_MODE preference. A
     * toast appears only with a message: the repeat indicator passes one and the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgOverride) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (msgOverride != null && msgOverride.length() > 0) {
            showToast(msgOverride);
        }
    }

    /**
     * The activity's playlist and the service's playlist may be different objects, so both are
     * updated before PLAYLIST_MODE is stored. A toast appears only when msgOverride is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String msgOverride) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist playlistForService = null;
        if (audioService != null) {
            playlistForService = audioService.getPlaylist();
        }
        if (playlistForService != null) {
            playlistForService.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                ed.commit();
            }
        }
        if (msgOverride != null && msgOverride.length() > 0) {
            showToast(msgOverride);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request codes are the menu types 1, 2 and 3 that setSoundWithPermission passes to
        // requestPermissions. Code 3 (alarm) maps to sound type 4 here. Example: granting code 3
        // calls setAsRingtone(track, 4).
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneTrack, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneTrack, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneTrack, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        // Cleared after every result, granted or not, and also after codes handled by super.
        pendingPermissionType = -1;
        pendingRingtoneTrack = -1;

    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no separate write-settings grant exists, so access is assumed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers dismissal by back or by touching outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First permission step, used when the app may not modify system settings. The positive button
     * opens the system page for this package with request code 50, and onActivityResult checks
     * again and resumes through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int pendingType, int pendingTrack) {
        pendingPermissionType = pendingType;
        pendingRingtoneTrack = pendingTrack;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private void setSoundWithPermission(int type, int trackNumber) {
        // If permission has not been granted, ask for it. Save the current values for onRequestPermissionsResult().
        pendingPermissionType = type;
        pendingRingtoneTrack = trackNumber;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the explanation is shown first and the request
            // is sent only from its positive button. Otherwise the request goes out directly with
            // the type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Radio138511.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Storage is already granted, so the same type mapping as onRequestPermissionsResult
            // is applied immediately: 1 to 1, 2 to 2, and 3 to 4.
            switch (type) {
                case 1: setAsRingtone(trackNumber, 1); break;
                case 2: setAsRingtone(trackNumber, 2); break;
                case 3: setAsRingtone(trackNumber, 4); break;
            }
            pendingPermissionType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Each menu item carries the action as its group id and the row index as its item id,
        // which onContextItemSelected decodes. The track info item is added only when the row has
        // an item.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio. The notification, alarm and share items depend
            // only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        boolean changed = false;
        // The item id carries the row index. -1 marks an item not built by
        // onCreateItemContextMenu, and it goes to super.
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int context = item.getGroupId();
        Intent svcIntent = null;
        String message = null;

        switch (context) {

            // ringtone
            case 1: {
                // Each sound type needs write-settings access first (API 23 and later), then
                // storage access. The types are passed as 1, 2 and 3, and later mapped to the
                // sound types 1, 2 and 4.
                if (ringtoneEnabled) {
                    //noinspection PointlessBooleanExpression,ConstantConditions
                    if (false || canWriteSettings()) {
                        setSoundWithPermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                break;
            }

            // notification sound
            case 2: {
                if (notificationEnabled) {
                    //noinspection PointlessBooleanExpression,ConstantConditions
                    if (false || canWriteSettings()) {
                        setSoundWithPermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                break;
            }

            // alarm sound
            case 3: {
                if (alarmEnabled) {
                    //noinspection PointlessBooleanExpression,ConstantConditions
                    if (false || canWriteSettings()) {
                        setSoundWithPermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                break;
            }

            // share
            case 4: {
                // Shares the tapped row, not the playing track. An item with neither title nor URI
                // gives empty text, which falls back to the station name. A missing item shows an
                // error, and no share sheet opens.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            message = getListeningToText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            message = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (message != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // track info
            case 6: {
                // Only records the item and shows the progress dialog. onPrepareDialog for
                // DIALOG_GET_TRACK_INFO starts the actual lookup from pendingTrackInfoItem.
                AudioItem ae = null;
                if (playlist != null) {
                    ae = playlist.getItem(track);
                    if (ae != null) {
                        pendingTrackInfoItem = ae;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // download, then play
            case 11: {
                // Queues a download of a cacheable, non-live item together with a PendingIntent
                // that asks AudioService to play this row. The row index, playlist id, manager
                // prefix, title, and a second PendingIntent for a playlist load all travel in its
                // extras.
                if (playlist != null) {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null && ae.isCacheable() && !ae.type.isLiveStream()) {
                        // IdGenerator supplies distinct request codes, so this PendingIntent and
                        // the load PendingIntent are not merged with earlier ones that share the
                        // same intent.
                        int alarmId = IdGenerator.next();

                        // Playback intent handed to the cache service for when the download finishes.
                        Intent svcAlarm = new Intent("com.ElreRio.audio.action.PLAY", null, this, AudioService.class);

                        svcAlarm.putExtra("com.ElreRio.extra.TRACK_INDEX", track);
                        svcAlarm.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);

                        Playlist scratchPlaylist = playlist;
                        if (scratchPlaylist != null) {
                            svcAlarm.putExtra("com.ElreRio.extra.PLAYLIST_ID", scratchPlaylist.id);
                        }

                        svcAlarm.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio138511_PlaylistManager.getActionPrefix());

                        String title = ae.title;
                        if (title != null && !title.isEmpty()) {
                            svcAlarm.putExtra("com.ElreRio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio138511_PlaylistManager.createLoadIntent(this, "Radio138511_playlist.json");
                        PendingIntent piLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        svcAlarm.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", piLoad);

                        PendingIntent pi = PendingIntent.getService(this, alarmId, svcAlarm, 0);
                        // With the cache service unbound it is started with a DOWNLOAD intent that
                        // carries the autoplay PendingIntent. Otherwise the bound service's
                        // download method gets the same PendingIntent.
                        if (pi != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElreRio.extra.FROM_URI", ae.uri);
                                intent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
                                intent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            } else {
                                audioCacheService.download(ae.uri, false, true, pi);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // download
            case 12: {
                // Download without playback. When the cache service is unbound, svcIntent is only
                // built here and is started after the switch.
                if (playlist != null) {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null && ae.isCacheable() && !ae.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            svcIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.ElreRio.extra.FROM_URI", ae.uri);
                            svcIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.requestDownload(ae.uri);
                        }
                    }
                }
                break;
            }

            // cancel download
            case 13: {
                // Cancelling needs the bound cache service, so nothing happens while it is
                // unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null) {
                        audioCacheService.cancelDownload(ae.uri);
                    }
                }
                break;
            }

            // play
            case 14:
            // Groups 14 and 15 both start playback of the row.
            case 15: {
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // pause
            case 16: {
                // Pauses only when the row is the current track of the playlist the service is
                // playing, so a pause on another row is ignored. Auto-resume is turned off first.
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                    boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(track);
                    if (isSameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent iStop = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(iStop);
                    }
                }
                break;
            }

            // stop
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                    boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(track);
                    if (isSameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(iStop);
                    }
                }
                break;
            }

            // remove from cache
            case 18: {
                // For the current track the player is released through cancelCurrentTrack before
                // the cache value is reset to 0, and the list refreshes even when no cache service
                // is bound. For other rows both steps need the bound cache service.
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                    boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(track);
                    if (isSameTrack) {
                        // Release the player first when this is the current track.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.cancelCurrentTrack();
                        if (audioCacheService != null) {
                            String assetUri = playlist.getUri(track);
                            audioCacheService.setItemValue(assetUri, 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            String assetUri = playlist.getUri(track);
                            audioCacheService.setItemValue(assetUri, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter holder = recyclerView.getAdapter();
                        if (holder != null) {
                            holder.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // delete
            case 19: {
                // Deletes the row's cached file, either by a DELETE intent when the cache service
                // is unbound or by a direct call when it is bound.
                if (playlist != null) {
                    AudioItem ae = playlist.getItem(track);
                    if (ae != null) {
                        if (audioCacheService == null) {
                            svcIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.ElreRio.extra.FROM_URI", ae.uri);
                        } else {
                            audioCacheService.deleteCachedFile(ae.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);

        }

        // Only the download and delete groups leave an intent here, and only when the cache
        // service was unbound.
        if (svcIntent != null) {
            startService(svcIntent);
        }

        // Every group this switch handles reports true, even when a switch was off or the row had
        // no item.
        return handled;

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138511_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Registered in onStart and unregistered in onStop, so it sees service broadcasts only while
     * the screen is visible. Every broadcast is dropped unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {

                String sAction = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                // The service must send a STATE extra that names a PlaybackState constant, because
                // valueOf throws for null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sAction);

                switch (state) {

                    // Stopped resets the seek bar and the time to 0:00, shows play, and stops the
                    // blink with the time left visible. The title is cleared unless it already
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the service's now-playing text and the pause button before
                    // any position arrives, with the position reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi restarts the once-a-second progressUpdater chain for
                        // the new playing state.
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                }

                // Every state change redraws all rows, so row indicators follow the service.
                RecyclerView.Adapter holder = recyclerView.getAdapter();
                if (holder != null) {
                    holder.notifyDataSetChanged();
                }

            }

            else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0. It moves the seek bar when one is
                    // cached and always updates the time text.
                    int pos = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }

            else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped and a real title is shown is replaced by "", which blanks the
                // title. Example: Stopped with statusText "Song" gives "".
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            }

            else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                // Service errors are shown in place of the track title.
                if (s != null) {
                    setTrackTitle(s);
                }
            }

        }

    }

    /**
     * Builds the share text as listening_to(text). Example: title "T", album "A", year "1999", no
     * artist gives "T (A, 1999)". Title "T" with artist "B" gives "T (B)". Remote items get a
     * space and their URI appended. Without a title the URI alone is used. An empty text (for
     * example a null item) gives "" rather than listening_to("").
     */
    private String getListeningToText(AudioItem item) {

        String text = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // All three parts present are joined in album, artist, year order. Example: title
                // "T", album "A", artist "B", year "1999" gives "T (A, B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";

    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the current
     * playlist and are handed to the service. A NOT_LOADED result triggers expansion from the
     * resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isPlaying = false;

            if ("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // The service should follow the new list when it holds no playlist, or holds
                    // the same list as before.
                    isPlaying = p == null || p.isSameAs(playlist);
                }

                repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the new list inherits the old
                // list's shuffle mode. Repeat always restarts at OFF.
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio138511_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist carries the current track over. refreshList then
                    // redraws and may autoplay, and savePlaylist writes the loaded list back
                    // through the manager.
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        // audioService cannot be null here, because isPlaying can only become true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Once the list is adopted, a paused player for this list resumes the blinking
                    // time display that a new screen would otherwise not show.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved list the playlist is rebuilt from the resource arrays, which
                // leads to a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a loaded list, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    isPlaying = p == null || p.isSameAs(playlist);
                }

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio138511_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.ElreRio.Radio138511.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING stops the refresh animation, and other error
                    // statuses leave it running.
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }

        }

    }

    // Hands the reloaded playlist to the service, carrying over the current track index when possible.
    private void updateServicePlaylist(Playlist newIServicePlaylist) {
        // Callers assign the playlist field first, so on the usual path playlist and the new list
        // are the same object.
        if (audioService != null && newIServicePlaylist != null) {
            Playlist oldIServicePlaylist = audioService.getPlaylist();
            if (oldIServicePlaylist != null) {
                Playlist.validateState();
                // When the service's old list is not equal to the new one and is not the same list
                // either, the service keeps its playlist and this method returns. When they are
                // the same list, the current track is located in the new list.
                if (!oldIServicePlaylist.equals((Object) playlist)) {
                    if (!oldIServicePlaylist.isSameAs(newIServicePlaylist)) {
                        return;
                    }
                    int oldIndex = oldIServicePlaylist.getCurrentIndex();
                    // The old index is kept only while it still points at the service's current
                    // item. Otherwise the new list is searched by item, then by URI. Example: the
                    // service plays URI u at old index 2 and u sits at index 5 in the new list, so
                    // the new list's current index becomes 5.
                    if (oldIndex == -1 || !AudioItem.areSame(oldIServicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newIServicePlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newIServicePlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // A missing match (-1) or an out-of-range index leaves the new list's current
                    // index as built.
                    if (newIServicePlaylist.isValidIndex(oldIndex)) {
                        newIServicePlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the service's playback state into the new list, so rows draw the right
                // play or pause state at once.
                newIServicePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newIServicePlaylist);
            audioService.playerType = 3;
        }
    }

    private void loadPlaylist(long maxAgeInMillis) {
        // The manager decides from maxAgeInMillis whether the saved file is recent enough. Callers
        // pass 0 or 86400000 (24 hours), and its answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ElreRio.Radio138511.PlaylistManager.action.LOAD", null, this,
                Radio138511_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138511_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138511.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio138511_PlaylistManager.class);
        // The manager's current playlist is set to a list built without addTracks that carries
        // only the name, source, modes and id. The manager fills it from the resource ids in the
        // extras, saves it, and broadcasts PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio138511/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id the inline-built list gets in
        // onCreate.
        expander.id = getClass().getName();
        Radio138511_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138511_track_files);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138511_track_titles);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138511_track_descriptions);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138511_track_types);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138511_playlist.json");
        intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content ad layout that onCreate uses.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the service reference dropped, so that late
        // callbacks do not act through a destroyed activity. The blinker is stopped so that it
        // stops toggling the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed. An expanded list is expanded again, and a
        // saved list is reloaded if it is at most a day old.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Radio138511_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause so that the next refreshList can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // Every key written here is read back in onCreate. The scroll offset is taken from the
        // live dialog view only while the dialog is shown, and otherwise the last stored offset
        // stays in the fields.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);

    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio138511_activity_title);

        // The control bar is a ViewStub filled with radio_controls. With an inflated id of NO_ID
        // the inflated root keeps its own id, so the buttons below are found inside it by their
        // ids.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler, because it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStationId(this);
        }

        // A restored info dialog or a pending lookup makes onCreate load the playlist with a zero
        // age limit instead of a day.
        boolean startPlaying = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            startPlaying = showingTrackInfo;
            lastErrorHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // Track info is still being fetched, so load the playlist without delay.
                startPlaying = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The last status text is put back into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start. After recreation it is
            // -1, so a rotation does not restart playback.
            autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested from it. Otherwise the
        // playlist is built right here. When a load is already running, its broadcast will deliver
        // the list, and onCreate only restores the menu flags and the animation.
        if (!Radio138511_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio138511_track_types, R.array.Radio138511_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !startPlaying) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // The playlist is built directly from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio138511/radio_playlist_20";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio138511_track_files,
                        R.array.Radio138511_track_titles,
                        R.array.Radio138511_track_descriptions, R.array.Radio138511_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedState == null) {
                // After recreation these flags were already restored from the saved state, so they
                // are recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio138511_track_types, R.array.Radio138511_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A restart during an expansion resumes the spinner. It is parked as pending until the
            // menu exists.
            if (Radio138511_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its color from the toolbar theme.
        applyToolbarColor(-1);

    }

    @Override
    public void onStart() {

        super.onStart();
        // Refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending prevents a second bindService while a first bind has not connected. The
        // START intent carries the player type extra 3.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent svcIntent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
                svcIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so each start registers it once more.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElreRio.Radio138511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElreRio.Radio138511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound, and then runs again from onServiceConnected.
        updatePlaybackUi();

    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Radio138511_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only bindPending is set covers a bind that never connected. Both flags
        // are cleared, so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // Dropping these views forces a fresh lookup, and a fresh title write in updatePlaybackUi,
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears a pending animation request, so a restart does not show a stale spinner.
        stopRefreshAnimation();

    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ElreRio.Radio138511.PlaylistManager.action.SAVE", null, this,
                Radio138511_PlaylistManager.class);
        intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138511_playlist.json");
        // The playlist reaches the manager through its static setCurrentPlaylist, not through the
        // intent, so it must be set before startService.
        Radio138511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binding the cache service selects the shared "audio_cache.dat" and then merges this screen's
     * own "Radio138511_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Once connected, the shared cache file is selected before this screen's own file is
            // merged into it.
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138511_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and playlistLoader. audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder svc) {
            // After the service reference is taken, the controls are refreshed to its current
            // state.
            audioService = (AudioService) ((ServiceBinder) svc).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Resume blinking if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getPlaybackState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service already holds a non-empty copy of the same list, the activity
            // adopts the service's instance, so both share one current index and playback state.
            // When the service has no list or an empty one, it gets this screen's list.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter holder = recyclerView.getAdapter();
                        if (holder != null) {
                            ((AudioListAdapter)holder).setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Autoplay takes precedence over shouldAutoPlay. It never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        // Both requests are cleared after one attempt, so a later reconnect does
                        // not start playback again.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Compares the service's playlist with this screen's by isSameAs. False whenever either side
     * is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist.isSameAs(p);
        }
        return isPlayingThisPlaylist;
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the bound cache service to resolve the file path. A null or empty name counts as
        // missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the elapsed-time view between visible and invisible. After stop() the
     * callers set it back to VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, on the seek bar when one is
     * cached and otherwise on the time view. A position of -1 means none, and 0:00 is shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlaybackUi() {
        // Acts only when the service is playing this screen's list, so another list's playback
        // leaves these controls alone.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when no title view is cached. playTrack and onStop
                // null that field to force a new write.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The pending update is removed before reposting, so repeated calls keep a
                        // single update chain.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private final void playTrack(int trackNumber) {

        if (playlist != null) {
            // The local index moves even when no service is bound, so the row highlight changes
            // before playback starts.
            playlist.setCurrentIndex(trackNumber);
        }

        RecyclerView.Adapter holder = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (holder != null) {
            // The item comes from the adapter, so a row outside the adapter's list gives no item
            // and starts nothing.
            audioItem = (AudioItem)((AudioListAdapter) holder).getItem(trackNumber);
        }

        if (audioItem != null && audioService != null) {

            // The service gets this playlist and the row index through the play action intent. The
            // cached title view is dropped so the next UI update writes the new title.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            trackTitleView = null;

            // An unbound service is bound with the same play intent. Otherwise the controls
            // refresh at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }

    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes the playlist's current index, or index 0 when there is no playlist.
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", trackNumber);
                    svcIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case R.id.prev: {
                // Previous and next go to the service only when it plays this list. Otherwise they
                // just move the local selection and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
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
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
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
            }
            case R.id.indicator_shuffle: {
                // The shuffle indicator toggles between the two modes, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A
                // missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    private void updateControls(boolean isPlaying) {

        // Playing on another list counts as not playing here, so play stays visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible. The stop button is left as it is.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it survives into the saved state
        // and is restored in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    void showTrackInfo(final AudioItem item, final ListenerStats info) {

        // The lookup is cleared at once, but the dialog work is posted to the main-thread handler,
        // because lookup callbacks may call this from elsewhere.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    // Only null or the shared ListenerStats.empty() instance counts as no info,
                    // because the comparison is by reference. The dialog then shows just the item
                    // title and description.
                    if (info == null || info == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // The stats block has five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate. A non-zero streamStatus
                        // counts as online.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    // Only title, stats and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top. Only recreation restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);

                }

            });

        }

    }

    /**
     * The steps of showTrackInfo that ShowTrackInfoCallback runs around filling the fields: the
     * lookup is over, the dialog opens at the top, and onPrepareDialog fills its views.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void bindTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    @Override
    protected void setContentView() {
        // Every screen of this activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // The base class prepares the dialog first.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_SHOW_TRACK_INFO: {

                // Needs the view created in onCreateDialog. Each section below shows its heading,
                // divider line and text only when its field is not empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView _scrollView = scrollView;
                                // The scroll is posted so it runs after the dialog's layout.
                                // Scrolling before layout would have no content height to move
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }

                break;

            }

            case DIALOG_GET_TRACK_INFO: {

                // Android calls onPrepareDialog on every showDialog, so each show starts a new
                // lookup for the pending item.
                AudioItem item = pendingTrackInfoItem;

                if (item != null) {

                    // Live streams use TrackResolver. A URI equal to lastErrorHtml skips the
                    // network and shows empty info. Assets use AssetInfoTask and other URIs use
                    // UrlInfoTask.
                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {

                            // Kept set so that a recreation during the lookup can restart it from
                            // the saved state.
                            pendingTrackInfoItem = item;

                            TrackResolver.FetchListener r =
                                new TrackResolver.FetchListener() {

                                    @Override
                                    public void onResolved(ListenerStats info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onResolveError(String uri, int code) {

                                        // Records the failed URI, so the next request for it goes
                                        // straight to empty info through isNewHtml.
                                        lastErrorHtml = item.uri;
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                    Toast.makeText(Radio138511.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                }

                                            });
                                        }

                                    }
                                };

                            TrackResolver t = new TrackResolver(r);
                            // Stored before execute, so that cancelling the progress dialog can
                            // reach the task.
                            trackInfoTask = t;
                            t.execute(item.uri);

                        } else {

                            // Current URL has already failed.
                            showTrackInfo(item, ListenerStats.empty());

                        }

                    } else {

                        pendingTrackInfoItem = item;

                        TrackInfoCallback r =
                                new TrackInfoCallback() {

                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        // Tags are not shown: the dialog gives the item's title
                                        // and description. A null info (no tags read) takes the
                                        // error path.
                                        if (info != null) {
                                            showTrackInfo(item, ListenerStats.empty());
                                            return;
                                        }

                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                    Toast.makeText(Radio138511.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                }

                                            });
                                        }

                                    }
                                };

                        if (item.isAsset()) {

                            AssetInfoTask u = new AssetInfoTask(r);
                            trackInfoTask = u;

                            try {
                                String assetPath = item.uri;
                                // Asset URIs are relative to the playlist folder when it has one.
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                u.execute(afd);
                            } catch (IOException ioe) {
                                // A missing asset closes the progress dialog and shows
                                // error_showTrackInfo_1.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Radio138511.this, R.string.error_showTrackInfo_1, Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }

                        } else {

                            UrlInfoTask t = new UrlInfoTask(r);
                            trackInfoTask = t;
                            t.execute(item.uri);

                        }

                    }

                } else {

                    // No pending item, for example after a cancel, closes the dialog with
                    // error_getting_item_info.
                    if (handler != null) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Radio138511.this, R.string.error_getting_item_info, Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                }

                break;

            }

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState read from it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // restored after recreation.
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

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the lookups report no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog creates a new one. The cancel handling only runs when a task
                        // is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }

        return dialog;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings page was opened. When access now
        // exists and a request is pending, the flow continues with the storage permission step.
        // Otherwise the request is dropped.
        if (requestCode == 50) {
            //noinspection PointlessBooleanExpression,ConstantConditions
            if (false || canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingRingtoneTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state. onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void applyToolbarColor(int toolbarColor) {

        // -1 asks for the toolbar theme's icon color. When the theme attribute does not resolve,
        // controlColor keeps its last value.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
                toolbarColor = ThemeUtils.getIconColor(themeColor);
                controlColor = toolbarColor;
            }
        } else {
            controlColor = toolbarColor;
        }

        controlTintColor = controlColor;

        // The tint color is the theme's accent, derived from controlColor, or controlColor itself
        // when there is no toolbar theme.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
            controlTintColor = ThemeUtils.getAccentColor(themeColor, controlColor);
        }

        // Play, pause, stop, the title and the elapsed time all take controlColor. Missing views
        // are skipped.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsRingtone(int trackPosition, int ringtoneType) {

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for type 1 only. Each failure shows its own toast. Example: type 2 on
        // a tablet without telephony still reaches SetRingtoneService.
        if (isExternalStorageMounted()) {

            AudioItem ringtone = null;
            if (playlist != null) {

                if (playlist.isValidIndex(trackPosition)) {
                    ringtone = playlist.getItem(trackPosition);
                }
                if (ringtone != null) {
                    if (!ringtone.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent pService = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the sound
                            // type in its extras.
                            pService.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", ringtone);
                            pService.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            pService.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(pService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having a phone. Otherwise any phone type
        // except NONE counts.
        boolean hasPhone = true; // unless otherwise noted
        if (tm != null) {
            int type = tm.getPhoneType();
            hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts. Read-only or shared storage fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and the
     * player's state, off the main thread. owner must be set before execute, because
     * doInBackground reads the owner's playlist and services on every step. The Boolean result
     * tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio138511 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean results = false;
            // Nothing is reconciled without both a playlist and a bound cache service, and the
            // result stays false.
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {

                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (this.owner.audioService != null) {

                    boolean isThisPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;

                    // For another playlist the rows are compared with AudioItem.empty(), so no row
                    // counts as the current item.
                    if (isThisPlaylist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int aSize = this.owner.playlist.size();

                    // The loop checks isCancelled on every row, so onStop's cancel ends it early.
                    for (int n = 0; n < aSize && !isCancelled(); ++n) {

                        AudioItem audioItem = this.owner.playlist.getItem(n);

                        if (audioItem != null) {

                            String assetUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (this.owner.audioCacheService.containsItem(assetUri)) {

                                CacheItem cacheItem = this.owner.audioCacheService.getItem(assetUri);

                                // A row marked downloaded loses the mark when caching is off or
                                // its file is gone. A row whose state says DOWNLOADED but is not
                                // marked gains the mark when its file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {

                                    // The cached file is gone.
                                    if (!(isCacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(assetUri, false);
                                        results = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (isCacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(assetUri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(assetUri, CacheItem.CacheState.NONE);
                                    }
                                    results = true;

                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live rows are
                                // requested. Rows left PLAYING or STREAMING that are no longer
                                // current are set to STOPPED.
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentItem)) {
                                    this.owner.audioCacheService.setStatus(assetUri, CacheItem.CacheState.STOPPED);
                                    results = true;
                                }

                            }

                            // The current row mirrors the player as STREAMING, PLAYING or PAUSED.
                            // A stopped player leaves its record unchanged through continue.
                            if (isThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setStatus(assetUri, newState);
                                results = true;
                            }

                        }

                    }

                } else {

                    // Without a bound audio service only the file marks are reconciled, and no
                    // playback states change.
                    int aSize = this.owner.playlist.size();

                    for (int n = 0; n < aSize && !isCancelled(); ++n) {

                        AudioItem audioItem = this.owner.playlist.getItem(n);

                        if (audioItem != null) {
                            String assetUri = audioItem.uri;
                            if (this.owner.audioCacheService.containsItem(assetUri)) {

                                CacheItem cacheItem = this.owner.audioCacheService.getItem(assetUri);

                                if (cacheItem.downloaded) {

                                    // A marked row whose file is still present needs no change and
                                    // skips the results flag.
                                    if (isCacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(assetUri, false);

                                } else {

                                    // Unmarked rows need work only when their state is DOWNLOADED.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(assetUri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(assetUri, CacheItem.CacheState.NONE);
                                    }

                                }
                                results = true;

                            }

                        }

                    }

                }

            } else if (this.owner.playlist != null) {

                AudioCacheService service = this.owner.audioCacheService;

            }

            return results;

        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean b = (Boolean)result;
            boolean changed = b.booleanValue();

            // Redraws the rows only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter holder = owner.recyclerView.getAdapter();
                    if (holder != null) {
                        holder.notifyDataSetChanged();
                    }
                }
            }

        }

    }

}
