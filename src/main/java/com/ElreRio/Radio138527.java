/*
 * Runs a radio station screen: a track list in a RecyclerView, play, pause and stop buttons, and
 * per-track context actions, with playback handed to AudioService and downloads to
 * AudioCacheService. The playlist is either built from resource arrays in onCreate or loaded,
 * expanded and saved by Radio138527_PlaylistManager, whose answers arrive as local broadcasts at
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both, so service calls and broadcast handling only happen between them. Service state
 * broadcasts drive the title, elapsed time, button visibility and a blinking time display while
 * paused. Track info and ringtone actions run as small state machines: pendingItem plus two
 * dialogs for info, and pendingRequestCode/pendingTrackIndex across permission prompts for
 * ringtones.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ElreRio.AudioService.PlaybackState;
import com.ElreRio.Playlist.AdvanceReason;
import com.ElreRio.Playlist.PlaylistExpander;
import com.ElreRio.Playlist.PlaylistSource;
import com.ElreRio.Playlist.RepeatMode;
import com.ElreRio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio138527 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean ready = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheTask;
	/**
	 * Background color from onToolbarSwatchReady, also painted onto the music controls bar.
	 */
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog shows. They are written by
	 * showTrackInfo, read by onPrepareDialog and carried through onSaveInstanceState/onCreate so a
	 * recreated activity can refill the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set when the track info action is chosen and cleared
	 * on success, error or cancel; a saved non-null value makes onCreate treat a fetch as in
	 * progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch failed with code -3 or -1;
	 * isDifferentFromLastBad then skips the network fetch for it. Volatile because the fetch error
	 * callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager service (load, expand, save)
	 * instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not coming from a notification; consumed once, by
	 * onServiceConnected or by refreshList, whichever can act first.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh started before the options menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHandle currentAd;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate fills in the default station id; used for share text fallbacks.
	 */
	int stationId = -1;
	/**
	 * Carry a ringtone request across permission prompts and the system settings screen; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255,
	 * about 87%). applyToolbarColor replaces both values.
	 */
	private int iconColor = android.graphics.Color.WHITE & 0xDFFFFFFF;
	private int accentColor = android.graphics.Color.WHITE & 0xDFFFFFFF;
	/**
	 * serviceBound means connected, serviceBinding means a bindService call was made; onStart
	 * binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Feature switches for the context menu; the same flags are checked again when an entry is
	 * selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
	/**
	 * Last text put in the track title view, kept even when the view is missing; saved in instance
	 * state and compared against no_track by the receivers.
	 */
	private String statusText;
	/**
	 * Toggled on each blinkTimer tick to flip the elapsed time view.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
	 * -1 means none. Takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Audio service connection: on connect it syncs the activity's playlist with the service's and
	 * performs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference that may yield null, which is why the code below checks
			// audioService before use.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// A service already paused on this playlist makes the elapsed time start blinking
			// right away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When both describe the same list, the activity adopts the service's
					// instance, so the current index and state seen here are the service's own.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, hand it this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launching intent wins over the start-at-first-track
				// request. Both are cleared so auto-play happens once. With no playlist yet,
				// refreshList performs the auto-play after the playlist arrives. As there, only a
				// stopped service or one paused on another playlist is told to play.
				final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Clearing the flag lets playTrack and onStart bind again on their next call.
			serviceBound = false;
		}
	};
	/**
	 * Cache service connection: on connect it chooses the shared cache file and hands the
	 * activity's own cache file to startMergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The shared cache is selected before the merge is started.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Radio138527_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// The ad handle is dropped when the cache service disconnects.
			currentAd = null;
		}
	};
	/**
	 * Each tick shows or hides the elapsed time view, making it flash while a track is paused; the
	 * state receiver starts and stops the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so the first tick with blinkVisible false
				// hides the view.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public final void onItemClick(final int position) {
		// RecyclerView.NO_POSITION is -1, so clicks on rows without a valid position are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Example: title "Song", artist "Band", year "1999" and no album gives "Song (Band, 1999)".
	 * Album "Live" alone gives "Song (Live)". A remote item appends the URI after a space, and with
	 * no title the URI alone is used. A non-empty result is wrapped in the listening_to string;
	 * otherwise an empty string is returned.
	 */
	private String buildListeningText(final AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				// Empty strings count as missing, the same as null.
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, matching the check setRingtone makes later.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionAllowed) {
			final MenuItem item = menu.findItem(R.id.share);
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
			// The menu is built after onCreate, so a refresh started there is shown now through
			// startProgressWhenReady.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			// With no refresh item, startRefreshing only records the request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean implemented = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				implemented = true;
				break;
			case R.id.refresh: {
				// The list position is saved first so that refreshList, after the expanded
				// playlist arrives, scrolls back via restoreListPosition.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				implemented = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					implemented = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					implemented = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					implemented = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Counted as handled even when no service is bound.
				implemented = true;
				break;
			case R.id.share: {
				// Share text priority: the service's now-playing text (unless it equals no_track)
				// plus a remote item's URI, then the activity playlist's current item, then the
				// station name. Example: no service track and no current index gives listening_to
				// with the station name.
				String share = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String listeningToText = audioService.getNowPlayingText();
					if (listeningToText != null && listeningToText.length() > 0 && !listeningToText.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, listeningToText);
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (share.length() > 0) {
							share += " ";
						}
						share += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					share = buildListeningText(playlist.getCurrentItem());
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(intent);
				implemented = true;
				break;
			}
		}
		if (implemented || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_ID_RINGTONE:
				if (ringtoneAllowed) {
					// Ringtone-type actions need WRITE_SETTINGS first; without it the settings
					// screen is requested and onActivityResult resumes with the storage permission
					// step.
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(SR_RINGTONE_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(SR_RINGTONE_REQUEST_CODE, index);
					}
				}
				break;
			case MENU_ID_NOTIFICATION:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(SR_NOTIFICATION_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(SR_NOTIFICATION_REQUEST_CODE, index);
					}
				}
				break;
			case MENU_ID_ALARM:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermissionAndSet(SR_ALARM_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(SR_ALARM_REQUEST_CODE, index);
					}
				}
				break;
			case MENU_ID_TRACK_INFO:
				if (playlist != null) {
					final AudioItem itemToDescribe = playlist.getItem(index);
					if (itemToDescribe != null) {
						// Only records the item; onPrepareDialog starts the fetch when the
						// please-wait dialog is shown.
						pendingItem = itemToDescribe;
						showDialog(DIALOG_ID_PLEASE_WAIT);
					}
				}
				break;
			case MENU_ID_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem share = playlist.getItem(index);
						if (share != null) {
							String shareText = buildListeningText(share);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem download = playlist.getItem(index);
					// Only cacheable, non-live items can be downloaded.
					if (download != null && download.isCacheable() && !download.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct, so with flags 0 an
						// earlier matching PendingIntent with old extras is not reused.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = download.title;
						final Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138527_PlaylistManager.actionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ElreRio.extra.TITLE", title);
						}
						final Intent loadIntent = Radio138527_PlaylistManager.createLoadIntent(this, "Radio138527_playlist.json");
						// Lets the audio service reload the saved playlist file before playing the
						// downloaded track.
						playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes as an intent with AUTOPLAY and the play PendingIntent to fire
							// after the download.
							if (audioCacheService != null) {
								audioCacheService.download(download.uri, false, true, pendingPlay);
							} else {
								final Intent downloadIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ElreRio.extra.FROM_URI", download.uri);
								downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_ID_DOWNLOAD:
				if (playlist != null) {
					final AudioItem download = playlist.getItem(index);
					if (download != null && download.isCacheable() && !download.type.isLiveStream()) {
						// Without a bound cache service the download is started by intent with
						// AUTOPLAY false.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ElreRio.extra.FROM_URI", download.uri);
							downloadIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.requestDownload(download.uri);
						}
					}
				}
				break;
			case MENU_ID_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem download = playlist.getItem(index);
					if (download != null) {
						audioCacheService.cancelDownload(download.uri);
					}
				}
				break;
			case MENU_ID_PLAY:
			case MENU_ID_PLAY_QUEUE:
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_ID_PLAYER_PAUSE:
				// Pause and stop apply only when the service plays this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_ID_PLAYER_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_ID_PLAYER_HALT:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the current track playback is cancelled and the cache item value reset to
					// 0; on any other row only the value is reset, which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.cancelCurrentTrack();
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						// The list is redrawn only when something changed.
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_ID_DELETE_DOWNLOADED:
				if (playlist != null) {
					final AudioItem download = playlist.getItem(index);
					if (download != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.ElreRio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ElreRio.extra.FROM_URI", download.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(download.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its preconditions failed and nothing was
		// done.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio138527_activity_title);
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID is -1, so the inflated controls keep the root id from their own layout.
			controlsStub.setInflatedId(-1);
			final View inflated = controlsStub.inflate();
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
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}
		// Restored values mirror the keys written in onSaveInstanceState.
		final Bundle playerState = savedInstanceState;
		boolean gettingTrackInfo = false;
		if (playerState != null) {
			showingTrackInfo = playerState.getBoolean("ShowingTrackInfo");
			// gettingTrackInfo is true when the info dialog was open or a fetch was pending; it
			// changes the maximum playlist age passed below.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = playerState.getString("LastBad7Html");
			pendingItem = (AudioItem) playerState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = playerState.getString("TrackInfoTitle");
			trackInfoAlbum = playerState.getString("TrackInfoAlbum");
			trackInfoArtist = playerState.getString("TrackInfoArtist");
			trackInfoYear = playerState.getString("TrackInfoYear");
			trackInfoShoutcast = playerState.getString("TrackInfoShoutcast");
			trackInfoDescription = playerState.getString("TrackInfoDescription");
			trackInfoScrollY = playerState.getInt("TrackInfoScrollY", 0);
			statusText = playerState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = playerState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = playerState.getBoolean("NeedRefreshAction");
			playlistExpandable = playerState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Read only on a fresh create, so rotation does not replay the intent's auto-play
			// request.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and launches from a notification do not auto-play the first track.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// With no load already running, the resource arrays decide between the manager path and a
		// directly built playlist.
		if (!Radio138527_PlaylistManager.isLoading(this)) {
			// Check if playlist should be loaded and expanded or used as is.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio138527_track_types, R.array.Radio138527_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000). With the info dialog open or
				// being fetched, 0 is passed instead.
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Use the given playlist.
				final PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Radio138527/radio_playlist_40";
				final PlaylistExpander withResources = expander.addTracks(this, R.array.Radio138527_track_files, R.array.Radio138527_track_titles, R.array.Radio138527_track_descriptions, R.array.Radio138527_track_types);
				withResources.source = PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = RepeatMode.OFF;
				withResources.id = getClass().getName();
				// The built playlist is shown at once; refreshList also handles auto-play when the
				// service is already bound.
				playlist = withResources.build();
				refreshList();
			}
		} else {
			// A load is already running, so its broadcast delivers the playlist; on a fresh create
			// only the flags are recomputed.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio138527_track_types, R.array.Radio138527_track_files);
			}
			// An expansion in progress shows the refresh indicator again.
			if (Radio138527_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded once here.
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor derive the icon color from the toolbar theme.
		applyToolbarColor(-1);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's playlist is the same list as the activity's.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes the title, elapsed time and buttons, only when the service plays this playlist.
	 * While playing it starts the one-second progressUpdater loop, removing a queued run first so
	 * only one loop runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when the view has not yet been looked up; playTrack
				// and onStop reset the view to null to force this.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int currentSeekPosition = audioService.getCurrentPosition();
				if (currentSeekPosition != -1) {
					setTimeText(TimeFormatter.format(currentSeekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	private void updateControlButtons(final boolean playing) {
		// showPlay true means playing this playlist: play is hidden and pause shown. Example:
		// playing=true on another playlist gives false, so play is shown.
		final boolean showPlay = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up on first use and kept.
	 */
	private void setTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even when the view cannot be found, so the text survives into
		// saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Polls the service every 1000 ms while it plays and reposts itself; the chain ends on the
	 * first run after playback stops. seekBar stays null until the Stopped broadcast looks it up,
	 * so before that only the time text is updated.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentSeekPosition = audioService.getCurrentPosition();
					if (currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						setTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						seekBar.setProgress(currentSeekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int currentSeekPosition = audioService.getCurrentPosition();
					if (currentSeekPosition != -1) {
						setTimeText(TimeFormatter.format(currentSeekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Moves the playlist's current index first so the playlist handed to the service points at the
	 * track, then starts playback when the adapter has an item there and the service is known.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view makes updateNowPlaying rewrite the title for the new track.
			trackTitleView = null;
			// When not bound yet, it binds with the same intent and returns; onServiceConnected
			// then refreshes the display.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Creates the adapter or gives it the new playlist, scrolls to the saved position, then
	 * performs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138527));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean same = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: a stopped service, or one paused on another playlist.
				// Example: autoPlayTrack 3 with a stopped service calls playTrack(3); a service
				// playing anything is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing pending: return without touching the flags.
				if (!autoPlayPending) {
					return;
				}
				final boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Fixed-name preferences for playlist and repeat modes, apart from the activity
		// preferences used for the list position.
		return getSharedPreferences("com.ElreRio.AudioActivity", 0);
	}

	/**
	 * Falls back from the activity's playlist to the service's shuffle mode, then to SEQUENTIAL
	 * when neither exists.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes the mode to both playlists and stores its name under PLAYLIST_MODE; a toast appears
	 * only when a message is given, which the indicator button does and the options menu does not.
	 */
	private void setPlaylistMode(final ShuffleMode mode, final String message) {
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
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, stored under REPEAT_MODE, with the service told through
	 * setRepeatMode.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Expands the refresh item's action view, or, before the menu exists, sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void startRefreshing() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears the deferred request, so a menu built later does not start the indicator.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static String buildEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the track index sent is 0.
				final int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ElreRio.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// A null repeat mode counts as OFF. The cycle is OFF to ONE_TRACK to ALL_TRACKS to
			// OFF, each step with its toast.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set on configuration retention and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is written on each pause so refreshList and later launches can
		// return to it.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Stores the first completely visible row, with NO_POSITION mapped to 0, plus the playlist's
	 * playback state and current index when a playlist exists; commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent bindingIntent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
			bindingIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
			bindService(bindingIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
			filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElreRio.broadcast.ERROR");
			// Local broadcasts carrying the default category are matched by this filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElreRio.Radio138527.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio138527_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a binding still in progress, matching the flag set in onStart and
		// playTrack.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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
		// The refresh indicator is collapsed and any deferred start cleared.
		stopRefreshing();
	}

	@Override
	public void onDestroy() {
		// For possible work in progress.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_PLEASE_WAIT = 3;

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			// Each section below, heading, line and text, is shown only when its field is
			// non-empty and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; trackInfoScrollY restores
							// the position saved in onSaveInstanceState.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_ID_PLEASE_WAIT) {
			// The fetch depends on the item. Live streams use TrackResolver, unless their URI
			// equals lastBadHtml, in which case empty stats are shown at once. Local items use
			// AssetInfoTask on the asset's file descriptor, and everything else uses UrlInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A null URI also counts as not different, so such a stream gets the empty
					// stats at once.
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						final TrackResolver.FetchListener callback = new TrackResolver.FetchListener() {
							@Override
							public void onResolved(final ListenerStats info) {
								// showTrackInfo posts its UI work through handler, so this
								// callback does not touch views itself.
								showTrackInfo(item, info);
							}

							@Override
							public void onResolveError(final String uri, final int code) {
								// Only codes -3 and -1 keep the stream from being asked again.
								if (code == -3 || code == -1) {
									lastBadHtml = uri;
								}
								trackInfoTask = null;
								pendingItem = null;
								// Views are touched only inside the posted runnable.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_ID_PLEASE_WAIT);
											Toast.makeText(Radio138527.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						final TrackResolver task = new TrackResolver(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				pendingItem = item;
				final TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// On completion the dialog is filled from the item through showTrackInfo
						// with empty listener stats.
						showTrackInfo(item, ListenerStats.empty());
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						final String uri = item.uri;
						String fullUri;
						// Asset paths are relative to the playlist folder. Example: folder "music"
						// and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
						// alone.
						if (playlist.folder == null || "".equals(playlist.folder)) {
							fullUri = uri;
						} else {
							fullUri = playlist.folder + "/" + uri;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullUri)});
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_ID_PLEASE_WAIT);
								}
							});
						}
					}
				} else {
					final UrlInfoTask task = new UrlInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			} else {
				// With no pending item there is nothing to fetch, so the dialog is removed again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_ID_PLEASE_WAIT);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_ID_PLEASE_WAIT: {
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog creates it anew and onPrepareDialog runs again.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_PLEASE_WAIT);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio138527_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		// Asks the shared checker with the "material" argument.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistStatus status = Radio138527_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Registers a playlist template with the manager, then sends EXPAND with the resource array
	 * ids and file name and asks for a save afterwards. The result comes back as a
	 * PLAYLIST_EXPANDED broadcast, which stops the indicator started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.ElreRio.Radio138527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138527_PlaylistManager.class);
		final PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Radio138527/radio_playlist_40";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio138527_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138527_track_files);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138527_track_titles);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138527_track_descriptions);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138527_track_types);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138527_playlist.json");
		intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * The playlist is passed through the manager's static setter before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.ElreRio.Radio138527.PlaylistManager.action.SAVE", null, this, Radio138527_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138527_playlist.json");
		Radio138527_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before the service gets newPlaylist, selects in it the track the service is playing, copies
	 * the service's playback state, then hands the service the new list. A service on an unrelated
	 * list is left alone.
	 */
	private void ensureSelectedIndex(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item still matches the current item;
					// otherwise the item is looked up in the new list, first as an item and then
					// by URI. Example: index 4 holds another item, the current item sits at 6 in
					// the new list, so 6 is selected.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range result leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Group ids for context menu entries; the item id carries the row position.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION = 2;
	private static final int MENU_ID_ALARM = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY = 14;
	private static final int MENU_ID_PLAY_QUEUE = 15;
	private static final int MENU_ID_PLAYER_PAUSE = 16;
	private static final int MENU_ID_PLAYER_STOP = 17;
	private static final int MENU_ID_PLAYER_HALT = 18;
	private static final int MENU_ID_DELETE_DOWNLOADED = 19;

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the activity's
	 * list, an unloaded one triggers expansion, and an expansion error stops the indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no playlist or
				// plays the old one, so it is moved to the new list below.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the swap, so the shuffle mode carries over from the old playlist.
				final ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio138527_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (playlist != null) {
						// Keep the service's current track selected.
						ensureSelectedIndex(playlist);
					}
					refreshList();
					// A loaded playlist is written back through the manager; the expanded case
					// skips this because its EXPAND request already asks for a save.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio138527_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (playlist != null) {
						// Keep the service's current track selected.
						ensureSelectedIndex(playlist);
					}
					refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshing();
			} else if ("com.ElreRio.Radio138527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.ElreRio.Radio138527.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring all of them unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
					final String stateText = intent.getStringExtra("com.ElreRio.extra.STATE");
					intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
					final PlaybackState state = PlaybackState.valueOf(stateText);
					switch (state) {
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the time to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing: {
							updateNowPlaying();
							updateControlButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						// Paused shows play and starts the blink timer; Playing and Stopped stop
						// it and leave the time visible.
						case Paused:
							updateControlButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControlButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped service clears the title unless it already reads no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// The list is redrawn after each state change so rows reflect playback.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0, shown as the formatted zero time.
						final int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						final int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is blanked while the service is
					// stopped and the title shows something other than no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
					if (message != null) {
						// Error messages replace the track title.
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ElreRio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Sends LOAD with the playlist file name and maximum age; the answers arrive at
	 * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		final Intent intent = new Intent("com.ElreRio.Radio138527.PlaylistManager.action.LOAD", null, this, Radio138527_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138527_playlist.json");
		intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private boolean isCachedFilePresent(final String path) {
		// False when the cache service is missing or the path is null or empty; otherwise checks
		// the file the cache service maps the path to.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Background pass reconciling cache entries with files on disk and with playback. activity
	 * must be set before execute, since doInBackground dereferences it. The Boolean result tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio138527 activity;

		@Override
		protected final Object doInBackground(final Object[] notUsed) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() is used. The current-track
					// block below is skipped anyway, because playingThisPlaylist is false.
					final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistCount = activity.playlist.size();
					// Cancellation is checked before each item, so a cancelled task stops
					// mid-list.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean current = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								// See if the file is present and update the flags.
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when caching is off or the file
									// is gone.
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested only with auto-download on, and only
								// when cacheable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !current)) {
									// Not the track being played any more, reset.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && current) {
								// Set the playback state on the current track.
								CacheItem.CacheState playState;
								// The current track gets STREAMING or PLAYING while playing,
								// PAUSED while paused; in any other state its status is left
								// unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only the download flags are checked.
					final int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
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
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the request, then either asks for storage permission (showing a rationale first when
	 * the platform asks for one) or, with permission already granted, sets the sound at once and
	 * clears the pending values.
	 */
	private void ensureStoragePermissionAndSet(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio138527.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The result arrives in onRequestPermissionsResult under this request code.
			ActivityCompat.requestPermissions(Radio138527.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
			// The request code selects the RingtoneManager type; an unmatched code sets nothing.
			switch (requestCode) {
				case SR_RINGTONE_REQUEST_CODE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SR_NOTIFICATION_REQUEST_CODE:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SR_ALARM_REQUEST_CODE:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same click handler serves both buttons and tells them apart by which; dismissing the
	 * dialog goes to cancelHandler.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener actionHandler, final DialogInterface.OnCancelListener cancelHandler) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message).setPositiveButton(android.R.string.ok, actionHandler).setNegativeButton(android.R.string.cancel, actionHandler).setOnCancelListener(cancelHandler).create().show();
	}

	private boolean isDifferentFromLastBad(final String bad) {
		// False for null, so a missing URI never triggers a network fetch.
		return bad != null && !bad.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes the please-wait dialog,
	 * fills the track info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The UI thread is needed for accessing views.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_PLEASE_WAIT);
					trackInfoShoutcast = "";
					// Stats equal by reference to ListenerStats.empty() count as no stats.
					if (stats != null && stats != ListenerStats.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						String name = stats.getSongTitle();
						if (name.length() > 0) {
							// Example: title "Radio" and song "Tune" give "Radio", two line
							// separators, then "Tune"; an empty song leaves the plain title.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + name;
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online status, current and unique listeners, peak, maximum
						// and bitrate.
						trackInfoShoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					// Album, artist and year are cleared, so those sections are hidden by
					// onPrepareDialog.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Records the request and offers the system screen for managing this package's write-settings
	 * permission; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ElreRio"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case SR_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SR_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SR_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private static final int SR_RINGTONE_REQUEST_CODE = 1;
	private static final int SR_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SR_ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
	 */
	private String getSoundTypeName(final int type) {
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

	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, telephony for the ringtone type; then SetRingtoneService gets the item,
	 * playlist folder and type.
	 */
	private void setRingtone(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// One Toast is created and reused, so consecutive messages update it instead of
			// stacking.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	protected void onToolbarSwatchReady(final int background, final int toolbarColor) {
		// -1 means no background color; the controls then keep theirs.
		if (background != -1) {
			this.toolbarColor = background;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(toolbarColor);
	}

	/**
	 * -1 makes the icon color come from the resolved toolbar theme, left unchanged when the
	 * attribute does not resolve. The accent color is derived from the theme and icon color, and
	 * the icon color tints the play, pause and stop buttons and the title and time text.
	 */
	private void applyToolbarColor(final int color) {
		if (color != -1) {
			iconColor = color;
		} else {
			final int resource = ThemeUtils.resolveAttribute(Radio138527.this, R.attr.toolbar_theme);
			if (resource != 0) {
				iconColor = ThemeUtils.getThemeStyle(this, resource);
				iconColor = ThemeUtils.getIconColor(iconColor);
			}
		}
		accentColor = iconColor;
		final int resource = ThemeUtils.resolveAttribute(Radio138527.this, R.attr.toolbar_theme);
		if (resource != 0) {
			final int themeColor = ThemeUtils.getThemeStyle(this, resource);
			accentColor = ThemeUtils.getAccentColor(themeColor, iconColor);
		}
		final ImageView playButton2 = (ImageView) findViewById(R.id.play);
		if (playButton2 != null) {
			playButton2.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton2 = (ImageView) findViewById(R.id.pause);
		if (pauseButton2 != null) {
			pauseButton2.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(iconColor);
		}
		final TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(iconColor);
		}
		final ImageView stopButton2 = (ImageView) findViewById(R.id.stop);
		if (stopButton2 != null) {
			stopButton2.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		// The activity's layout; the controls stub and list looked up in onCreate live in it.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again into the content ad layout after the delayed load.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	/**
	 * Empty body, so the superclass's handling is not invoked.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
