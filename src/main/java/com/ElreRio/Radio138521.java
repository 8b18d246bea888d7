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

import com.ElreRio.Playlist.AdvanceReason;
import com.ElreRio.Playlist.PlaylistSource;
import com.ElreRio.Playlist.RepeatMode;
import com.ElreRio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Radio138521 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static final String FOLDER = "Radio138521/radio_playlist_14";
	/**
	 * Shared file name for load, save, expansion and the reload after a download; all must use the
	 * same name.
	 */
	private static final String PLAYLIST_FILENAME = "Radio138521_playlist.json";

	private static boolean initialized = true;
	private static AndromoActivity.ParentReachabilityChecker helper = new AndromoActivity.ParentReachabilityChecker();

	// Permission request numbers
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	// Request number for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	int stationIndex = -1;
	private String statusText;

	// File system jobs that were waiting for a permission
	private int pendingPermissionType = -1;
	/**
	 * -1 means no job is waiting for a permission.
	 */
	private int pendingTrackIndex = -1;

	// ////////////////////////////////////////////////////////////////////////////////
	// Infrastructure
	// ////////////////////////////////////////////////////////////////////////////////

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Interface to background music player service
	private AudioService audioService;

	// Receiver attached to the service
	private AudioServiceReceiver audioReceiver;

	// Receiver for download & set as ringtone service
	private SetRingtoneReceiver ringtoneReceiver;

	// Receiver for playlist manager
	private PlaylistManagerReceiver playlistReceiver;

	// Podcast audio cache
	private AudioCacheService cacheService;

	// A task to support making sure the player cache matches what
	// the user have selected to download
	private CacheSyncTask cacheTask;

	// Status flags
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	// This array determines which options should be enabled for the user
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	// This list of audio items is shown in this activity
	private Playlist playlist;

	// This is an indication that playlist expansion is a supported operation
	private boolean playlistExpandable;

	// This is an indication that auto-start play is a supported operation
	private boolean startAutoPlay;

	// Auto-play track index
	private int autoPlayIndex = -1;

	// Cleared when the cache service disconnects
	private AdHandle pendingCacheRequest;

	// ////////////////////////////////////////////////////////////////////////////////
	// UI elements
	// ////////////////////////////////////////////////////////////////////////////////

	// An item in the menu
	private MenuItem refreshItem;

	// This is a reference to the recycler view that will show the list of
	// items.
	protected RecyclerView recyclerView;

	// Layout manager
	protected LinearLayoutManager layoutManager;

	// A Toast notification
	private Toast toast = null;

	// The controls at the user interface level
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	// Toolbar color
	private int toolbarColor;
	private int toolbarColorOverride = 0xDFFFFFFF;
	private int toolbarColorDerived = 0xDFFFFFFF;

	// Dialog helper
	private View trackInfoView;

	// Whether the share action is shown in the toolbar
	private boolean showShareAction = true;

	// Solve save & restore issues on rotation change
	private boolean progressPending;
	private boolean refreshNeeded;
	private int initialRotationIndex = -1;

	// Whether or not we're retaining the instance
	private boolean retainingInstance;

	// Show track info dialog
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Retrieving track info task
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	// User preferred player type
	private PlayerType playerType = PlayerType.STREAM;

	// Animations
	private boolean blinkState = false;

	// Miscellaneous variables
	private final Handler handler = new Handler();

	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Callback when service is connected
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Unpack service connection object
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Adjust play buttons
			updatePlaybackUi();

			// Blink the time indicator while paused
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Attach to the given playable list
			if (playlist != null && audioService != null) {
				Playlist playableList = audioService.getPlaylist();
				// When the service already holds an equivalent playlist, its instance is adopted
				// so the activity, adapter and service share one object and see the same index and
				// state. A different non-empty service playlist is left untouched.
				if (playableList != null && playableList.size() != 0) {
					// Both set, compare them
					if (playlist.isSameAs(playableList)) {
						playlist = playableList;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							// Make sure the adapter is using the
							// music service playlist reference
							adapter.setPlaylist(playableList);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it takes this activity's
					// list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// We may want to start with a (new) playlist index selected. As in
				// refreshPlaylistView, only a stopped service or one paused on another list plays.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayIndex >= 0) {
					// Autoplay one given index track
					if (canAutoPlay) {
						playTrack(autoPlayIndex);
					}
					// Cleared so a later reconnect does not replay the same track. The return
					// skips the index-0 auto start below.
					autoPlayIndex = -1;
					startAutoPlay = false;
					return;
				}
				if (startAutoPlay) {
					// Automatic start playing anyway
					if (canAutoPlay) {
						playTrack(0);
					}
					startAutoPlay = false;
				}
			}
		}

		// Callback when service is disconnected
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clean up status
			serviceBound = false;
		}
	};

	// Audio cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cache file names are set as soon as the cache service connects.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.startMergeAndDelete("Radio138521_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A pending cache request does not outlive the connection.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	// The blinker toggles the visibility of the time indicator
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				// Visibility alternates on each tick because the state flips after every call.
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	// Time progress indicator runnable
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// -1 means no position yet and shows as 0:00.
					int trackPosition = audioService.getCurrentPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposts itself every 1000 ms only while playing, so the ticker ends by
						// itself once playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Time indicator at least
					int trackPosition = audioService.getCurrentPosition();
					if (trackPosition != -1) {
						setTimeText(TimeFormatter.format(trackPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Composes a pretty status text out of an item
	private String describeItem(AudioItem item) {
		// Title "Song" with artist "A" and year "2001" gives "Song (A, 2001)". With only album "B"
		// and year "2001" it gives "Song (B, 2001)". A non-empty text is then wrapped in the
		// listening_to string; an empty one is returned as "".
		StringBuilder sb = new StringBuilder();

		// Extract information about the item
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (((artist != null) && (artist.length() > 0)));
				boolean haveAlbum = (((album != null) && (album.length() > 0)));
				boolean haveYear = (((year != null) && (year.length() > 0)));

				if (haveArtist || haveAlbum || haveYear) {
					sb.append(trackTitle + " (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", " + album);
						}
						if (haveYear) {
							sb.append(", " + year);
						}
					} else {
						if (haveAlbum) {
							sb.append(album);
							if (haveYear) {
								sb.append(", " + year);
							}
						} else {
							if (haveYear) {
								sb.append(year);
							}
						}
					}
					sb.append(")");
				} else {
					sb.append(trackTitle);
				}
				// Items that share their URI get it appended after one space.
				if (item.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
			} else {
				// Without a title only the URI is used.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					sb.append(item.uri);
				}
			}
		}
		return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
	}

	// Check write setting state
	private boolean canWriteSettings() {
		// Below API 23 the write settings permission is granted at install, so no check is needed.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// File system security and task
	// ////////////////////////////////////////////////////////////////////////////////

	// Returns true if storage is mounted, false otherwise
	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	// Returns true if the given cached file exists on storage
	private boolean isCachedFileAvailable(String path) {
		// Needs a bound cache service and a non-empty path; anything else counts as not available.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Activity lifecycle
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up static toolbar & controls
		setToolbarTitle(R.string.Radio138521_activity_title);

		// Inflate the appropriate music_controls.xml layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id it has in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Controls may be missing from the inflated layout; listeners are attached only to those
		// found.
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

		// Find the layout's list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Prefill additional properties
		if (stationIndex == -1) {
			// -1 means no station picked yet; the pick is kept for share texts.
			stationIndex = StationNames.getDefaultStationId(this);
		}

		// Track info state
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			// Load the flag indicating whether the track info dialog is
			// in the screen or not
			showingInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			// Bring back the last malformed HTML so we can avoid duplicates
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Load pending track info request (if any)
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending track info fetch counts as a showing dialog, so the playlist load below
			// uses age 0.
			if (gettingTrackInfoItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Retrieve other state elements
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Process intent extras
		boolean fromNotification = false;
		Intent intent = getIntent();
		// AutoPlayTrack defaults to -1, meaning no track. fromNotification blocks the automatic
		// start below, so reopening from the notification does not restart playback.
		if (intent != null) {
			// Check if we have a track for automatic play resume
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Ensure starting of playback when started from notification
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		// Enable start play flag if it's not notification caller
		// and this is the first call of this method
		startAutoPlay = (savedInstanceState == null && !fromNotification);

		// Create a new playlist from static resources
		// ONLY IF the playlist manager is not loading one
		if (!Radio138521_PlaylistManager.isLoading(this)) {
			// Skipped while the playlist manager is loading, so no competing playlist is built.
			// Expandable playlists come from the manager; others are built right here from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio138521_track_types,
					R.array.Radio138521_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// This is a playlist that we can refresh remotely, load it
				// first..
				long maxAge = 86400000L; // one day
				// maxAge is 86400000 ms (24 × 60 × 60 × 1000), one day. While the track info
				// dialog is up or a fetch is pending, 0 is passed instead so the list under the
				// dialog is not refreshed.
				if (showingTrackInfo || showingInfo) {
					// ..however, if we have the track info dialog
					// on the screen we cannot afford to refresh it
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// Create a new playlist from static resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.name = FOLDER;
				Playlist.PlaylistExpander tracks = builder.addTracks(this,
						R.array.Radio138521_track_files,
						R.array.Radio138521_track_titles,
						R.array.Radio138521_track_descriptions,
						R.array.Radio138521_track_types);
				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.id = getClass().getName();

				// Get the built playlist
				playlist = tracks.build();

				// Finally, refresh the playlist view.
				refreshPlaylistView();
			}
		} else {
			// Reconnection to playlist manager
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio138521_track_types,
						R.array.Radio138521_track_files);
				// Only on a fresh start; after recreation these flags were restored from the
				// bundle above.
				refreshNeeded = playlistExpandable;
			}

			// Visual feedback while a request is pending
			if (Radio138521_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotationIndex = display.getRotation();
		}

		// Adjust initial color of controls to avoid jumps
		applyToolbarColor(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							// Cleared on close so a rotation does not bring the dialog back.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3: {
			// Progress dialog while retrieving track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						// Cancelling interrupts the running fetch and clears the item so it is not
						// saved. removeDialog makes the next showDialog(3) build a fresh dialog.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its own icon; otherwise it is removed
		// from the menu.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; refreshItem stays null otherwise.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Deferred spinner request from showRefreshSpinner, made before the menu existed.
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Clean up
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The task is cancelled and the references dropped so nothing reports into a destroyed
		// activity.
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	// This event is fired when a new menu item is tapped
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the menu item
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh: {
			// Save last scroll position, expand playlist
			saveScrollPosition();
			expandPlaylist();
			String event = analyticsEvent();
			String activity = getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share: {
			// Share current playlist item
			String message = "";
			// The service's current title is preferred unless it is the no_track placeholder.
			// Without a service track, the playlist's current item is described. As a last resort
			// the station name is used.
			if (audioService != null && audioService.hasCurrentTrack()) {
				// Get current item from audio service
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// No track in the player, check the playlist instead
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						StationNames.getStationName(this, stationIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, playback state and current index are written on every pause.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// This is where we say we have a retainable instance
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save pending track info request (if any)
		if (gettingTrackInfoItem != null) {
			// Saved so a fetch in progress can be resumed, and so onCreate can hold off the
			// playlist refresh.
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}

		// Keys here must match the ones read back in onCreate, including the spelling of
		// LastBad7Html.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the flag indicating whether the track info dialog is
		// in the screen or not
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is read from the live dialog only while it shows. Otherwise the last
		// stored value is saved.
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
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		// Save other state elements
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;

				// Title text view
				text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					String title = trackInfoTitle;
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					text.setText(title);
				}

				// Artist heading, line and text are shown only if artist isn't
				// empty
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Rule for every section below: heading, divider line and text all show only when
				// the value is non-empty, and all hide otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Album heading, line and text are shown only if album isn't
				// empty
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Year heading, line and text are shown only if year isn't
				// empty
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Shoutcast heading, line and text are shown only if
				// shoutcast info isn't empty
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Description heading, line and text are shown only if
				// description isn't empty
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
					} else {
						// Without a description view the scroll restore is skipped as well.
						return;
					}

					// Adjust scrolling
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog has laid out its new text. An
						// immediate scrollTo would use the old content height.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
					return;
				}
			}
			break;
		case 3:
			// Progress dialog while retrieving track info
			if (gettingTrackInfoItem != null) {
				AudioItem item = gettingTrackInfoItem;
				// Live streams are resolved for listener stats unless the URI equals the last bad
				// one. In that case the dialog shows only what the item itself carries.
				if (item.type.isLiveStream()) {
					// Live stream
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoListener listener = new StreamInfoListener(
								this, item);
						TrackResolver resolver = new TrackResolver(listener);
						trackInfoTask = resolver;
						resolver.execute(item.uri);
					} else {
						// Display what we have which is not much
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					// On-demand podcast
					gettingTrackInfoItem = item;
					UrlInfoListener listener = new UrlInfoListener(this, item);
					if (item.isAsset()) {
						// Embedded asset resource
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// Resolve the resource
							String path = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								// Assets live under the playlist folder. With folder
								// Radio138521/radio_playlist_14 and uri a.mp3, the path is
								// Radio138521/radio_playlist_14/a.mp3.
								path = folder + "/" + path;
							}

							// Read the metadata from the asset
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException e) {
							// Fields are cleared so the cancel handler and onSaveInstanceState no
							// longer see a fetch.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Download the file
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			} else {
				// Removal is posted instead of done inline, since the dialog is still being
				// prepared at this point.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Permission support
	// ////////////////////////////////////////////////////////////////////////////////

	// Make a request to set the given track as either ringtone, notification or
	// alarm sound, depending on the given request code
	private void requestSetAs(int requestCode, final int trackIndex) {
		// Set up the pending operation data
		pendingPermissionType = requestCode;
		// Kept in fields because onRequestPermissionsResult and onActivityResult receive only a
		// request code. The REQUEST_SET_* value doubles as the permission request code, so these
		// values must stay distinct from any other request code. -1 means nothing pending.
		pendingTrackIndex = trackIndex;

		// Check whether an additional dialog must be shown or not
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No permission, request it..
			boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// A rationale dialog goes first only when the system says one should be shown.
			// Declining or cancelling it drops the pending job.
			if (showDialog) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes: request permission
							ActivityCompat
									.requestPermissions(
											Radio138521.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No: clean up and give up
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;

						default:
							// Cancel: clean up and give up
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						// Cancel: clean up and give up
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Simply request the permission
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// All good
			switch (requestCode) {
			// Each request code maps to its RingtoneManager type.
			case REQUEST_SET_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Reset pending flags
			pendingPermissionType = -1;
			// The job ran directly, so nothing is left pending.
			pendingTrackIndex = -1;
		}
	}

	// Show confirmation dialog with given message
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener; the which argument tells them apart.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Listener for button clicks
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {
		// Make sure we have a view to use
		if (view != null) {
			int id = view.getId();
			// Plays the playlist's current index; 0 is used only when there is no playlist.
			if (id == R.id.play) {
				// This is the play button
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					// Analytics
					String category = analyticsEvent();
					String activity = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// This is the pause button
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				// This is the stop button
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// With the service on this list, previous and next go through the service.
				// Otherwise only the local index moves and the list redraws.
				if (isPlayingCurrentPlaylist()) {
					// Player is managing playback
					Intent playIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						// Rewind the playlist
						playlist.previous();

						// Notify the recycler view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Player is managing the music playback
					Intent playIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				} else {
					// Player is not playing, just move to the next track
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle setting
				ShuffleMode shuffleMode = getShuffleMode();
				// Sequential switches to shuffle; any other mode switches back to sequential.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(ShuffleMode.SHUFFLE, message);
				} else {
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(ShuffleMode.SEQUENTIAL, message);
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle the repeat mode setting
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : RepeatMode.OFF;

				// Status message
				String message;

				// Toggle mode
				switch (repeatMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, message);
					break;

				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, message);
					break;

				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, message);
					break;

				default:
					break;
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Listener for playlist item actions
	// ////////////////////////////////////////////////////////////////////////////////

	// Item click
	@Override
	public void onItemClick(int selectedTrack) {
		// Invalid track?
		if (selectedTrack < 0) {
			return;
		}

		// Play selected track
		playTrack(selectedTrack);
		String category = analyticsEvent();
		String activity = getActivityTitleForAnalytics();
	}

	// Prepare context menu for selected item
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// The menu item id carries the playlist index and the group id selects the action.
		// onContextItemSelected relies on both.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			// Sound notification
			if (notificationEnabled) {
				menu.add(2, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			// Alarm sound
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			// Share current track
			if (shareEnabled) {
				menu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	// Handle the selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check item identifier
		int itemIndex = item.getItemId();
		// -1 marks items that do not come from this list and are passed up unchanged.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track information
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemIndex);
				if (trackItem != null) {
					// The item is stored first; preparing dialog 3 then starts the fetch for it.
					gettingTrackInfoItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Valid item identifier was received
		Intent message = null;
		boolean report = false;
		switch (groupId) {
		case 1:
			// Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetAs(REQUEST_SET_RINGTONE, itemIndex);
				} else {
					requestWriteSettings(REQUEST_SET_RINGTONE, itemIndex);
				}
			}
			break;

		case 2:
			// Notification
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetAs(REQUEST_SET_NOTIFICATION, itemIndex);
				} else {
					requestWriteSettings(REQUEST_SET_NOTIFICATION, itemIndex);
				}
			}
			break;

		case 3:
			// Alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetAs(REQUEST_SET_ALARM, itemIndex);
				} else {
					requestWriteSettings(REQUEST_SET_ALARM, itemIndex);
				}
			}
			break;

		case 4:
			// Share
			if (shareEnabled) {
				String text = "";
				if (playlist != null) {
					// Get the selected item
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						text = describeItem(selectedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									StationNames.getStationName(this, stationIndex));
						}

						// Create a new message for it
						message = new Intent(Intent.ACTION_SEND);
						message.setType("text/plain");
						message.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				// Share the selected track
				if (message != null) {
					startActivity(message);
				}
			}
			break;

		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem theItem = playlist.getItem(itemIndex);
				// Only downloadable, non-live items. The play request is handed over and fires
				// once the download completes, together with a playlist reload intent.
				if (theItem != null && theItem.isCacheable()
						&& !theItem.type.isLiveStream()) {
					// PendingIntent matching ignores extras. Fresh request codes from IdGenerator
					// keep each download's play request, with its own TRACK_INDEX and TITLE, apart
					// from earlier ones.
					int requestCode = IdGenerator.next();
					Playlist playableList = playlist;
					String title = theItem.title;
					Intent playableRequest = new Intent(
							"com.ElreRio.audio.action.PLAY", null, this,
							AudioService.class);
					playableRequest.putExtra(
							"com.ElreRio.extra.TRACK_INDEX", itemIndex);
					playableRequest.putExtra(
							"com.ElreRio.extra.PLAYER_TYPE", 3);
					if (playableList != null) {
						playableRequest.putExtra(
								"com.ElreRio.extra.PLAYLIST_ID",
								playableList.id);
					}
					playableRequest.putExtra(
							"com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio138521_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playableRequest.putExtra("com.ElreRio.extra.TITLE",
								title);
					}

					// Intent for reloading the playlist after download completes
					Intent load = Radio138521_PlaylistManager
							.createLoadIntent(this, PLAYLIST_FILENAME);
					playableRequest
							.putExtra(
									"com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(this,
													IdGenerator.next(),
													load, 0));
					PendingIntent action = PendingIntent.getService(
							this, requestCode, playableRequest, 0);
					if (action != null) {
						// Download item
						if (cacheService != null) {
							// A bound cache service is called directly. Otherwise the same
							// download is sent as an intent to start the service.
							cacheService.download(theItem.uri, false,
									true, action);
						} else {
							Intent downloadIntent = new Intent(
									"com.ElreRio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.ElreRio.extra.FROM_URI",
									theItem.uri);
							downloadIntent.putExtra(
									"com.ElreRio.extra.AUTOPLAY",
									true);
							downloadIntent
									.putExtra(
											"com.ElreRio.extra.AUTOPLAY_INTENT",
											action);
							startService(downloadIntent);
						}
						report = true;
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			// Download command
			if (playlist != null) {
				AudioItem theItem = playlist.getItem(itemIndex);
				if (theItem != null && theItem.isCacheable()
						&& !theItem.type.isLiveStream()) {
					// Plain download with AUTOPLAY false, by direct call or by intent depending on
					// whether the cache is bound.
					if (cacheService == null) {
						Intent downloadIntent = new Intent(
								"com.ElreRio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.ElreRio.extra.FROM_URI", theItem.uri);
						downloadIntent.putExtra(
								"com.ElreRio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						cacheService.requestDownload(theItem.uri);
					}
				}
			}
			break;

		case 13:
			// Stop download command
			if (playlist != null && cacheService != null) {
				AudioItem stopItem = playlist.getItem(itemIndex);
				if (stopItem != null) {
					cacheService.cancelDownload(stopItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			// Play command
			playTrack(itemIndex);
			report = true;
			break;

		case 16:
			// Pause command
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex)) {
				// Pause and stop act only when the service plays this list and the index is
				// playable.
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				// Send pause intent
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			// Stop command
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				// Stop
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			// Reset command
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				// Resets the player only when it plays this list. The cache value drops to 0
				// either way when the cache is bound.
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.cancelCurrentTrack();

					// If cache service is available, reset the item value
					if (cacheService != null) {
						cacheService.setItemValue(
								playlist.getUri(itemIndex), 0);
					}
					refresh = true;
				} else if (cacheService != null) {
					cacheService.setItemValue(
							playlist.getUri(itemIndex), 0);
					refresh = true;
				}
				// Redraws only when a reset actually happened.
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Delete command
			if (playlist != null) {
				AudioItem theItem = playlist.getItem(itemIndex);
				if (theItem != null) {
					// Deletes through the bound service when present, or by intent otherwise.
					if (cacheService == null) {
						Intent deleteIntent = new Intent(
								"com.ElreRio.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.ElreRio.extra.FROM_URI",
								theItem.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCachedFile(theItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Analytics
		if (report) {
			String category = analyticsEvent();
			String activity = getActivityTitleForAnalytics();
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Protected methods
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		int resId = R.string.Radio138521_activity_title;
		return getString(resId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Return the class name list for all parent activities
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Returns false because this is not considered a detail activity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Returning from the write settings screen, resume the pending operation
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Returning from the write settings screen resumes the stored job. It may now
				// still need the storage permission, which requestSetAs asks for.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestSetAs(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			// grantResults can be empty when the request is interrupted, so the length is checked
			// before reading the first entry.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set ringtone
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set notification
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set alarm
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Cleared for every request code, granted or not, so a later result never acts on a stale
		// track index.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio138521_PlaylistManager
					.readStatus(this);
			// A finished expansion is run again; a saved file is loaded with a one-day maximum
			// age.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // one day
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// User preferred player
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !serviceBinding) {
			// Guards against a second bindService while a connection is still pending.
			serviceBinding = true;
			Intent bind = new Intent("com.ElreRio.audio.action.START", null, this,
					AudioService.class);
			bind.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
			bindService(bind, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Attach service receiver
		if (audioReceiver == null) {
			// These actions must match those the audio service broadcasts; AudioServiceReceiver
			// handles each one.
			IntentFilter filter = new IntentFilter(
					"com.ElreRio.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.ElreRio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Attach the ringtone receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElreRio.Radio138521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Attach a new playlist manager receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Adjust play buttons
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save current playlist
		if (playlistExpandable && !Radio138521_PlaylistManager.isSaving(this)) {
			// Skipped while the manager is still saving, so two saves of the same file do not
			// overlap.
			savePlaylist();
		}

		// Cancel cache sync task
		if (cacheTask != null) {
			// Cancelled with interrupt so a background sync does not keep running against a
			// stopped activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Detach from audio service
		if (serviceBound || serviceBinding) {
			// Unbound when bound or while a bind is pending. The binding flag is reset as well so
			// onStart can bind again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Detach audio receiver
		if (audioReceiver != null) {
			// Receivers are unregistered and nulled; onStart registers new ones only while the
			// fields are null, so none is registered twice.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Detach ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Detach playlist manager receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clean up (views are looked up again later)
		trackTitleView = null;
		// Dropped so the next use looks them up again.
		seekBar = null;

		// Stop the spinner
		hideRefreshSpinner();
	}

	// Prepares the application chrome according to toolbar background color
	@Override
	protected void onToolbarSwatchReady(int toolbarColorPrimary,
			int toolbarColorAccent) {
		// Background (if a color was given)
		if (toolbarColorPrimary != -1) {
			// -1 means no background color was given; the controls background stays unchanged.
			this.toolbarColor = toolbarColorPrimary;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Foreground
		applyToolbarColor(toolbarColorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////////////

	// Select and play a track of the current playlist
	private void playTrack(int selectedTrack) {
		if (playlist != null) {
			// The index moves first so the list shows the selection even without a service.
			playlist.setCurrentIndex(selectedTrack);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(selectedTrack);
		}
		if (item != null && audioService != null) {
			// Set current playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			// Play action for the service
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX",
					selectedTrack);
			startService(playIntent);
			// Nulled so updatePlaybackUi looks the view up again and takes the title from the
			// service. It only sets the title while this field is null.
			trackTitleView = null;
			// Without a bound service the same play intent is used to bind. The UI is then brought
			// up to date from onServiceConnected, not here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Ensure music controls are restored according to already current playlist
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// Update status indicator
				if (trackTitleView == null) {
					// Runs only while the title view has not been looked up yet. Otherwise
					// broadcasts keep the title current.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// The time progress indicator
				int trackPosition = audioService.getCurrentPosition();
				if (trackPosition != -1) {
					setTimeText(TimeFormatter.format(trackPosition));
				} else {
					setTimeText("0:00");
				}

				// Update progress
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not playing anything yet
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Ensure play & pause buttons match the playback state
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this activity's playlist.
		boolean fore = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (fore) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (fore) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Set the given track as ringtone, notification or alarm sound,
	// depending on the given RingtoneManager type
	private void setTrackAs(int soundIndex, int ringtoneType) {
		// Check sound storage state
		if (isStorageMounted()) {
			// Checks run in order: storage mounted, playlist present, valid index, not live, and a
			// phone for ringtones. Each failure shows a toast and stops.
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(soundIndex)) {
					selectedItem = playlist.getItem(soundIndex);
				}
				if (selectedItem == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Cannot use live streams as ringtones,
				// alarm or notification sounds
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									soundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Ringtones need a phone
				if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The service gets the item, its folder and the type; its outcome arrives as
				// RINGTONE_SET or ERROR.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.ElreRio.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra(
						"com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra(
						"com.ElreRio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Storage problems prevent setting current track
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	// Helper method to set UI's time text
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	// Helper method to set UI's track title and remember it as status text
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Stop blinking the time indicator and keep it visible
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			// Stopping always leaves the time visible, whatever phase the blink was in.
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Start blinking the time indicator
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Reset seek bar and time indicator
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Show the playlist in the list view
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new AudioListAdapter(this, this, this,
							playlist, R.layout.audio_list_row_radio138521));
		} else {
			// Already one adapter exists, so just update playlist
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Track selected in a new list?
		if (playlist != null && audioService != null) {
			// A pending auto-play index is used once and cleared whether or not playback started.
			if (autoPlayIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A pause on this same list is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused()
						&& !sameList) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				if (!startAutoPlay) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as for the auto-play index: start at track 0 only from a stopped
				// service, or from a service paused on another list.
				if (audioService.isStopped() || audioService.isPaused()
						&& !sameList) {
					playTrack(0);
				}
			}
			startAutoPlay = false;
		}
	}

	// Make the playlist of the service follow the given playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				// A service list that no longer matches is only replaced when it is the same
				// playlist. Its current index is kept if it still points at the playing item.
				// Otherwise the item is searched in the new list, first as an object, then by URI.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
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
					// An index of -1, or one the new list cannot hold, leaves the new playlist's
					// own current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state always follows the service, so the list view shows the real state
				// after a reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.ElreRio.Radio138521.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio138521_PlaylistManager.class);
		// The manager receives an empty template through the static slot plus the resource array
		// ids. It saves under PLAYLIST_FILENAME after expanding.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = FOLDER;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio138521_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio138521_track_files);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio138521_track_titles);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio138521_track_descriptions);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio138521_track_types);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the spinner while the playlist is loading
		showRefreshSpinner();
	}

	// Return related shared preferences
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.ElreRio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// Apply color to all controls of interest
	private void applyToolbarColor(int toolbarColorAccent_) {
		// When negative, ask the toolbar theme
		if (toolbarColorAccent_ == -1) {
			// -1 asks the toolbar theme for its on-color. If the theme attribute does not resolve
			// (0), the previous override stays; it starts as 0xDFFFFFFF.
			int toolbarThemeId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarColorOverride = ThemeUtils.getIconColor(ThemeUtils
						.getThemeStyle(this, toolbarThemeId));
			}
		} else {
			toolbarColorOverride = toolbarColorAccent_;
		}

		// Derive the proper color from the preferred color
		toolbarColorDerived = toolbarColorOverride;
		int toolbarThemeId = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			toolbarColorDerived = ThemeUtils.getAccentColor(
					ThemeUtils.getThemeStyle(this, toolbarThemeId),
					toolbarColorOverride);
		}

		// Play, pause, track title, time text, stop
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarColorOverride);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(toolbarColorOverride);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
	}

	// Save scroll position
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no item is fully visible, as with an empty list or a row taller than the
			// screen, and is stored as 0.
			int firstCompletelyVisibleItemPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex",
							firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before the activity
					// may be killed.
					editor.commit();
				}
			}
		}
	}

	// Load scroll position
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// Defaults to the top when nothing was saved.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				// From playlist
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// From audio service
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Set shuffle mode for both the playlist and the service
	// and save it to user preferences
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playableList = null;
		if (audioService != null) {
			playableList = audioService.getPlaylist();
		}
		if (playableList != null) {
			playableList.shuffleMode = shuffleMode;
		}

		// Save it to user preferences
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name under PLAYLIST_MODE.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Inform
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Set repeat mode for both the playlist and the service
	// and save it to user preferences
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save it to user preferences
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name under REPEAT_MODE; both the service and the local
				// playlist get the new mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Inform
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Start waiting progress in menu, or remember to do it once the menu exists
	private void showRefreshSpinner() {
		// Set first: without a menu item yet, the flag stays true and onCreateOptionsMenu starts
		// the spinner once the refresh item exists. It is also saved across rotation.
		progressPending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
	}

	// Stop waiting progress in menu
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even without a menu item, so a menu created later does not start a stale
		// spinner.
		progressPending = false;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick messages replace each other instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Save current playlist to file
	private void savePlaylist() {
		Intent intent = new Intent("com.ElreRio.Radio138521.PlaylistManager.action.SAVE", null,
				this, Radio138521_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through a static slot, not in the intent.
		Radio138521_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	// Check whether the service is working with the playlist of this activity
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	// Returns true if the device has telephony
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Analytics event name
	private static String analyticsEvent() {
		// Yields "radio_event".
		String event = ("Radio").toLowerCase() + "_" + "event";
		return event;
	}

	// Ask the user to allow writing system settings
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		// Set up the pending operation data
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes: open the system settings screen
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The URI must name this app's package or the settings screen opens for
					// another app. The result comes back to onActivityResult as
					// REQUEST_WRITE_SETTINGS.
					intent.setData(Uri.parse("package:com.ElreRio"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No: clean up and give up
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;

				default:
					// Cancel: clean up and give up
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// Cancel: clean up and give up
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Returns true if the given HTML differs from the last bad one
	private boolean isNewHtml(String html) {
		// A null URI never counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	// Returns a string with the description of the given sound type
	private String soundTypeName(int type) {
		int typeNameResId = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeNameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeNameResId = R.string.ringtone;
			break;
		default:
			// Callers pass only the three RingtoneManager types; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = getString(typeNameResId);
		return name;
	}

	// The lookup is over
	void clearTrackInfoState() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	// The dialog fills its views in onPrepareDialog, so nothing is left to do here
	void prepareTrackInfoDialog() {
	}

	// New information opens scrolled to the top
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Display dialog for track information once the progress dialog is removed
	void showTrackInfo(final AudioItem item, final ListenerStats info) {
		// Task is done at this point
		trackInfoTask = null;
		// Cleared before posting, so a cancel of the progress dialog finds no task to stop.
		gettingTrackInfoItem = null;

		if (handler != null) {
			// Fields and dialogs change on the handler's thread, whichever thread the task reports
			// from.
			handler.post(new Runnable() {
				public void run() {
					// Remove progress dialog
					removeDialog(3);

					// Track info
					String text;
					// Identity test against the shared empty instance returned by
					// ListenerStats.empty().
					if (info != null && info != ListenerStats.empty()) {
						String lineFeed = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The stream name goes under the item title after one blank line:
							// title, two line separators, stream name.
							trackInfoTitle = item.title
									+ lineFeed
									+ lineFeed + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Detailed Shoutcast data
						StringBuilder sb = new StringBuilder();
						// Any non-zero streamStatus counts as online.
						int resId = info.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						sb.append(getString(resId)).append(lineFeed);
						sb.append(
								getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)).append(
								lineFeed);
						sb.append(
								getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)).append(lineFeed);
						sb.append(
								getString(R.string.metadata_max_listeners,
										info.maxListeners)).append(lineFeed);
						sb.append(
								getString(R.string.metadata_bitrate,
										info.bitrate));
						text = sb.toString();
					} else {
						trackInfoTitle = item.title;
						text = "";
					}
					trackInfoShoutcast = text;

					// No more info available
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Displays what we got
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// Ask the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAge) {
		// The maximum age in milliseconds goes to the manager unchanged.
		Intent intent = new Intent("com.ElreRio.Radio138521.PlaylistManager.action.LOAD", null,
				this, Radio138521_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Private classes
	// ////////////////////////////////////////////////////////////////////////////////

	// Broadcast receiver for the ringtone setter service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Broadcast receiver for the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service should take the loaded playlist
				boolean assignToService = audioService != null;
				if (audioService != null && audioService.getPlaylist() != null) {
					assignToService = audioService.getPlaylist().isSameAs(playlist);
				}

				// Check other parameters
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the playlist through a static slot. The loaded list
				// always gets repeat OFF and the current shuffle mode, and it is saved again right
				// away.
				Playlist select = Radio138521_PlaylistManager.getLastPlaylist();
				if (select != null) {
					playlist = select;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();

					// Save current playlist
					savePlaylist();

					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Show play/pause buttons in current status
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Try with expansion
				expandPlaylist();
			} else if ("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Check whether the service should take the expanded playlist
				boolean assignToService = audioService != null;
				// Same flow as a loaded playlist but without saving, since expansion is requested
				// with SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist came
				// back.
				if (audioService != null && audioService.getPlaylist() != null) {
					assignToService = audioService.getPlaylist().isSameAs(playlist);
				}

				// Check other parameters
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist select = Radio138521_PlaylistManager.getLastPlaylist();
				if (select != null) {
					playlist = select;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();

					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the spinner
				hideRefreshSpinner();
			} else if ("com.ElreRio.Radio138521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ElreRio.Radio138521.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
					// Only ERROR_EXPANDING has an effect, stopping the spinner.
					PlaylistStatus errorStatus = PlaylistStatus
							.valueOf(status);
					switch (errorStatus) {
					case ERROR_EXPANDING:
						// Hide the spinner
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Broadcast receiver for media cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast receiver for music service state changes
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another activity's playlist are ignored, so this screen's controls
			// only follow its own list.
			if (!isPlayingCurrentPlaylist()) {
				// Receiver belongs to different player
				return;
			}
			if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent
						.getStringExtra("com.ElreRio.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.ElreRio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. valueOf throws on a
				// missing or unknown name.
				switch (AudioService.PlaybackState.valueOf(playbackStateText)) {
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
					// Stopping resets progress and clears the status unless it already shows the
					// placeholder.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// If there is a status message, then clear it
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					// Paused playback blinks the time; every other state stops the blinking and
					// keeps the time visible.
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Notify the change for refreshing appearance
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek slider
				if (seekBar != null) {
					// The position goes to the seek bar when present and always to the time text.
					int position = intent.getIntExtra(
							"com.ElreRio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// The time progress indicator
					int position = intent.getIntExtra(
							"com.ElreRio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While stopped, any other non-empty
				// text clears an existing non-placeholder status instead of showing it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// No text was received for now playing track
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// Playback is stopped, clear an existing status text
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
				// Error message
				String errorMessage = intent
						.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Receives the metadata of a live stream
	static class StreamInfoListener implements TrackResolver.FetchListener {

		/**
		 * Weak reference for the same reason as in UrlInfoListener: the resolver may finish after
		 * the activity is gone.
		 */
		WeakReference<Radio138521> activityRef;
		AudioItem item;

		StreamInfoListener(Radio138521 activity, AudioItem item) {
			this.activityRef = new WeakReference<>(activity);
			this.item = item;
		}

		public void onResolved(ListenerStats info) {
			Radio138521 activity = activityRef.get();
			if (activity != null) {
				activity.showTrackInfo(item, info);
			}
		}

		public void onResolveError(String uri, int code) {
			Radio138521 activity = activityRef.get();
			if (activity != null) {
				// Only codes -3 and -1 keep the stream from being asked again.
				if (code == -3 || code == -1)
					activity.lastBadHtml = uri;
				activity.trackInfoTask = null;
				activity.gettingTrackInfoItem = null;
				activity.handler.post(new Radio138521_ErrorRunnable(activity));
			}
		}
	}

	// Receives the tags of an on-demand track
	static class UrlInfoListener implements TrackInfoCallback {

		WeakReference<Radio138521> activityRef;
		AudioItem item;

		UrlInfoListener(Radio138521 activity, AudioItem item) {
			this.activityRef = new WeakReference<>(activity);
			this.item = item;
		}

		public void onTrackInfo(final TrackInfo info) {
			final Radio138521 activity = activityRef.get();
			// The listener holds the activity weakly, so a task outliving the activity neither
			// keeps it in memory nor touches it after collection.
			if (activity == null || activity.handler == null) {
				return;
			}
			activity.handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				public void run() {
					activity.trackInfoTask = null;
					activity.gettingTrackInfoItem = null;
					activity.removeDialog(3);

					// Tags: title, album, artist, year
					// A track without tags leaves album, artist and year empty. An empty title
					// falls back to the item's own title.
					activity.trackInfoTitle = info != null && info.title != null
							&& info.title.length() > 0 ? info.title : item.title;
					activity.trackInfoAlbum = info != null ? info.album : "";
					activity.trackInfoArtist = info != null ? info.artist : "";
					activity.trackInfoYear = info != null ? info.year : "";
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;

					activity.showingTrackInfo = true;
					activity.showDialog(2);
				}
			});
		}
	}

	// Sync cache with playlist
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio138521 activity;

		@Override
		protected Boolean doInBackground(Void[] oneVoid) {
			boolean dirty = false;
			// Brings cache flags and states in line with the playlist and player. The result says
			// whether anything changed, so the list only redraws when needed.
			Playlist playlist_ = activity.playlist;
			if (playlist_ != null && activity.cacheService != null) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							String webAddress = listItem.uri;
							boolean sameItem = listItem.isSameAs(currentItem);

							if (activity.cacheService.containsItem(webAddress)) {
								CacheItem item = activity.cacheService.getItem(webAddress);
								// Rule: the kept flag stays only while downloads are kept and the
								// file exists. An unflagged DOWNLOADED item is flagged when that
								// holds, and otherwise reset to NONE with its file left on
								// storage.
								if (item.downloaded) {
									// Reset a stale kept flag
									if (!(keepDownloads && activity
											.isCachedFileAvailable(item.fileName))) {
										activity.cacheService.setItemFlag(webAddress,
												false);
										dirty = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Flag saved files in the cache
									if (keepDownloads
											&& activity.isCachedFileAvailable(item.fileName)) {
										activity.cacheService.setItemFlag(
												webAddress, true);
									} else {
										// Reset status (do not delete file)
										activity.cacheService.setStatus(webAddress,
												CacheItem.CacheState.NONE);
									}
									dirty = true;
								}

								// Process download queue?
								CacheItem.CacheState state = item.state;
								// Queued items are only fetched with auto-cache on, and never for
								// live or non-downloadable items.
								if (autoCache
										&& state == CacheItem.CacheState.QUEUED) {
									if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
										activity.cacheService
												.requestDownload(listItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !sameItem)) {
									// Repair misleading status of items that are not playing
									activity.cacheService.setStatus(
											webAddress,
											CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// Reflect the state of the currently playing item
							if (sameList && sameItem) {
								CacheItem.CacheState state;
								// The item the service is playing gets STREAMING, PLAYING or
								// PAUSED. A stopped current item keeps its cached state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(webAddress, state);
								dirty = true;
							}
						}
					}
				} else {
					// No audio service, only the availability of cached files
					// can change
					int itemCount = activity.playlist.size();
					// Without a service only file availability can change, so only the flag and
					// DOWNLOADED rules apply here.
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							String webAddress = listItem.uri;
							if (activity.cacheService.containsItem(webAddress)) {
								CacheItem item = activity.cacheService.getItem(webAddress);
								if (item.downloaded) {
									// Keep the flag only while the file is still there
									if (keepDownloads
											&& activity.isCachedFileAvailable(item.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(webAddress,
											false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloads
											&& activity.isCachedFileAvailable(item.fileName)) {
										activity.cacheService.setItemFlag(
												webAddress, true);
									} else {
										// Reset status (do not delete file)
										activity.cacheService.setStatus(webAddress,
												CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected void onPostExecute(Boolean dirty) {
			// A cancelled run never touches the list, even if it had found changes.
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					// Notify the change for refreshing appearance
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
