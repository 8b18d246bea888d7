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
import com.ElreRio.Playlist.ShuffleMode;
import com.ElreRio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as the adapter's item click and context
 * menu listener; refreshPlaylistView passes this activity to AudioListAdapter for all three roles.
 */
public class Radio138516
	extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Passed as the FILENAME extra to the load, save and expand requests, so all three work on one
	 * stored playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio138516_playlist.json";
	/**
	 * Given to the playlist expander as its name, both when onCreate builds the playlist at once
	 * and when startPlaylistExpand asks the manager to build it.
	 */
	private static final String PLAYLIST_FOLDER = "Radio138516/radio_playlist_30";
	/**
	 * When the cache service connects, this cache is selected first and the merge into
	 * MERGED_CACHE_FILENAME is started after it.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.ElreRio.AudioActivity";
	/**
	 * Bundle key for lastBadHtml, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String DENSITY_CLASS = "material";
	private static final String MERGED_CACHE_FILENAME = "Radio138516_cache.dat";
	/**
	 * The keys from here to TRACK_INFO_SCROLL_KEY hold the track info dialog state;
	 * onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	/**
	 * These three keys go to the activity's own preferences through saveListState; only
	 * LIST_INDEX_KEY is read back, by restoreListScroll.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int; it is the max age
	 * passed to loadPlaylist except when onCreate is restoring dialog state.
	 */
	private static final int MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Ids shared by showDialog, onCreateDialog and onPrepareDialog; DIALOG_GET_TRACK_INFO is the
	 * progress dialog whose preparation starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three values are both the type selector in setSoundWithPermission and the request code
	 * given to requestPermissions, so onRequestPermissionsResult can switch on them directly.
	 */
	private static final int PERMISSION_SET_AS_RINGTONE = 1;
	private static final int PERMISSION_SET_AS_NOTIFICATION = 2;
	private static final int PERMISSION_SET_AS_ALARM = 3;
	/**
	 * Delay between progressUpdater runs while audio is playing.
	 */
	private static final long PROGRESS_UPDATER_SLEEP_TIME = 1000L;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with the default station id, which
	 * names the station in share text when no track text is available.
	 */
	int stationId = -1;
	/**
	 * -1 in both pending fields means no sound request is waiting; they are set before any
	 * permission dialog or request and reset once it ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * The activity's playlist; onServiceConnected may swap in the service's instance, and
	 * PlaylistManagerReceiver swaps in each loaded or expanded one.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	protected LinearLayoutManager layoutManager;
	/**
	 * Starting value only; onCreate calls applyToolbarColor, which replaces it from the toolbar
	 * theme or a swatch text color.
	 */
	private int accentColor = -536870913;
	private int accentColorVariant = -536870913;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBindRequested is set before bindService so a second onStart cannot bind again before
	 * the connection arrives; onStop unbinds when either flag is set and resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and carried across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; while it is null,
	 * startRefreshAnimation records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Gates saving the playlist in onStop and reloading or re-expanding it in onRestart.
	 */
	private boolean playlistExpandable;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Ringtone, notification and alarm start disabled, so onCreateItemContextMenu leaves those
	 * entries out and their onContextItemSelected cases do nothing; sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView timeCurrentView;
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * autoStartPending and autoPlayTrack are used up by whichever of onServiceConnected or
	 * refreshPlaylistView first runs with both a playlist and a connected service.
	 */
	private boolean autoStartPending;
	private int autoPlayTrack = -1;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private AdHandle cacheBinding;
	private SeekBar seekBar;
	boolean showingTrackInfo;
	private TextView trackTitleView;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Last page value compared by isNewBadPage; volatile so a write from another thread is seen by
	 * the thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * activity; showTrackInfo and onPrepareDialog post dialog changes through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * The running track info lookup; onDestroy and the progress dialog's cancel listener cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo fields below are filled by applyTrackInfo, read by onPrepareDialog to fill the
	 * dialog, and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up; the context menu sets it before showing the progress
	 * dialog, and a restored non-null value counts as pending state in onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	private int lastRotation = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can persist it.
	 */
	private String statusText;
	private int toolbarSwatchColor;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Runs when the bindService call from onStart or playTrack connects; it reconciles the two
	 * playlists and performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; get() may yield null, which the
			// checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			isSeekBarHidden();
			updatePlaybackUi();
			// When the activity reconnects to a service paused on this playlist, the elapsed time
			// starts blinking again, as the Paused broadcast would do.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds a non-empty playlist equal by isSameAs, the activity
			// adopts the service's instance so both share one current index; if the service holds
			// none, it gets the activity's playlist; a different non-empty service playlist is
			// left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(isCacheEnabled());
						isCacheEnabled();
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// isCacheEnabled returns false, so auto-resume is turned off here and in the
					// branch above.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(isCacheEnabled());
				}
				isCacheEnabled();
				// An explicit track from the launching intent wins over the plain auto-start. Both
				// flags are cleared so playback starts only once per launch. Auto-play only starts
				// when the service is stopped, or is paused on a different playlist, so it never
				// interrupts playback already in progress.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service is reached through the same binder type as the audio service, and
			// its reference is taken from the binder in the same way.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache(CACHE_FILENAME);
			audioCacheService.startMergeAndDelete(MERGED_CACHE_FILENAME);
			isCacheEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinding = null;
			isCacheEnabled();
		}
	};
	
	// Makes the elapsed time blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Does nothing until setTimeText or a Stopped broadcast has found timeCurrentView;
			// since blinkVisible starts false, the first tick hides the time and the next shows it
			// again.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker using DENSITY_CLASS.
		return parentChecker.isReachable(this, DENSITY_CLASS);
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio138516_activity_title);
	}
	
	private static String getEventName()
	{
		// Lower-casing "Radio" gives "radio", so this returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Fixed settings for this screen: seeking off, seek bar hidden, now-playing text shown,
	 * caching off; isCacheEnabled being false is why setAutoResume(false) reaches the service.
	 */
	private static boolean isSeekEnabled()
	{
		return false;
	}
	
	private static boolean isSeekBarHidden()
	{
		return true;
	}
	
	private static boolean showsNowPlayingText()
	{
		return true;
	}
	
	private static boolean isCacheEnabled()
	{
		return false;
	}
	
	/**
	 * A fixed OFF; PlaylistManagerReceiver applies it to every loaded or expanded playlist,
	 * replacing the repeat mode that playlist carried.
	 */
	private static RepeatMode resolveRepeatMode()
	{
		return RepeatMode.OFF;
	}
	
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}
	
	/**
	 * True only for a non-null value that differs from lastBadHtml; null gives false, and while
	 * lastBadHtml is null any non-null value gives true, because equals(null) is false.
	 */
	private boolean isNewBadPage(String html)
	{
		if (html != null) {
			return !html.equals(lastBadHtml);
		} else {
			return false;
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		// The list position and playback state are saved on every pause, and configChanging, set
		// by the retain callback during a configuration change, is cleared here.
		super.onPause();
		saveListState();
		configChanging = false;
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any running lookup and stops the blinker; unbinding and receiver removal have
		// already happened in onStop.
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
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored only when present; getParcelable returns null for a missing
		// key, which onCreate treats as no pending lookup.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no scroll
		// key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This callback runs when the activity is being recreated for a configuration change, so
		// the flag marks that case until onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio138516_activity_title);

		// The play, pause and stop buttons live in the stub's layout, so it is inflated before
		// they are looked up; NO_ID lets the inflated root keep the id from its own layout.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View inflatedView = controls.inflate();
			if (inflatedView == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already known, and a layout without one simply gets
		// no listener for it.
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
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}
		
		// haveState becomes true when the info dialog was showing or a lookup was pending, and
		// that choice sets the max age passed to loadPlaylist below.
		boolean haveState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			haveState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null) {
				haveState = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the last status text back into the title view right away, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh launch, so recreation does not start the track
			// again: an intent with AutoPlayTrack 2 gives 2 at first creation and -1 after a
			// rotation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// A fresh launch that did not come from the notification asks for track 0 to start once
		// the service and playlist are both ready.
		autoStartPending = savedInstanceState == null && !fromNotification;
		boolean shouldExpand = false;
		
		// If the manager is idle, an expandable playlist is loaded through it and any other
		// playlist is built here; if it is busy, only the flags are derived and the refresh
		// animation started.
		if (!Radio138516_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio138516_track_types, R.array.Radio138516_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when the info dialog or a lookup is being restored, otherwise one
				// day.
				long maxAge = 0;
				if (!showingTrackInfo && !haveState) {
					maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				}
				loadPlaylist(maxAge);
			} else {
				shouldExpand = true;
			}
		} else {
			// On a fresh launch the flags are computed from the resource arrays; on recreation the
			// values restored from the bundle stay.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio138516_track_types, R.array.Radio138516_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Radio138516_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Builds the playlist at once from the track resource arrays; its id is this class's fully
		// qualified name, the same id startPlaylistExpand gives its request playlist.
		if (shouldExpand) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.name = PLAYLIST_FOLDER;
			// addTracks returns the expander, so the result is assigned back before the remaining
			// fields are set.
			expander = expander.addTracks(this, R.array.Radio138516_track_files, R.array.Radio138516_track_titles, R.array.Radio138516_track_descriptions, R.array.Radio138516_track_types);
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = resolveShuffleMode();
			expander.repeatMode = RepeatMode.OFF;
			expander.id = getClass().getName();
			playlist = expander.build();
			refreshPlaylistView();
		}

		// The volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		
		WindowManager window = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		Display display = window.getDefaultDisplay();
		if (display != null) {
			// Records the rotation at creation time in lastRotation.
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type is read from preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds only once per start; BIND_AUTO_CREATE creates the service if needed, and
		// PLAYER_TYPE 3 matches the playerType value the activity assigns to the service
		// elsewhere.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.ElreRio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ElreRio.broadcast.STATE_CHANGED");
			filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElreRio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElreRio.Radio138516.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// onStop does not clear audioService, so on a restart this refreshes from the earlier
		// reference before the new connection arrives.
		updatePlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio138516_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even when the bind was only requested, since bindService was called in either
		// case.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing the cached views makes setTrackTitle and the Stopped handler look them up
		// again, and makes updatePlaybackUi set the title from the service once more.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears startProgressWhenReady, so the next onCreateOptionsMenu does not restart the
		// animation.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: an EXPANDED status runs the
		// expansion again, SAVED reloads with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Radio138516_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}
	
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
		// PlaylistManagerReceiver adopts the first and starts an expansion for the second.
		Intent load = new Intent("com.ElreRio.Radio138516.PlaylistManager.action.LOAD", null, this, Radio138516_PlaylistManager.class);
		load.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(load);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With the share action on, the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered only when the playlist can be refreshed, and a
		// refresh requested before the menu existed starts animating now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	private void savePlaylist()
	{
		Intent actionSave = new Intent("com.ElreRio.Radio138516.PlaylistManager.action.SAVE", null, this, Radio138516_PlaylistManager.class);
		actionSave.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist travels through the manager's static current playlist rather than in the
		// intent, so it is set before the service is started.
		Radio138516_PlaylistManager.setCurrentPlaylist(playlist);
		startService(actionSave);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		// Saves the scroll position before expanding, so refreshPlaylistView can return to it when
		// the new playlist arrives.
		case R.id.refresh:
			saveListState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The shuffle cases leave handled false, so the item is also passed to the superclass.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio138516.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The share text is built in order: the service's now-playing text plus a remote track's
		// uri, else the playlist's current item, else the station name; for example "Song A" from
		// a remote item becomes the listening_to text followed by a space and the uri.
		case R.id.share:
			Intent share = null;
			String listeningTo = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track placeholder is not treated as real now-playing text.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningToText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
			}
			share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(share);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Both playlists are updated because the activity and the service may hold different
	 * instances. The mode is stored by enum name, so renaming a ShuffleMode constant orphans
	 * stored values.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// Updates the service, the activity's playlist and the stored REPEAT_MODE; unlike
		// setPlaylistMode, it does not touch the service's playlist object directly.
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quickly repeated toggles replace the shown text instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ShuffleMode resolveShuffleMode()
	{
		// Precedence is the activity playlist's mode, then the service's mode, then SEQUENTIAL; a
		// playlist whose shuffleMode is null yields null.
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			
			// -1 means no row is fully visible, for example in an empty list, and is stored as
			// position 0.
			int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItem == -1) {
				visibleItem = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, visibleItem);
					// The playback state is stored by enum name together with the current index,
					// alongside the scroll position.
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when no position was saved.
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void startPlaylistExpand()
	{
		// Uses the application context; the request playlist built here carries only name, source,
		// modes and id, and the manager builds its tracks from the resource array ids added below.
		Intent expand = new Intent("com.ElreRio.Radio138516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138516_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist requestPlaylist = expander.build();
		Radio138516_PlaylistManager.setCurrentPlaylist(requestPlaylist);
		expand.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138516_track_files);
		expand.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138516_track_titles);
		expand.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138516_track_descriptions);
		expand.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138516_track_types);
		expand.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		expand.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		// PLAYLIST_EXPANDED and an ERROR broadcast with ERROR_EXPANDING both stop this animation.
		startRefreshAnimation();
	}
	
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later playlists are swapped into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138516));
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
        
        restoreListScroll();
        
        // Auto-play needs both a playlist and a connected service; an explicit track wins over the
        // plain start, and playback starts only if the service is stopped or paused on another
        // playlist. For example, autoPlayTrack 3 with a stopped service plays track 3.
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
        	} else {
        		// With nothing pending there is nothing to start, so the method ends here.
        		if (!autoStartPending) {
        			return;
        		}
        		
        		boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
        	}
	        // Cleared whether or not a track was started, so a later refresh cannot start playback
	        // again.
	        autoStartPending = false;
        }
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		// Playlists are compared with isSameAs, not by reference, so separately loaded copies of
		// the same playlist count as current.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private void updatePlaybackUi()
	{
		// Nothing changes unless the service is playing this playlist; the title is taken from the
		// service only when no title view is cached yet, so text already set by broadcasts stays.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none and shows as "0:00".
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing the pending updater first keeps at most one progressUpdater queued
					// on the view.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATER_SLEEP_TIME);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null) {
					// The service is given the activity's playlist before the play intent, so play
					// starts at the activity's current index; with a null playlist index 0 is
					// sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio138516.this, audioService.getClass());
					intent.putExtra("com.ElreRio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio138516.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio138516.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// While the service plays this playlist, previous and next go through it; otherwise
			// only the local index moves and the list is redrawn, or a toast reports that there is
			// no playlist.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio138516.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio138516.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// resolveShuffleMode decides the current mode, so any mode other than SEQUENTIAL,
				// null included, switches to SEQUENTIAL.
				if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or a null repeat mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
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
	public void onItemClick(int track)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (track < 0) {
			return;
		}
		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private String getListeningToText(AudioItem item)
	{
		// With a title, any album, artist and year are added in brackets: "Song" with artist
		// "Band" and year "1999" gives "Song (Band, 1999)"; a remote item also gets a space and
		// its uri; with no title only the uri is used.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result means nothing could be described, and callers then fall back to the
		// station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void playTrack(int track)
	{
		// The index is set on the playlist before the service receives it, so the service sees the
		// chosen track as current.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		
		AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
		// The track plays only when the adapter has an item at that position and the service is
		// connected.
		AudioItem item = (audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(track) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio138516.this, audioService.getClass());
				intent.putExtra("com.ElreRio.extra.TRACK_INDEX", track);
				startService(intent);
				
				// Clearing the cached title view makes the next updatePlaybackUi take the title
				// from the service again.
				trackTitleView = null;
				
				// If the connection was lost, the play intent is reused to bind, and
				// onServiceConnected refreshes the UI once it connects.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	// Keeps the service's playlist and its current track in step with a freshly loaded playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				// The check is reference inequality, so when the service already holds the
				// activity's own instance the index is not touched; a service playlist that is not
				// the same as the new one ends the method without handing it over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item still matches the service's
					// current item: index 4 matching gives index 4; otherwise the current item is
					// looked up in the new playlist, first as an item and then by uri.
					int selectIndex = servicePlaylist.getCurrentIndex();
					if (selectIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							selectIndex = newPlaylist.indexOf(current);
							if (selectIndex == -1) {
								selectIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							selectIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectIndex)) {
						newPlaylist.setCurrentIndex(selectIndex);
					}
				}
				// The service's playback state is copied to the new playlist before the service
				// receives it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * The menu item id carries the list position, and the group id carries the action. The groups
	 * added in onCreateItemContextMenu must match the cases here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{		
		final int track = menuItem.getItemId();
		if (track != RecyclerView.NO_POSITION) {
			final int groupId = menuItem.getGroupId();
			switch (groupId)
			{
			// Ringtone, notification and alarm entries need permission to write system settings
			// first; without it the settings screen is offered, and its result is continued in
			// onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_SET_AS_RINGTONE, track);
					} else {
						setSoundWithSettingsPermission(PERMISSION_SET_AS_RINGTONE, track);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_SET_AS_NOTIFICATION, track);
					} else {
						setSoundWithSettingsPermission(PERMISSION_SET_AS_NOTIFICATION, track);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_SET_AS_ALARM, track);
					} else {
						setSoundWithSettingsPermission(PERMISSION_SET_AS_ALARM, track);
					}
				}
				break;
			// Shares the chosen row's description, falling back to the station name when the row
			// has no title or uri; a missing playlist or item shows an error toast instead.
			case 4:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(track);
						if (item != null) {
							String listeningTo = getListeningToText(item);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							int errorMessageRes = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
						}
					} else {
						int errorMessageRes = R.string.error_no_playlist;
						Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			// Only records the item and shows the progress dialog; the lookup itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					// Only cacheable items that are not live streams are downloaded and then
					// played.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and load intents are distinct and do not replace one another.
						int pendingPlayRequestCode = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent play = new Intent("com.ElreRio.audio.action.PLAY", null, Radio138516.this, AudioService.class);
						play.putExtra("com.ElreRio.extra.TRACK_INDEX", track);
						play.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
						if (itemPlaylist != null) {
							play.putExtra("com.ElreRio.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						play.putExtra("com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX", Radio138516_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							play.putExtra("com.ElreRio.extra.TITLE", itemTitle);
						}
						Intent load = Radio138516_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						play.putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, pendingPlayRequestCode, play, 0);
						if (pendingPlay != null) {
							// With the cache service bound the download is requested directly;
							// otherwise an intent to the cache service carries the uri, the
							// autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent action = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								action.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
								action.putExtra("com.ElreRio.extra.AUTOPLAY", true);
								action.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(action);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					// Same cacheable check as above, but the download does not start playback.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
						} else {
							Intent action = new Intent("com.ElreRio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							action.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
							action.putExtra("com.ElreRio.extra.AUTOPLAY", false);
							startService(action);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(track))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio138516.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(track))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Radio138516.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// On the current track the service cancels it and the cache value is reset; on any
				// other row only the cache value is reset, which needs the bound cache service.
				// The list is redrawn when either happens.
				if (audioService != null && playlist != null) {
					boolean listViewNeedsUpdate = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(track)) {
						listViewNeedsUpdate = true;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.cancelCurrentTrack();
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(track), 0);
						}
					} else if (audioCacheService != null) {
						listViewNeedsUpdate = true;
						audioCacheService.setItemValue(playlist.getUri(track), 0);
					}
					if (listViewNeedsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// Deletes the cached file directly when the cache service is bound, or
						// through a DELETE intent to it otherwise.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent action = new Intent("com.ElreRio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							action.putExtra("com.ElreRio.extra.FROM_URI", audioItem.uri);
							startService(action);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 means no swatch, and the controls keep their background.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	// A text color of -1 means the color is taken from the toolbar theme.
	private void applyToolbarColor(int textColor)
	{
		// With -1 the color comes from the toolbar theme's icon color, and if the theme attribute
		// is missing accentColor keeps its earlier value; the buttons, title and time are then
		// tinted with it.
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, themeId));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		// The variant starts as the accent color and is replaced by the theme's accent color when
		// the toolbar theme resolves.
		accentColorVariant = accentColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColorVariant = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setSoundWithPermission(int type, int track)
	{
		// The request is stored before any branch because the rationale dialog,
		// onRequestPermissionsResult and onActivityResult all read it later.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog's positive button asks for the permission using
			// the stored type as request code; the negative button or cancelling clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio138516.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		
		// Once storage can be written, each type maps to its RingtoneManager sound type and the
		// pending request is cleared.
		switch (type)
		{
		case PERMISSION_SET_AS_RINGTONE:
			startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_SET_AS_NOTIFICATION:
			startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_SET_AS_ALARM:
			startSetRingtone(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes are the PERMISSION_SET_AS constants, so a grant goes on with the stored
		// track; the pending request is cleared after every result, granted or not.
		switch (requestCode)
		{
		case PERMISSION_SET_AS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_SET_AS_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_SET_AS_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		// Nothing is added for a null playlist or an invalid position; the info entry needs a
		// non-null item, and the ringtone entry also needs a phone-capable device.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 writing system settings needs no separate grant, so the result stays true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	private boolean isPhoneCapable()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules the
		// device out.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void startSetRingtone(int track, int type)
	{
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, then phone capability for ringtones; the first failing check shows its own
		// toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(track)) {
					selectedItem = playlist.getItem(track);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can only be set on devices that can make phone calls.
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, playlist folder and sound type go to SetRingtoneService,
							// whose result comes back as one of the broadcasts SetRingtoneReceiver
							// listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					int messageRes = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
				}
			} else {
				int errorMessageRes = R.string.error_no_playlist;
				Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type)
	{
		int nameRes;
		// Alarm is checked first; any type other than ringtone, notification or alarm throws, for
		// example 99 gives "Invalid type: 99".
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}
	
	private SharedPreferences getAudioPreferences()
	{
		// One named preferences file holds PLAYLIST_MODE and REPEAT_MODE, apart from the
		// per-activity preferences used by saveListState.
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the progress indicator; when the menu is
		// not built yet, the request is stored for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void setSoundWithSettingsPermission(int type, int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		// The positive button opens the system write-settings screen for the "package:com.ElreRio"
		// uri; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent actionManageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					actionManageWriteSettings.setData(Uri.parse("package:" + "com.ElreRio"));
					startActivityForResult(actionManageWriteSettings, REQUEST_WRITE_SETTINGS_PERMISSION);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			// If the grant was given, the request continues to the storage permission step;
			// otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService broadcasts; onReceive only compares the
	 * action and changes no state.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ElreRio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ElreRio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	* Updates the player controls and the track title from the audio service broadcasts.
	*/
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			} else if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ElreRio.extra.STATE");
				intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, since
				// Enum.valueOf throws on null or unknown names.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Stopped resets the progress to 0:00, shows the play button, stops the blink with
				// the time left visible, and clears the title unless it holds the no_track
				// placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)Radio138516.this.findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isSeekEnabled();
					isSeekBarHidden();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Paused keeps the last position and starts the blinker, which toggles the time
				// view.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Preparing already shows the pause button and the new now-playing text while
				// progress restarts from 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				default:
					break;
				}
				// The list is redrawn after any state change so rows show the current track's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is hidden on this screen, so usually only the time text changes.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					isSeekBarHidden();
					int position = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			} else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped and
				// the title shows something other than that placeholder, the title is blanked
				// instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ElreRio.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Ends the lookup, as showTrackInfo does.
	 */
	void clearTrackInfoState()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}
	
	/**
	 * A new info dialog always opens scrolled to the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * The dialog fills its views in onPrepareDialog, so nothing is left to do here.
	 */
	void prepareTrackInfoDialog()
	{
	}
	
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// The lookup state is cleared at once, and the dialog work is posted to uiHandler so it
		// runs on that handler's thread whichever thread calls this. The progress dialog is
		// removed before the info dialog is shown.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					applyTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadPage(item.uri);
				}
			});
		}
	}
	
	private void applyTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcast;
		// The empty stats instance is detected by reference; with real stats the song title
		// follows the item title after two line breaks, and the status, listener, peak, max and
		// bitrate lines form the stream block.
		if (stats != null && stats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
			shoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset; OK and cancel both clear
			// showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create()
				;
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops a running lookup and removes the dialog so it
			// is built anew next time.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View heading;
		View line;
		TextView text;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be showing; each section below is
			// shown with its text or hidden with its heading and line when the text is empty.
			if (showingTrackInfo && trackInfoView != null) {
				
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restore scroll is posted so it runs after the text is laid out;
							// trackInfoScrollY is 0 for a new dialog and the saved offset after
							// recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			// The lookup starts when the progress dialog is prepared; since managed dialogs are
			// prepared again when restored, a pending item restored in onCreate starts a fresh
			// lookup here.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is resolved only when isNewBadPage accepts its uri; otherwise
					// Radio138516$17 is posted at once.
					if (isNewBadPage(item.uri)) {
						pendingTrackInfoItem = item;
						TrackResolver resolver = new TrackResolver(new Radio138516$15(this, item));
						trackInfoTask = resolver;
						resolver.execute(new String[]{item.uri});
					} else if (uiHandler != null) {
						uiHandler.post(new Radio138516$17(this, item));
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoCallback callback = new Radio138516$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path joins folder and uri: folder "music" and uri "a.mp3"
							// give "music/a.mp3", and a null or empty folder leaves just "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and
							// Radio138516$17 is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Radio138516$17(this, item));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed on the next handler turn.
				if (uiHandler != null) {
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}
	
	private void setTimeText(String text)
	{
		// The view is looked up once and cached; onStop does not clear it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}


	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs once per second while the service is playing and stops rescheduling itself when
			// playback stops; a position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, PROGRESS_UPDATER_SLEEP_TIME);
					}
				} else {
					isSeekBarHidden();
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						setTimeText(formatTime(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, PROGRESS_UPDATER_SLEEP_TIME);
					}
				}
			}
		}
	};
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while this activity's playlist is playing, and when both
		// buttons exist exactly one of them is visible.
		boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist item with the files on disk and with the
	 * service's playback, off the main thread; everything is read through the activity field,
	 * which must be set before execute, and the returned flag says whether any entry changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Void, Boolean>
	{
		Radio138516 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null && activity.audioCacheService != null) {
				
				boolean autoFlag = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				// When the service plays another playlist, currentItem is AudioItem.empty() and
				// samePlaylist stays false, so no item gets a playing or paused state.
				boolean samePlaylist = false;
				AudioItem currentItem = null;
				
				if (activity.audioService != null) {
					
					samePlaylist = localPlaylist.isSameAs(activity.audioService.getPlaylist());
					currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					int count = localPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = localPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentMatch = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem state = activity.audioCacheService.getItem(uri);
								// A downloaded entry keeps its flag only if caching is on and its
								// file exists; a DOWNLOADED state without that flag is flagged
								// when the file exists, otherwise reset to NONE.
								if (state.downloaded) {
									boolean flag = false;
									if (autoFlag && activity.audioCacheService != null &&
										state.fileName != null && state.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getFilePath(state.fileName));
										if (file.exists()) {
											flag = true;
										}
									}
									if (!flag) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (state.state == CacheItem.CacheState.DOWNLOADED) {
									boolean flag = false;
									if (autoFlag && activity.audioCacheService != null &&
										state.fileName != null && state.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getFilePath(state.fileName));
										if (file.exists()) {
											flag = true;
										}
									}
									if (flag) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// With auto-download on, queued cacheable non-stream items are
								// requested; a PLAYING or STREAMING entry that is not the
								// service's current item becomes STOPPED.
								if (autoDownload && state.state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if (state.state == CacheItem.CacheState.PLAYING ||
										state.state == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !currentMatch) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// what the service is doing.
							if (samePlaylist && currentMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file-based reconciliation runs.
					int count = localPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = localPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem state = activity.audioCacheService.getItem(uri);
								if (state.downloaded) {
									boolean flag = false;
									if (autoFlag && activity.audioCacheService != null &&
										state.fileName != null && state.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getFilePath(state.fileName));
										if (file.exists()) {
											flag = true;
										}
									}
									if (!flag) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (state.state == CacheItem.CacheState.DOWNLOADED) {
									boolean flag = false;
									if (autoFlag && activity.audioCacheService != null &&
										state.fileName != null && state.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getFilePath(state.fileName));
										if (file.exists()) {
											flag = true;
										}
									}
									if (flag) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only calls isCacheEnabled and changes no state.
			isCacheEnabled();
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceIsPlaying is taken before the playlist is replaced, so it compares the
				// service's playlist with the old local one; a service without a playlist counts
				// as a match.
				boolean serviceIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = resolveRepeatMode();
				ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Radio138516_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist gets the fixed repeat mode and the current shuffle mode,
					// is synced with the service, shown, and saved back so the stored copy carries
					// those modes.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isSeekBarHidden();
					updatePlaybackUi();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == PlaybackState.Paused)
					{
						if (blinker != null) {
							blinker.start();
						}
					}
					isCacheEnabled();
				}
			} else if ("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is built by expansion instead.
				startPlaylistExpand();
			} else if ("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, but without saving, because the expand
				// request already asked the manager to save.
				boolean serviceIsPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = resolveRepeatMode();
				ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Radio138516_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				stopRefreshAnimation();
			} else if ("com.ElreRio.Radio138516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ElreRio.Radio138516.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant exactly; only
					// ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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
