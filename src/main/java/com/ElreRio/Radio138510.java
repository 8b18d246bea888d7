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
 * Serves as the click listener for the transport buttons and as both callbacks of
 * AudioListAdapter. Row taps go to playTrack. Row menus are built in onCreateItemContextMenu and
 * handled in onContextItemSelected.
 */
public class Radio138510 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

            /**
             * Static, so every instance of this screen shares one checker; isParentReachable asks
             * it with the "material" key.
             */
            private static AndromoActivity.ParentReachabilityChecker parentResolver =
                              new AndromoActivity.ParentReachabilityChecker();

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

private LocalBroadcastManager localBroadcastManager;

/**
 * Filled by showTrackInfo and read by onPrepareDialog to fill dialog 2. onSaveInstanceState stores
 * each one under its own key so the dialog can be rebuilt with the same text after the activity is
 * recreated.
 */
String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
/**
 * Vertical scroll offset of the description in dialog 2. It is captured in onSaveInstanceState
 * while the dialog shows, and it is reset to 0 whenever new track info arrives.
 */
int trackInfoScrollY;

/**
 * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
 * start the lookup, and it is parcelled under "GettingTrackInfo" so a lookup that is still pending
 * survives recreation.
 */
AudioItem pendingTrackInfoItem;

private CacheSyncTask cacheSyncTask;

/**
 * Receives the AudioService binding requested in onStart or playTrack. On connect it decides who
 * owns the playlist and may start autoplay.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's serviceReference; every later step checks
            // audioService for null, so an empty reference only skips the work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updateNowPlaying does nothing unless the service is already on this playlist, so
            // binding to a service that plays another list leaves the controls as they are.
            updateNowPlaying();
            // When the screen comes back to a paused track of this playlist, the elapsed time
            // starts blinking again, as a Paused broadcast would have made it do.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // Ownership rule: an empty service takes this playlist, and a service holding the same
            // list (isSameAs) keeps its own instance. The activity and adapter then switch to that
            // instance so both see one current index and one playback state. A service on a
            // different list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value this class puts in every PLAYER_TYPE extra
                    // it sends to the service.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track requested by the launch intent takes precedence over the start-up
                // autoplay of track 0. Both flags are cleared, so a later reconnect does not start
                // playback again. Nothing plays here while playlist is still null;
                // refreshPlaylistView handles autoplay once it arrives. It never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrackIndex is only set from the "AutoPlayTrack" extra on a fresh create,
                // so it is -1 after rotation.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Begin playing the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

/**
 * Receives the AudioCacheService binding. Once connected, the cache named audio_cache.dat is
 * selected and Radio138510_cache.dat is handed to startMergeAndDelete.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound and audioCacheService let the context menu actions talk to the cache
            // service directly; while it is null they fall back to sending intents.
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio138510_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceRef = null;
        }
    };

// Toggles the elapsed time display while playback is paused
private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView stays null until setTimeText first finds it, so ticks before then
            // change nothing. After that each tick flips the view between VISIBLE and INVISIBLE.
            if (timeCurrentView != null) {
                if (blinkHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag records which state was set last, so the next tick shows the time again
                // after hiding it.
                blinkHidden = !blinkHidden;
            }
        }
    });

/**
 * Refreshes the elapsed time once per second while playback runs. It reposts itself only while
 * isPlaying is true, so pausing or stopping ends the loop without explicit removal.
 */
private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar the bar moves as well and the repost goes through the bar.
                // Without one, only the time text changes and the repost goes through
                // timeCurrentView.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the time then
                    // shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio138510.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Same position reading as above for layouts that have no seek bar.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio138510.this.progressUpdater, 1000L);
                }
            }
        }
    };

@Override
    public final void onItemClick(int position) {

        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, is ignored so playTrack never sees it.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = analyticsEventName();
        String category = getActivityTitleForAnalytics();
    }

@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // An out-of-range position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            // A null item still gets the ringtone, sound and share entries under a generic header,
            // but no info entry.
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony reports a phone radio or cannot
            // tell.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

private AudioService audioService;
private AudioCacheService audioCacheService;
/**
 * serviceBound is true only while a connection is live. bindRequested is set as soon as
 * bindService is called, so onStart does not bind twice and onStop still unbinds when the
 * connection never arrived.
 */
private boolean serviceBound = false, bindRequested = false, cacheBound;

private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;

private SeekBar seekBar;
private TextView trackTitleView, timeCurrentView;
private ImageButton playButton, pauseButton, stopButton;
private View trackInfoView;
TrackInfoTask trackInfoTask;

/**
 * The stream uri kept here is compared by isNewHtml; a live stream whose uri equals it skips the
 * TrackResolver lookup. It is saved and restored under "LastBad7Html".
 */
volatile String lastBadHtml;
/**
 * playlistExpandable decides whether the playlist goes through the playlist manager service.
 * autoPlayOnStart is true only on a fresh create not launched from a notification and is cleared
 * once the first autoplay decision is made. retainingInstance is set in
 * onRetainCustomNonConfigurationInstance and cleared in onPause.
 */
private boolean playlistExpandable, autoPlayOnStart, retainingInstance;

/**
 * Switches for the row menu entries and the toolbar share action; with these values only the share
 * entries are offered.
 */
private boolean ringtoneEnabled = false,
                        notificationEnabled = false,
                        alarmEnabled = false,
                        shareEnabled = true,
                        shareActionEnabled = true,
                        blinkHidden = false;

/**
 * Mirrors the text of the track title view. It is saved and restored so the label survives
 * recreation, and it is compared with the no_track string to decide when to blank the title.
 */
private String statusText;
private final Handler handler = new Handler();

private static boolean sFirstLaunch = true;
/**
 * -1 means no station is chosen yet. onCreate fills it from StationNames.getDefaultStationId, and
 * the share paths use it to name the station when no track text exists.
 */
int defaultTitleRes = -1;

/**
 * pendingPermissionType and pendingPermissionTrack hold a ringtone request (type 1 ringtone, 2
 * notification, 3 alarm, plus the row) across the permission dialogs and the system settings
 * screen; -1 in both means nothing is pending.
 */
private int pendingPermissionType = -1,
                        pendingPermissionTrack = -1,
                        displayRotation = -1,
                        autoPlayTrackIndex = -1,
                        toolbarColor;

/**
 * Start values only; applyToolbarColor replaces accentColor in onCreate when the toolbar theme
 * resolves, and again from onToolbarSwatchReady.
 */
private int accentColor = -536870913,
                        toolbarAccentColor = -536870913;

/**
 * Refreshed from PodcastPreferences on every onStart.
 */
private PlayerType playerType = PlayerType.STREAM;

/**
 * One Toast is reused so a new mode message replaces the text of the one on screen instead of
 * queueing behind it.
 */
private Toast toast = null;

/**
 * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh action.
 * refreshAnimating remembers a spinner request made while the item was missing. needRefreshAction
 * decides whether the action is kept.
 */
private MenuItem refreshMenuItem;
private boolean refreshAnimating, needRefreshAction;
/**
 * True while dialog 2 is meant to show; its OK button and cancel clear it, and onPrepareDialog
 * fills the dialog only while it is set.
 */
boolean showingTrackInfo;

/**
 * Null until onCreate builds it or a playlist manager broadcast delivers it, so most paths check
 * it before use.
 */
private Playlist playlist;
private AdHandle serviceRef;

@Override
protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio138510_activity_title);
    }

@Override
protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

@Override
protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" key, whether a parent screen can be reached
        // from here.
        return parentResolver.isReachable(this, "material");
    }

/**
 * Central gate for everything that reflects the service on screen: it is true only when the
 * service's playlist isSameAs this one.
 */
private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist());
    }

@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

@Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            String category, eventName;

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist, replacing whatever the service was playing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
                    int trackIndex = 0;
					if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
					startService(i);
					eventName = analyticsEventName();
					category = getActivityTitleForAnalytics();
				}
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(i);
				}
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are left to the service.
                // Otherwise only the local cursor moves and the list is redrawn to move the
                // highlight, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(i);
					return;
				}
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(i);
					return;
				}
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A null playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode currentMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

					default:
						// Leave it unchanged
						break;
				}
			}

		}
    }

@Override
    public boolean onContextItemSelected(MenuItem item) {
		boolean aReturn;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {

				// Stores the item and opens progress dialog 3; onPrepareDialog starts the actual
				// lookup from pendingTrackInfoItem.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							pendingTrackInfoItem = item1;
							showDialog(3);
						}
					}
					break;

				// Groups 1 to 3 share a chain: without write-settings access the settings dialog
				// comes first and resumes in onActivityResult; then ensureStoragePermission; then
				// setRingtone. The group number doubles as the ringtone type code along the whole
				// chain.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				// Shares describeTrack's text, or "listening to" plus the station name when the
				// item has neither title nor path.
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String msg = describeTrack(item1);
								if (msg.length() == 0) {
									String title = StationNames.getStationName(this, defaultTitleRes);
									msg = getString(R.string.listening_to, title);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				// Download then play, for cacheable items that are not live streams. The play
				// intent is wrapped in a PendingIntent that the cache service fires after the
				// download. Without a connected cache service the same request goes out as a
				// DOWNLOAD intent with AUTOPLAY set.
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
							// Each PendingIntent below takes a fresh request code from
							// IdGenerator; two service PendingIntents with the same code and equal
							// intents would resolve to one, since extras do not count in that
							// comparison.
							int requestCode = IdGenerator.next();
							// Binding to the cache service is asynchronous. So, if it isn't ready yet,
							// create an autoplay intent and start the AudioCache service.
							Playlist currentPlaylist = playlist;
							String desc = item1.title;
							Intent serviceIntent = new Intent("com.ElreRio.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							serviceIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								serviceIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							// The play intent carries everything the service needs to rebuild this
							// playlist: its id, the manager prefix, the title and a PendingIntent
							// that loads Radio138510_playlist.json.
							serviceIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138510_PlaylistManager.getPrefix());
							// A null or empty title is left out of the play intent rather than
							// sent as an empty extra.
							if ((desc != null) && !desc.isEmpty()) {
								serviceIntent.putExtra("com.ElreRio.extra.TITLE", desc);
							}
							Intent intent = Radio138510_PlaylistManager.createLoadIntent(this, "Radio138510_playlist.json");
							PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
							serviceIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", loadIntent);

							// A null PendingIntent means nothing can be scheduled, and the user
							// gets the unable-to-start toast instead.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.ElreRio.extra.FROM_URI", item1.uri);
									intent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
									intent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								String eventName = analyticsEventName();
								String category = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a download with no playback, directly or through a DOWNLOAD intent with
				// AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
							Intent intent;
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item1.uri);
							} else {
								intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ElreRio.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the connected cache service; without it nothing happens and the
				// menu still reports the item as handled.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;

				// Both groups play the row, like a tap.
				case 14:
				case 15:
					playTrack(index);
					String eventNamez = analyticsEventName();
					String categoryz = getActivityTitleForAnalytics();
					break;

				// Pause acts only on the row that is the current track of this playlist in the
				// service; for any other row the inner break leaves the switch and the item still
				// counts as handled.
				case 16:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
						if (!playlist.isCurrentIndex(index)) {
								break;
						} else {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(i);
						}
					}
					break;

				// Stop follows the same rule as pause: only the current row of this playlist in
				// the service reacts.
				case 17:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
						if (!playlist.isCurrentIndex(index)) {
								break;
						} else {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent i = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(i);
						}
					}
					break;

				// On the current track of this playlist the service's track is cancelled and its
				// cache value reset to 0. On other rows only the cache value is reset, and only
				// with a connected cache service. The list is redrawn only when one of these
				// happened.
				case 18:
					boolean notifyAdapter = false;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.cancelCurrentTrack();
							if (audioCacheService != null) {
								audioCacheService.setItemValue(playlist.getUri(index), 0);
							}
							notifyAdapter = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(index), 0);
							notifyAdapter = true;
						}
						if (notifyAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the row's cached file directly, or through a DELETE intent that starts
				// the cache service when it is not connected.
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							Intent intent;
							if (audioCacheService == null) {
								intent = new Intent("com.ElreRio.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ElreRio.extra.FROM_URI", item1.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(item1.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			aReturn = true;
		} else {
			aReturn = super.onContextItemSelected(item);
		}
		return aReturn;
	}

@Override
    public void onCreate(Bundle savedInstanceState) {
		// Order matters: the views and the playlist must exist before the service connects,
		// because onServiceConnected reads recyclerView and playlist.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio138510_activity_title);

		// The stub in the shared layout becomes the radio control bar. NO_ID leaves the inflated
		// root with the id given in radio_controls, and the stub is hidden if inflation yields
		// nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up once here and wired to onClick; updatePlayControls looks them
		// up again if they are still null later.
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

		// recyclerView is required: playTrack, onClick and the receivers call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		int titleRes = defaultTitleRes;
		if (titleRes == -1) {
			defaultTitleRes = StationNames.getDefaultStationId(this);
		}

		boolean savedState = false;
		// Restores the track info state and the refresh flags. savedState becomes true when dialog
		// 2 was showing or a lookup was pending; loadPlaylistIfStale then gets a maximum age of 0
		// instead of one day.
		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				savedState = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent i = getIntent();
		if (i != null) {
			// The "AutoPlayTrack" extra is honoured only on a fresh create, so rotating the screen
			// does not start the track again.
			autoPlayTrackIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}

		// Start-up autoplay of track 0 runs only on a fresh create that did not come from a
		// notification.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no second request is sent; only the spinner is restored when it is expanding.
		if (Radio138510_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio138510_track_types,
						R.array.Radio138510_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio138510_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio138510_track_types,
					R.array.Radio138510_track_files);
			// Expandable playlists are requested from the manager with a maximum age of 86400000
			// ms, which is 24 hours; the answer comes back as a broadcast to
			// PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale(!showingTrackInfo && !savedState ? 86400000L : 0L);
			} else {
				// A plain playlist is built at once from the four resource arrays, with the class
				// name as its id and the current shuffle mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio138510/radio_playlist_24";
				expander = expander.addTracks(this,
						R.array.Radio138510_track_files,
						R.array.Radio138510_track_titles,
						R.array.Radio138510_track_descriptions,
						R.array.Radio138510_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				// Installs the adapter. The service is normally not connected yet, so autoplay is
				// usually left to onServiceConnected.
				refreshPlaylistView();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 asks applyToolbarColor to take the accent from the toolbar theme.
		applyToolbarColor(-1);
	}

@Override
    protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup;
		// onPrepareDialog fills or starts them each time they are shown.
		switch (id) {

		case 2:
			// A fresh view is inflated each time dialog 2 is created, and trackInfoView points at
			// it so onPrepareDialog and onSaveInstanceState can reach its fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface d, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			d = new ProgressDialog(this);
			ProgressDialog dialog = (ProgressDialog) d;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling dialog 3 aborts the lookup, forgets the item so it is not saved, and
			// removes the dialog so the next request builds a new one. Nothing happens when no
			// task is running.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed (refreshAnimating) is started now that the
		// refresh item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		res &= super.onCreateOptionsMenu(inflater, menu, false);
		return res;
	}

@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

@Override
    public void onDestroy() {
		// Cancels the lookup and stops the blink timer so neither touches views of the destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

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

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.refresh:
			// Saves the scroll position before refreshing so refreshPlaylistView can restore it
			// when the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			String eventName = analyticsEventName();
			String category = getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			// Share text priority: the service's now-playing text unless it is the no_track
			// placeholder, followed by the uri of a remote item; otherwise describeTrack of the
			// local current track; otherwise "listening to" the station. Example: now-playing text
			// "Morning Show" on a remote item gives the listening_to text for it, a space, then
			// the item's uri.
			String msg = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				msg = describeTrack(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				String title = StationNames.getStationName(this, defaultTitleRes);
				msg = getString(R.string.listening_to, title);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

@Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

@Override
    protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if (id == 2) {
			// Each of the five sections (artist, album, year, stream metadata, description) is
			// shown with its heading and line only when its text is non-empty; otherwise all three
			// views are GONE, so a track with only a title shows just the title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView view;
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String textTitle;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textTitle = trackInfoTitle;
					} else {
						textTitle = getString(R.string.track_has_no_title);
					}
					title.setText(textTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the new text has been laid out; scrolling earlier would be limited by
						// the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
		} else if (id == 3) {
			// Dialog 3 starts the lookup for pendingTrackInfoItem; every branch stores its task in
			// trackInfoTask so cancelling the dialog or onDestroy can stop it.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams go to TrackResolver. The resolver gets a Radio138510$15 callback
				// built from this activity and the item, and runs on the item's uri.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						TrackResolver resolver = new TrackResolver(new Radio138510$15(this, item));
						trackInfoTask = resolver;
						resolver.execute(new String[] { item.uri });
					} else if (handler != null) {
						handler.post(new Radio138510$17(this, item));
					}
				} else {
					pendingTrackInfoItem = item;
					// Non-stream items share one Radio138510$16 callback. Assets are read through
					// a file descriptor by AssetInfoTask; all other items are read from their uri
					// by UrlInfoTask.
					TrackInfoCallback listener = new Radio138510$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						AssetFileDescriptor assetFd;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// Assets live under the playlist folder when one is set: folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetFd = getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Radio138510.this, "Cannot find '" + item.uri + "'", Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Dialog 3 with no pending item, for example after recreation with nothing in
				// flight, is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

@Override
    public void onRequestPermissionsResult(int requestCode,
    											 String permissions[],
												 int[] grantResults) {
		// The request codes are the ringtone types 1 to 3 passed by ensureStoragePermission, and
		// the grant goes on to setRingtone with the saved row. The pending request is cleared in
		// every case, including codes handed to super.
		switch (requestCode) {

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

@Override
    protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. A status of EXPANDED triggers a new
		// expansion, and SAVED reloads the file when it is older than one day.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio138510_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

@Override
    protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

@Override
    public void onResume() {
        super.onResume();
    }

@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

@Override
    public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		AudioItem item = pendingTrackInfoItem;
		if (item != null) {
			// The pending item is written only while a lookup runs, so onCreate restarts the
			// lookup only in that case.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it shows; otherwise no offset
		// is stored and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

@Override
    public void onStart() {

        super.onStart();

        // Player type is read again on each start, so a changed preference applies on the next
        // visit.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses a START intent carrying player type 3. bindRequested keeps a second onStart
        // before the connection arrives from binding twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.ElreRio.audio.action.START", null, this,
					AudioService.class);
            i.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so they are never registered twice. LocalBroadcastManager limits delivery to
        // broadcasts sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
            filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElreRio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter rf = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
            rf.addAction("com.ElreRio.SetRingtoneService.ERROR");
            rf.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, rf);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter pf = new IntentFilter("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pf.addAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pf.addAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pf.addAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pf.addAction("com.ElreRio.Radio138510.PlaylistManager.broadcast.ERROR");
            pf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, pf);
            }
        }

        // Uses any service reference kept from an earlier connection; the new binding calls
        // updateNowPlaying again once it connects.
        updateNowPlaying();
    }

@Override
    public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, which would save it anyway.
		if (playlistExpandable) {
			if (!Radio138510_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancels a running cache sync so its onPostExecute does not redraw the list after the
		// screen is stopped.
		if (cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was requested, even if the connection never arrived, and resets both
		// flags so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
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
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the cached title view makes updateNowPlaying set the title again on the next
		// start, since it only does so while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

@Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {

        // A toolbar colour of -1 leaves the control bar background as it is; the accent colour is
        // applied in every case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

@Override
    protected void onUserLeaveHint() {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

private static String analyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

/**
 * Builds "title (artist, album, year)", leaving out empty parts: title "Song", artist "A", year
 * "1999" gives "Song (A, 1999)". URL items get their path appended. With no title the path alone
 * is used. A non-empty result is wrapped in listening_to; otherwise an empty string is returned.
 */
private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0),
                                   haveAlbum = (album != null) && (album.length() > 0),
                                   haveYear = (year != null) && (year.length() > 0);

                // With no artist: album "B" and year "2001" give "Song (B, 2001)"; year alone
                // gives "Song (2001)".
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
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space, so a shared link points at
                // the stream itself.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            } else {
                String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    msg = item.uri;
                }
            }
        }
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

/**
 * Records the request first, because the permission dialogs and onRequestPermissionsResult finish
 * it later from pendingPermissionType and pendingPermissionTrack.
 */
private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        int permission = ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without storage access, the explanation dialog comes first when the platform says a
        // rationale should be shown; otherwise the system request is made at once. The request
        // code is the ringtone type, so onRequestPermissionsResult can map the answer back.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRequest = ActivityCompat
                    .shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRequest) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        switch (which) {

                        // pendingPermissionType equals requestCode here, since it was stored at
                        // the start of this method.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio138510.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                            break;

                        // showPermissionDialog passes this same listener to both buttons, so the
                        // negative button reaches this branch and drops the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // With access already granted the ringtone is set at once and the pending request is
            // cleared; an unknown code sets nothing.
            switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

private String getRingtoneName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

private void loadPlaylistIfStale(long maxAge) {

        Intent i = new Intent("com.ElreRio.Radio138510.PlaylistManager.action.LOAD", null, this,
        		Radio138510_PlaylistManager.class);
        i.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138510_playlist.json");
        i.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(i);
    }

private void savePlaylist() {

        Intent i = new Intent("com.ElreRio.Radio138510.PlaylistManager.action.SAVE", null, this,
        		Radio138510_PlaylistManager.class);
        i.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138510_playlist.json");

        Radio138510_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on this playlist and on the service's playlist, which may be another
        // instance, then committed to the getPrefs file under "PLAYLIST_MODE" as the enum name.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode while this playlist's field is set
        // directly; the enum name is committed under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

private void showToast(String message) {
        // Null or empty messages show nothing. The shared Toast is created on first use with empty
        // text and then reused with setText.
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

/**
 * Clears the finished lookup before the track info dialog opens, as showTrackInfo does.
 */
void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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

private boolean isNewHtml(String html) {
        // Null is never new; any other value is new unless it equals lastBadHtml. Example: while
        // lastBadHtml is null, every non-null uri counts as new.
        return (html != null) && !html.equals(lastBadHtml);
    }

private boolean fileExists(String fileName) {
        // False while the cache service is not connected or the name is empty; otherwise the name
        // is resolved to a path by the cache service and the file is checked on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The lookup state is cleared at once, and the dialog work is posted to the handler so it
        // runs on the main thread whatever thread delivered the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String text;
                    // stats is compared by reference with ListenerStats.empty(). A non-empty song
                    // title is added under the item title after two line breaks, and the status
                    // reads online when streamStatus is non-zero.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        text = (stats.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                                 : getString(R.string.metadata_status_offline))
                             + lineBreak + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineBreak
                             + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineBreak
                             + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineBreak
                             + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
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

private void expandPlaylist() {

        Intent i = new Intent("com.ElreRio.Radio138510.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        		Radio138510_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio138510/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio138510_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138510_track_files);
        i.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138510_track_titles);
        i.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138510_track_descriptions);
        i.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138510_track_types);
        i.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138510_playlist.json");
        i.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshing();
    }

private void startRefreshing() {
        // Expanding the refresh item's action view shows the spinner. Before the menu exists the
        // request is kept in refreshAnimating, and onCreateOptionsMenu picks it up.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

private void stopRefreshing() {
        // Collapses the spinner when the menu exists and always clears the deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

private void refreshPlaylistView() {
        // The adapter is created once and later only given the new playlist, then the saved scroll
        // position is restored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138510));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // Runs the same pending autoplay as onServiceConnected; whichever of the two first
            // sees both the playlist and the service performs it, and clearing the flags keeps it
            // to one run.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrackIndex >= 0) {
                    // Player activity has launched with a request to play a specific track
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Begin playing the first track if we aren't just reconnecting to the service
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

private Playlist.ShuffleMode getPlaybackMode() {
        // The mode comes from this playlist first, then from the service, then SEQUENTIAL.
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

private SharedPreferences getPrefs() {
        // The shared file holds the playback modes; list position and player state go to the
        // activity's own preferences through getPreferences.
        return getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE);
    }

private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved yet the list scrolls to row 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are stored next to the position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onOkayListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onOkayListener).setNegativeButton(android.R.string.cancel, onOkayListener).setOnCancelListener(onCancelListener).create().show();
        }

private void updatePlayControls(boolean playing) {
        // Pause shows only while playing and the service is on this playlist; in every other case
        // play shows. The buttons are looked up again if still null.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

private boolean canWriteSettings() {
        // Before API 23 apps have no runtime write-settings permission to check, so access counts
        // as granted.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Check for write settings permission
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then on OK opens the system write-settings screen for this package
        // with request code 50; the result resumes the chain in onActivityResult.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElreRio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

private void updateNowPlaying() {
        // Does nothing unless the service is on this playlist. The title is set only while
        // trackTitleView is null, that is after onStop or playTrack cleared it.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String posStr = "0:00";
                if (position != -1) {
                    posStr = TimeFormatter.format(position);
                }
                setTimeText(posStr);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending update is removed before a new one is posted, so repeated
                        // calls keep a single one-second loop.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

private void setTimeText(String text) {
        // The view is found lazily and cached; onStop does not clear it, so it stays cached.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

private void playTrack(int trackIndex) {
        // The local cursor always moves. The service is told to play only when the adapter has an
        // item at that index and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Clearing the cached title view makes the following updateNowPlaying write the new
            // track title.
            trackTitleView = null;
            // If the connection has dropped, the play intent is also used to bind, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves playback onto a newly delivered playlist instance. A service playing another list
        // (not isSameAs) is left untouched. A service with no playlist simply receives the new
        // one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the new list by item, then by uri.
                    // Example: the current item found at index 5 of the new list gives index 5. An
                    // invalid result leaves the new list's own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new instance takes over the service's playback state, so the adapter shows
                // the same playing or paused marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

private void applyToolbarColor(int color) {

        int contrastTheme;
        // With -1 the accent comes from the icon colour of the toolbar theme; if that theme
        // attribute does not resolve, accentColor keeps its previous value.
        if (color == -1) {
            contrastTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (contrastTheme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, contrastTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // toolbarAccentColor falls back to accentColor and is replaced by the theme's accent when
        // toolbar_theme resolves.
        toolbarAccentColor = accentColor;
        contrastTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (contrastTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, contrastTheme), accentColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so only the icon shapes take the accent;
        // the title and time text get the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast. On
        // success SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

/**
 * Reconciles each playlist item's cache record with the files on disk and the player state in the
 * background, and returns whether the list needs a redraw. The activity field must be set before
 * execute, since doInBackground dereferences it.
 */
final class CacheSyncTask extends AsyncTask {

		Radio138510 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            // Reconciliation needs both a playlist and a connected cache service; otherwise the
            // result is false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean keepFiles = CacheSettings.isCacheEnabled(),
                        autoRequeue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // item counts as current.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or the file is gone. An unflagged record in DOWNLOADED state
                                // regains the flag if the file exists, otherwise it is reset to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!keepFiles || !activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        refresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepFiles && activity.fileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items are requested again. PLAYING
                                // or STREAMING marks left on items that are not current are set to
                                // STOPPED.
                                if (autoRequeue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file and flag checks run; the continue statements
                    // skip records that needed no change, so refresh stays false for them.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (!keepFiles || !activity.fileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepFiles && activity.fileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (Boolean) refresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // isCancelled is checked again on the main thread, so a task cancelled in onStop does
            // not redraw the list.
            if (!isCancelled() && refresh && (activity.recyclerView != null)) {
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

public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows another
            // list's state.
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts sent by the service in response to another playlist
                return;
            }
            if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElreRio.extra.STATE");
                intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the name of an AudioService.PlaybackState constant;
                // valueOf throws on any other value, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the seek bar, the time and the controls, ends the blink with
                    // the time visible, and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button before audio
                    // starts, and resets the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through updateNowPlaying, which restarts the one-second time
                    // updater.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused starts the blink of the elapsed time; the updater has already stopped
                    // because isPlaying is false.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; the seek bar moves only when it
                // has been found.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. A non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is computed against the old playlist before it is replaced, and it is
                // also true when the service has no playlist.
                boolean playlistMatchesAudioService = (audioService != null)
                                                   && ((audioService.getPlaylist() == null)
                                                   || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF, while shuffle keeps the mode read from the old playlist,
                // since getPlaybackMode runs before the field is replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio138510_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so its index carries over, then the list is
                    // redrawn, which may start pending autoplay, then the playlist is saved and
                    // handed to a matching service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist but without a save, since the expand request
                // already asks the manager to save; the spinner stops even when no playlist
                // arrived.
                boolean playlistMatchesAudioService = (audioService != null)
                                                   && ((audioService.getPlaylist() == null)
                                                   || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio138510_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistMatchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if ("com.ElreRio.Radio138510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElreRio.Radio138510.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
