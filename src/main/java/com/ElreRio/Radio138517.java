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
 * Serves as its own click, item-click and context-menu listener; refreshPlaylistView passes this
 * activity to the AudioListAdapter in all three roles, so row events reach onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio138517 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; only isParentReachable uses it, always with
	 * the key "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentResolver = new AndromoActivity.ParentReachabilityChecker();

	// Instance state
	int stationIndex = -1;

	// Playlist management
	private int permissionRequestCode = -1;
	/**
	 * permissionRequestCode holds the pending sound type (1 ringtone, 2 notification, 3 alarm) and
	 * permissionTrackIndex the track position while a permission screen or dialog is open; -1 in
	 * either means nothing is pending, and onActivityResult resumes only when both are set.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resource arrays; it decides whether onRestart reloads and onStop saves, and it is kept
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can carry it; the Stopped and now-playing handlers compare it against
	 * the no_track string.
	 */
	private String statusText;

	// Service binding
	private boolean serviceBound = false;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindPending marks a bindService
	 * call that may not have connected yet; onStart binds only when both are false, and onStop
	 * unbinds when either is true so an unfinished bind is undone too.
	 */
	private boolean bindPending = false;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives the
	 * unbind in onStop.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Filled through cacheConnection; while it is null the cache actions of the context menu start
	 * AudioCacheService with an intent instead, and CacheSyncTask does nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Turned on when the framework retains state for a configuration change and turned off again
	 * in onPause.
	 */
	private boolean configChanging;
	private boolean autoPlayOnStart;
	/**
	 * autoPlayTrack is a track index from the launch intent's AutoPlayTrack extra and
	 * autoPlayOnStart asks for track 0; both are set only on a fresh launch and are consumed by
	 * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;

	// Views
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the options menu exists; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found, and stopRefreshProgress clears it.
	 */
	private boolean startProgressWhenReady;

	// Playlist
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * Besides laying out rows, the layout manager records the first visible row in
	 * saveListPosition and scrolls back to it in restoreListPosition.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Flipped by the blinker on each tick; it holds the visibility the next tick will apply.
	 */
	private boolean timeVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	// Preferences
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Defaults that decide which entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is always shown in the toolbar with the share icon; when false it
	 * is removed from the menu.
	 */
	private boolean showShareAction = true;

	// Toolbar
	private int toolbarColor;
	/**
	 * Icon and text colours for the controls; applyToolbarColor recomputes both from the toolbar
	 * theme or a palette swatch.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	// Add-ons
	private AdHandle adLoader;

	// Track info
	private View trackInfoView;
	/**
	 * State of the details dialog (id 2): whether it is showing, its scroll offset and the texts
	 * onPrepareDialog puts into it, all written in onSaveInstanceState and read back in onCreate.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
	 * fetch, and cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares each live-stream uri with this value, so a uri equal to it shows its
	 * info without a fetch; it is carried across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;  // Last stream checked for track info

	// Miscellaneous
	private final Handler handler = new Handler();
	/**
	 * Each tick applies timeVisible and then flips it, so the elapsed time flashes; the service
	 * receiver starts it on Paused and stops it on Stopped, Preparing and Playing, where the time
	 * is forced back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * One Toast reused by showToast, so a quick series of mode changes replaces the message
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Cache state sync
	private CacheSyncTask cacheSyncTask;

	/**
	 * Refreshes the seek bar and time label from the service once, then reposts itself a second
	 * later only while the service is playing, so the chain ends by itself after a pause or stop.
	 * A position of -1 means the service has none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Posted on the seek bar when there is one, otherwise on the time label.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Creates the two ServiceConnection objects once per instance; bindService and unbindService
	 * must receive the same connection object, so onStart, playTrack and onStop all use these
	 * fields.
	 */
	public Radio138517()
	{
		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The binder must be a ServiceBinder; the service comes from its serviceReference,
				// and the checks below still guard against a null result.
				ServiceBinder typedBinder = (ServiceBinder)binder;
				audioService = (AudioService) typedBinder.serviceReference.get();
				serviceBound = true;

				// Refreshes title, time and buttons now that the service can be asked for its
				// state.
				updatePlaybackUi();

				// Resumes the flashing time if the service was left paused on this playlist.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}

				// Reconciles the two playlists: a non-empty service playlist equal by isSameAs
				// replaces the local one so both share index and state; an empty or missing one
				// receives the local playlist; a different non-empty one is left alone and the
				// local list keeps its own selection.
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							// Adopts the service's object rather than a copy, so index changes the
							// service makes show in the list.
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}

					// An explicit track from the launch intent wins over auto-play of track 0. The
					// early return stops both from firing. Both flags are cleared so a later
					// reconnect does not start playback again. Auto-play fires only when the service
					// is stopped, or is paused on a different playlist.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
						return;
					}
					if (autoPlayOnStart)
					{
						if (canAutoPlay)
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder typedBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService)typedBinder.serviceReference.get();
				cacheBound = true;

				// Selects the shared cache file, then hands the per-activity cache file to
				// startMergeAndDelete.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.startMergeAndDelete("Radio138517_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				adLoader = null;
			}
		};
	}

	/**
	 * Parent activities come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play gives the playlist to the service and starts it with a play intent; pause and stop are
	 * plain intents. Going through startService keeps the service running after onStop unbinds it,
	 * since a started service outlives its bindings. Play, pause and stop do nothing while
	 * audioService is null.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the playlist's current index, or at 0 when there is no playlist.
					intent.putExtra("com.ElreRio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service holds this playlist it moves to the previous track itself;
				// otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast later = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						later.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast later = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						later.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getPlaybackMode();
				// Toggles: sequential becomes shuffle and every other mode becomes sequential; the
				// toast confirms the new state.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
				// repeat mode counts as OFF, so the next tap chooses ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}

	/**
	 * For a managed playlist, asks the manager for its stored status: EXPANDED triggers a fresh
	 * expansion, SAVED reloads the file if it is at most a day old, and any other status leaves
	 * the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio138517_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Undoes what onStart set up: saves a managed playlist unless the manager is already saving,
	 * stops cache syncing, unbinds the service, unregisters the three receivers and stops UI
	 * updates.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio138517_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null)
		{
			// progressUpdater would otherwise keep reposting itself while the service plays.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Dropping the cached views makes updatePlaybackUi write the title again on the next
		// start, since it sets the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Reads the player type preference, binds AudioService when no bind exists or is pending,
	 * registers the service, ringtone and playlist-manager receivers if onStop removed them, and
	 * refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!bindPending)
			{
				bindPending = true;
				// BIND_AUTO_CREATE creates the service if needed; the connection then arrives in
				// audioConnection.onServiceConnected.
				Intent intent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			// Listens for the five service broadcasts AudioServiceReceiver handles; adding the
			// default category lets intents that carry it still match.
			IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
			filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElreRio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElreRio.Radio138517.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService survives onStop, so the controls can refresh from the old reference before
		// the new connection arrives; nothing changes while the service holds another playlist.
		updatePlaybackUi();
	}

	/**
	 * Cancels any track-info fetch and stops the blinker, so the blinker stops posting and a
	 * cancelled task does not deliver its result to this screen.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettingsPermission passes with the system
		// write-settings screen. If the permission is now granted, the stored sound type and track
		// go on to the storage-permission step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					saveAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into contentAdLayout after the superclass's delayed-load work.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio138517_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Builds the screen: sets up LocalBroadcastManager before onStart needs it, inflates the
	 * controls, wires the buttons and list, restores saved state, records auto-play requests and
	 * then either starts a managed playlist load or builds the playlist at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Init fields
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio138517_activity_title);

		// Inject our layout manually
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub may be missing from the layout; when present it is replaced by the radio
		// controls.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already set and wired only if found, so a layout
		// lacking one of them still works.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip relayout of itself when rows change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Falls back to the default station, whose name is used in share text when no track text
		// is available.
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultStationId(this);
		}

		// This local shadows the field: it also turns true when a fetch was pending, while the
		// field holds only the saved dialog state; both feed the max age passed to loadPlaylist
		// below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Puts the last status back into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read only on a fresh launch; after recreation it stays -1 so a rotation does not
			// start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is requested only on a fresh launch that did not come from the
		// notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : false;

		// When the manager is not already loading, this decides how to build the playlist; when it
		// is, the earlier load's broadcast will deliver the result and no second request is sent.
		if (!Radio138517_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio138517_track_types, R.array.Radio138517_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Passes 0 instead of one day as the maximum age while a track-info dialog is
				// showing or was pending.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
				// Continues in PlaylistManagerReceiver.onReceive
			}
			else
			{
				// Builds the playlist synchronously from the four resource arrays with repeat off
				// and the current shuffle mode, then shows it; name, source and id match those
				// expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio138517/radio_playlist_6";
				builder = builder.addTracks(this, R.array.Radio138517_track_files, R.array.Radio138517_track_titles, R.array.Radio138517_track_descriptions, R.array.Radio138517_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Flags are recomputed only on a fresh create; after recreation they came from the
			// saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio138517_track_types, R.array.Radio138517_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh progress again if an expansion is still running.
			if (Radio138517_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Audio streams should be handled separately from ringtones etc., which use
		// the system's default stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add-ons
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the icon colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Stores the list's scroll position and the playlist's state before the screen can be stopped
	 * or destroyed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes every value onCreate reads back; the dialog's scroll offset is taken from its
	 * ScrollView only while the dialog is showing, otherwise the last stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Share is forced into the toolbar with the share icon or removed, depending on
	 * showShareAction. The refresh item is kept only when needRefreshAction is set; its reference
	 * lets startRefreshProgress expand it, and a progress request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;
		if (showShareAction)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and false to the superclass overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here; the shuffle items leave handled false, so they also
	 * reach the superclass, as do the repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast notImplementedYetToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				notImplementedYetToast.show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Saves the scroll position first, then rebuilds the playlist through the manager and
			// shows progress until PLAYLIST_EXPANDED or ERROR arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			// Builds share text in order of preference: the service's now-playing text plus the
			// uri of a remote current item, then the selected playlist item, then the station
			// name. Example: now-playing "Song" with remote uri U gives the listening_to text for
			// "Song", a space and U.
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track string is not shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
			}
			break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types saveAsSoundWithPermission passed; they map to
	 * setAsSound types 1, 2 and 4. The pending request is cleared after every result, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, 1);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, 2);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionTrackIndex, 4);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id: 6 track
	 * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Invalid positions get no
	 * entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for an existing item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs a phone radio, checked by hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position and the group id carries the action, matching how
		// onCreateItemContextMenu adds entries. Id -1 is not a track and goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent;
		AudioItem trackItem;
		// Groups 1 to 3 first need the write-settings permission: with it the request goes on to
		// the storage-permission step, without it a confirm dialog leads to the system screen.
		// Each returns true even when its option is disabled.
		switch (item.getGroupId())
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			}

			// Shares the chosen row's text, falling back to the station name when the item has
			// neither title nor uri.
			case 4:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			}

			// The item must be stored before showDialog, because onPrepareDialog for id 3 reads it
			// to start the fetch.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}

			// Downloads the track into the cache and plays it afterwards; only cacheable items
			// that are not live streams qualify. The play intent, with track index, player type,
			// playlist id, manager prefix, title and a second PendingIntent that reloads the saved
			// playlist file, is handed to the cache service as the autoplay intent.
			case 11:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// PendingIntents differing only in extras would otherwise be treated as
						// the same one.
						int notificationId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.ElreRio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ElreRio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.ElreRio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138517_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ElreRio.extra.TITLE", title);
						}
						Intent loadIntent = Radio138517_PlaylistManager.createLoadIntent(this, "Radio138517_playlist.json");
						playIntent.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
						);
						PendingIntent pending = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (pending != null)
						{
							// Calls the bound cache service directly, or starts it with a DOWNLOAD
							// intent carrying the same uri and autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(trackItem.uri, false, true, pending);
							}
							else
							{
								intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ElreRio.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
								intent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}

			// Same download without autoplay; the bound service gets requestDownload instead.
			case 12:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElreRio.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.requestDownload(trackItem.uri);
						}
					}
				}
				return true;
			}

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				return true;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop (16, 17) act only when the row is the current track of the playlist
			// the service holds.
			case 16:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// For the service's current track, playback is cancelled and its cache value reset to
			// 0; for any other row only the cache value is reset, which needs the bound cache
			// service. The list is redrawn only if something changed.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.cancelCurrentTrack();
						if (audioCacheService != null)
						{
							String uri = playlist.getUri(position);
							audioCacheService.setItemValue(uri, 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						String uri = playlist.getUri(position);
						audioCacheService.setItemValue(uri, 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.ElreRio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElreRio.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Id 2 fills the details dialog from the trackInfo fields; id 3 is the progress dialog and
	 * starts the fetch whose result replaces it with id 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Fills nothing unless the dialog is meant to show and onCreateDialog has inflated
				// its view.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, listener statistics, description) shows
					// its heading, divider and text only when the value is non-empty and hides all
					// three otherwise; the title instead falls back to track_has_no_title.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the views just changed have
								// been laid out; only the description section restores the offset.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case 3:
			{
				// A local copy, so the callbacks below keep the item after pendingTrackInfoItem is
				// cleared.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams fetch listener statistics unless this uri is the last one
						// that failed, in which case the dialog shows the item's own info at once.
						if (isNewBadHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							final TrackResolver.FetchListener listener = new TrackResolver.FetchListener()
							{
								@Override
								public final void onResolved(ListenerStats stats)
								{
									showTrackInfo(item, stats);
								}

								@Override
								public final void onResolveError(String uri, int code)
								{
									// Only codes -3 and -1 keep the uri, so it is not asked again.
									if (code == -3 || code == -1)
									{
										lastBadHtml = uri;
									}
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Radio138517.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							};
							// The task is stored so the progress dialog's cancel and onDestroy can
							// stop it.
							TrackResolver resolver = new TrackResolver(listener);
							trackInfoTask = resolver;
							resolver.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						// The tags are not shown: the dialog gives the item's title and description.
						final TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public final void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, ListenerStats.empty());
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								// Asset paths are relative to the playlist folder when it is set:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								String fileName = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened the dialog still appears, with the
								// item's title and every other field empty.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									// Posted so the dialog swap runs after onPrepareDialog has
									// returned.
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask urlTask = new UrlInfoTask(listener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
				{
					// With no item to fetch both dialogs are removed, posted so the removal
					// happens after this call returns.
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							removeDialog(2);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Id 2 inflates the details view into trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read; OK and cancel both clear showingTrackInfo so it is not restored.
	 * Id 3 is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running task is cancelled; with none, the dialog is just
						// dismissed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, persists its name
	 * under PLAYLIST_MODE in the app preferences, and shows the message if one is given; the
	 * options menu passes null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			editor = prefs.edit();
		}
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", mode.name());
			// commit writes synchronously, so the mode is stored before the method returns.
			editor.commit();
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern for repeat: the service applies it through setRepeatMode, the local playlist
	 * gets the field and the name goes under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			editor = prefs.edit();
		}
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are ignored; the single toast is created on first use and its text
	 * replaced afterwards.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons go to onYes, which tells them apart by its which argument: callers treat
	 * BUTTON_POSITIVE as consent and anything else as refusal. Cancelling the dialog goes to onNo.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onNo)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onYes)
			.setNegativeButton(android.R.string.cancel, onYes)
			.setOnCancelListener(onNo)
			.create()
			.show();
	}

	/**
	 * Stores the sound type and track first, because the answer returns through onActivityResult
	 * with code 50 and needs them there. Consent opens the system write-settings screen for this
	 * package; refusal or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, final int position)
	{
		permissionRequestCode = type;
		permissionTrackIndex = position;
		DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ElreRio"));
						startActivityForResult(intent, 50);
					}
					break;

					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onNo = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onYes, onNo);
	}

	/**
	 * Second step: makes sure external storage can be written before setting the sound. When the
	 * permission is missing, a rationale dialog or the system request is shown, using the sound
	 * type as request code so onRequestPermissionsResult can continue; when granted, the sound is
	 * set at once and the pending request cleared.
	 */
	private void saveAsSoundWithPermission(int type, final int position)
	{
		permissionRequestCode = type;
		permissionTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio138517.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							}
							break;

							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onNo = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onYes, onNo);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Menu type 3 (alarm) becomes setAsSound type 4, the value getSoundTypeName names
			// alarm sound; an unknown type sets nothing.
			switch (type)
			{
				case 1:
				{
					setAsSound(position, 1);
				}
				break;

				case 2:
				{
					setAsSound(position, 2);
				}
				break;

				case 3:
				{
					setAsSound(position, 4);
				}
				break;

				default:
				{
				}
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Colours the controls. An iconColor of -1 asks for the toolbar theme's icon colour; if the
	 * theme attribute is missing, the previous colour stays. The text colour is the theme's accent
	 * colour with the icon colour as fallback.
	 */
	private void applyToolbarColor(int iconColor)
	{
		if (iconColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				toolbarIconColor = iconColor;
			}
		}
		else
		{
			toolbarIconColor = iconColor;
		}

		toolbarTextColor = toolbarIconColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarIconColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
		// their colour; the title and time labels take the icon colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A background of -1 means no swatch and leaves the controls' background alone; the foreground
	 * is passed on, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int selectedSwatchBackground, int selectedSwatchForeground)
	{
		if (selectedSwatchBackground != -1)
		{
			toolbarColor = selectedSwatchBackground;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(selectedSwatchForeground);
	}

	// *********************************************************
	// Callbacks

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast while the service holds another playlist, so another screen's
		 * playback does not drive these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.ElreRio.extra.STATE");
				intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws on anything else, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state)
				{
					// Stopped resets the seek bar and time, shows play, stops the flashing and
					// blanks the title unless it already shows no_track.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// Preparing shows the service's now-playing text and the pause button, and
					// resets the position to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					// Playing goes through updatePlaybackUi, which also restarts the one-second
					// progress updates.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

					// Paused shows play and starts the time flashing.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
					}
					break;

					default:
						break;
				}

				// Every state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions arrive as SEEK_POSITION, defaulting to 0 when absent.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track. While the service is stopped a real text is
				// replaced by an empty title unless the title already shows no_track; after a stop
				// has blanked the title, a late text "Song" keeps it blank.
				String message = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						message = "";
					}
				}
				setTrackTitle(message);
			}
			else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ElreRio.broadcast.ERROR".equals(action))
			{
				// Errors replace the title with the service's message; a missing message changes
				// nothing.
				String message = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ElreRio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Completes the playlist work started by loadPlaylist and expandPlaylist: a loaded or expanded
	 * playlist is installed, a missing stored copy starts an expansion, and an expansion error
	 * stops the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the previous playlist, before it is replaced: the service is
				// taken over when it has no playlist or holds this one.
				boolean manageSelected = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
					{
						manageSelected = true;
					}
				}

				// Reset repeat & shuffle
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// A loaded playlist always starts with repeat off and keeps the current shuffle
				// mode.
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// Set up playlist fields
				Playlist spl = Radio138517_PlaylistManager.getCurrentPlaylist();
				if (spl != null)
				{
					playlist = spl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over to the new
					// list; refreshPlaylistView then shows it and handles any auto-play request.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Writes the installed playlist back to the JSON file through the manager.
					savePlaylist();

					if (manageSelected)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expanding the playlist automatically
				expandPlaylist();
			}
			else if ("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean manageSelected = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
					{
						manageSelected = true;
					}
				}

				// Reset repeat & shuffle
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// Set up playlist fields
				Playlist spl = Radio138517_PlaylistManager.getCurrentPlaylist();
				if (spl != null)
				{
					playlist = spl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Same steps as for a loaded playlist, without the save; the expand request
					// already set SAVE_AFTER_EXPANDING.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (manageSelected)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.ElreRio.Radio138517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ElreRio.Radio138517.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING is
				// acted on.
				String status = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
						}
						break;

						default:
						{
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache entry of each playlist track in line with files on
	 * disk and with the player. It reads everything through the activity field, which must be set
	 * before execute; the Boolean result tells onPostExecute whether the list needs redrawing, and
	 * the loops check isCancelled so onStop's cancel ends the pass early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio138517 activity;

		@Override
		protected final Object doInBackground(Object...params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching disabled trySaveToNative is false, which makes every downloaded
				// flag count as stale.
				boolean trySaveToNative = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean selectedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist selected, AudioItem.empty() is used for comparisons;
					// the current-track steps below also need selectedPlaylist, so they are
					// skipped.
					AudioItem audioItem = selectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean isCurrentTrack = item.isSameAs(audioItem);

							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when caching is off, the file name
								// is empty or the file no longer exists.
								if (cacheItem.downloaded)
								{
									if (!trySaveToNative || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag regains the flag if the
									// file exists, and otherwise falls back to NONE.
									if (trySaveToNative && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live tracks are
								// requested.
								if (download && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING entry that is not the service's
									// current track is marked STOPPED.
									if (!selectedPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status copies the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; other states leave it.
							if (selectedPlaylist && isCurrentTrack)
							{
								// Bring the cache status in line with what the player is currently doing.
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setStatus(uri, state);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (!trySaveToNative || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (trySaveToNative && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only for a pass that finished uncancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Hands the manager a playlist built without tracks, with the same name, source, id and modes
	 * as the one onCreate builds, then asks it to expand the four resource arrays and save the
	 * result to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR; progress shows
	 * meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent waitIntent = new Intent("com.ElreRio.Radio138517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138517_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio138517/radio_playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio138517_PlaylistManager.setCurrentPlaylist(builder.build());
		// Resource ids rather than array contents are put in the intent.
		waitIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138517_track_files);
		waitIntent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138517_track_titles);
		waitIntent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138517_track_descriptions);
		waitIntent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138517_track_types);
		waitIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138517_playlist.json");
		waitIntent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(waitIntent);
		startRefreshProgress();
	}

	/**
	 * Asks the manager for the stored playlist if it is no older than maxAgeInMillis; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an expansion.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent loadIntent = new Intent("com.ElreRio.Radio138517.PlaylistManager.action.LOAD", null, this, Radio138517_PlaylistManager.class);
		loadIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138517_playlist.json");
		loadIntent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ElreRio.Radio138517.PlaylistManager.action.SAVE", null, this, Radio138517_PlaylistManager.class);
		saveIntent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138517_playlist.json");
		// The manager's current playlist must be set before the SAVE request is sent.
		Radio138517_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or new playlist. When the service holds an unrelated
		// playlist it keeps it; otherwise the new list gets the service's current track and
		// playback state before replacing the service's copy.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validateState();
				// When the service's playlist equals the local one, the index search is skipped.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the service's current
					// item; otherwise the item is looked up in the new list, by item and then by
					// uri. Example: index 3 no longer holds the playing item, which is row 5 of
					// the new list, so 5 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own selection.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Counts a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE rules it
		// out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) writing settings needs no runtime grant, so the answer is
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNewBadHtml(String html)
	{
		// False for a null uri or the uri of the last failed fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing)
		{
			// A playing state counts only for this playlist; afterwards exactly one of play and
			// pause is visible when both buttons exist.
			if (!isPlayingCurrentPlaylist())
			{
				playing = false;
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Finds the label on first use; a layout without it ignores the text.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item; a ringtone
	 * (type 1) also needs telephony. It hands item, folder and type to SetRingtoneService, whose
	 * outcome arrives as RINGTONE_SET or ERROR. Type must be 1, 2 or 4, because the failure toasts
	 * name it through getSoundTypeName.
	 */
	private void setAsSound(int index, int type)
	{
		AudioItem item;
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != 1)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only setAsSound's types 1, 2 and 4 and throws IllegalArgumentException for any
	 * other.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case 1:
				return getString(R.string.ringtone);

			case 2:
				return getString(R.string.notification_sound);

			case 4:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Only a real ListenerStats, compared by identity with the shared empty instance, adds the
	 * song and statistics: the title becomes item title, two line separators and the song title,
	 * e.g. "Station", a blank line, "Song". The statistics list online or offline (any non-zero
	 * streamStatus is online), current and unique listeners, peak, maximum and bitrate on separate
	 * lines. Artist, album and year are cleared so their sections hide.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcast;
		if (stats != null && stats != ListenerStats.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;
			shoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + newline
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + newline
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + newline
				+ getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a task's callback. It clears the task state at once, then posts the
	 * dialog swap to handler, which runs on the thread that created the activity: the progress
	 * dialog goes, the fields are filled and the details dialog opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the running track info request, as showTrackInfo does.
	 */
	void hideTrackInfoButton()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New information opens scrolled to the top.
	 */
	void startTrackInfoAnimation()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Rebuilds the options menu, so it is built with the track info already showing.
	 */
	void updateOptionsMenu()
	{
		invalidateOptionsMenu();
	}

	/**
	 * Lowercases "Radio" and appends _event, giving radio_event.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expands the refresh item's action view when the menu exists; before that it only sets
	 * startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request too, so a later menu build does not show progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaylistView()
	{
		// We need to set the adapter - otherwise we don't know "current" and "playing" positions
		if (recyclerView != null)
		{
			// The adapter is created once; later calls hand it the new playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
					new AudioListAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio138517
					)
				);
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Auto-play fires only when the service is stopped, or is paused on a different
			// playlist. autoPlayTrack is consumed either way, and autoPlayOnStart is cleared
			// unless neither was requested.
			restoreListPosition();

			boolean samePlaylist;
			// Needs both playlist and service; until the service connects, onServiceConnected
			// applies the same auto-play rules.
			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayOnStart)
				{
					samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
				}
				else
				{
					// Neither request is pending, so autoPlayOnStart is left as it is.
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Priority: the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Builds title (artist, album, year), leaving out empty parts, and the brackets when all three
	 * are empty; a remote item adds a space and its uri, and an item without title shows its uri
	 * alone. Example: title "Song", album "LP", year "1999", no artist gives "Song (LP, 1999)".
	 * The result is wrapped in listening_to, or is empty when there was nothing to show.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += ", " + album;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}
				nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Selects the index locally, then, when the adapter has that item and the service exists,
	 * gives the service this playlist and starts it with a play intent for the index. With no
	 * service only the local selection changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ElreRio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi write the new track's title.
			trackTitleView = null;
			// If the connection is gone, the play intent is also used to bind again; otherwise the
			// controls update at once.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void restoreListPosition()
	{
		// getPreferences(0) is the activity's own private preferences file; without a saved value
		// the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, as with an empty list, and 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences.Editor editor = null;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				editor = prefs.edit();
			}
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					// Also stores the playlist's playback state name and current index;
					// playbackState must not be null here.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					editor.putString("playerState", playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Updates the controls only while the service holds this playlist. The title is written only
	 * while trackTitleView is null, so it is rewritten after onStop or playTrack and otherwise
	 * left to the broadcasts. While playing, a pending progressUpdater is removed before a new one
	 * is posted, keeping a single one-second chain.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// Named private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.ElreRio.AudioActivity", 0);
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
}
