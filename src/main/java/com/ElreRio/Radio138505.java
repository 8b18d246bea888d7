/*
 * Runs a radio playlist screen that builds or loads a playlist, shows it in a RecyclerView and
 * drives playback through a bound AudioService by sending it action intents. Loading and expanding
 * the list is handed to Radio138505_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Playback state reaches AudioServiceReceiver the same way and updates
 * the title, time text, seek bar and play/pause buttons. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters, so they exist only between those two
 * calls. Per-row context actions include track info, sound assignment behind a
 * settings-then-storage permission chain, and sharing; track info is fetched asynchronously into
 * fields that survive recreation through the instance bundle.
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

public class Radio138505 extends AndromoActivity 
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * One instance shared by every instance of this activity; only isParentReachable queries it.
	 */
	private static ParentReachabilityChecker helper = new ParentReachabilityChecker();
	
	// define shared preferences constants
	private static final String PREFKEY_playerState = "playerState";
	/**
	 * These keys go into the activity's own preferences (getPreferences), not the file from
	 * getPrefs; saveListState writes all three, while restoreListScroll reads back only the list
	 * index.
	 */
	private static final String PREFKEY_currentTrack = "currentTrack";
	private static final String PREFKEY_listIndex = "listIndex";

	// state-related
	private static boolean firstRun = true;

	// define request"type" codes for permission requests
	private static final int REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 come back in onRequestPermissionsResult, where each is mapped to its
	 * RingtoneManager type: ringtone, notification or alarm.
	 */
	private static final int REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_NOTIFICATION = 2;
	private static final int REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_ALARM = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen; it differs from
	 * 1 to 3 so onActivityResult can pick out that result.
	 */
	private static final int REQCODE_android_permission_WRITE_SETTINGS = 50;

	// define request codes for context menu
	private static final int REQCODE_NULL = -1;
	/**
	 * Context-menu group ids: each row entry carries one of these as its group and the row
	 * position as its item id, which onContextItemSelected decodes. Because ringtone, notification
	 * and alarm equal 1, 2 and 3, the value stored by requestWriteSettingsPermission is later
	 * passed unchanged to setMediaWithStoragePermission as a storage request code.
	 */
	private static final int REQCODE_CONTEXT_MENU_RINGTONE = 1;
	private static final int REQCODE_CONTEXT_MENU_NOTIFICATION = 2;
	private static final int REQCODE_CONTEXT_MENU_ALARM = 3;
	
	private static final int REQCODE_CONTEXT_MENU_SHARE = 4;
	/**
	 * Groups 11 to 19 are handled by the numeric switch at the end of onContextItemSelected rather
	 * than by named constants.
	 */
	private static final int REQCODE_CONTEXT_MENU_TRACK_INFO = 6;
	
	// track info stuff
	private static final int DIALOG_track_info = 2;
	/**
	 * Dialog ids for showDialog: the progress dialog starts the lookup in onPrepareDialog, and the
	 * info dialog shows its result.
	 */
	private static final int DIALOG_get_track_info = 3;
		
	// now playing callback tracking
	private String statusText;

	/////////////////////////////////////////////////////////////////////////
	// members

	private boolean cacheBound;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Every receiver is registered with this local manager, so each sees only broadcasts sent
	 * inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only when onToolbarSwatchReady gets a real accent colour; it paints the controls bar
	 * behind the play buttons.
	 */
	private int toolbarColor; // used for the small title bar below the
								// toolbar
	
	int themeColor = -1;

	/**
	 * Vertical scroll of the info dialog's description; saved in onSaveInstanceState, reapplied
	 * after the description is filled in, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Values drawn by onPrepareDialog for the info dialog; a null or empty field hides its
	 * heading, ruler and text. All are stored in and read back from the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being looked up; set before the progress dialog opens and cleared
	 * when a lookup finishes, fails or is cancelled. Saved as a parcelable so a recreated activity
	 * knows a lookup was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can stop the running lookup.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose statistics lookup failed with code -1 or -3; hasNewHtml then
	 * refuses that uri. Declared volatile so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Decides in onCreate whether the list comes from the playlist manager or straight from
	 * resources; onStop and onRestart save or reload only when it is true.
	 */
	private boolean playlistExpandable; // read-only, inited at onCreate
	private boolean autoPlayOnStart; // disables autoplay after orientation change

	private boolean retainingInstance; // set true on retaining instance, false on pause

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and again when refresh is removed; showRefreshProgress
	 * then records the request in startProgressWhenActionReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Holds a progress request across the gap before onCreateOptionsMenu runs and across
	 * recreation through the bundle.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set true only on the
	 * expandable-list paths.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should show its fields; cleared by OK or cancel, and kept in the
	 * bundle.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. It may be replaced by the service's own instance or by one from
	 * the playlist manager; isPlayingThisPlaylist compares lists with isSameAs rather than by
	 * reference.
	 */
	private Playlist playlist;

	private AdHandle adHandle;

	/**
	 * A pending sound-type request and its row, kept while a permission dialog or the settings
	 * screen is open; the paths that end the request reset both to REQCODE_NULL.
	 */
	private int permissionRequestCode = REQCODE_NULL;
	private int permissionItemIndex = REQCODE_NULL;

	////////////////////////////////////////////////////////////////////////
	// AudioService data
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; callers test it for
	 * null because nothing is set until binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Reused by showToast so a new message replaces the text of the toast on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;

	private TextView currentTimeView;
	private SeekBar seekBar;

	private int textColor = 0xdfffffff;
	/**
	 * Tint for the controls and the accent derived from it; both start as mostly opaque white and
	 * applyToolbarTheme overwrites them.
	 */
	private int accentColor = 0xdfffffff;

	private boolean serviceBound = false;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cached title view; nulled in onStop and by playTrack. updatePlaybackUi rewrites the title
	 * only while this is null.
	 */
	private TextView trackTitleView;

	/**
	 * Inflated with the info dialog so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll position.
	 */
	private View trackInfoView;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * These flags gate both adding the context-menu entries and acting on them; ringtone,
	 * notification and alarm start off and share starts on.
	 */
	private boolean shareEnabled = true;
	
	// whether the share action is shown in the options menu
	private boolean shareActionEnabled = true;

	// helpers
	private boolean titleBlinkOn = false;
	/**
	 * Created by the thread that constructs the activity, so posted runnables run there; lookup
	 * results are posted through it before dialogs are touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Blinks the time text while playback is paused; callers stop it and force the view visible
	 * when playback prepares, plays or stops.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// titleBlinkOn starts false, so the first tick hides the text and the next shows
				// it again.
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Refreshes the time text, and the seek bar when present, from the service position; it
	 * reposts itself only while the service is playing, so pausing or stopping ends the loop
	 * without a removal.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Delay between updates in milliseconds.
			final int resolution = 1000;

			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the time text reads 0:00.
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					} else {
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}

					// repeat in 1 seconds unless the service stopped playback
					if (audioService.isPlaying())
						seekBar.postDelayed(this, resolution);
				} else {
					// Without a seek bar the loop is driven from the time view instead.
					int ms = audioService.getCurrentPosition();
					if (ms != -1) {
						setCurrentTimeText(TimeFormatter.format(ms));
					} else {
						setCurrentTimeText("0:00");
					}

					// repeat in 1 seconds unless the service stopped playback
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, resolution);
				}
			}
		}
	};
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is consumed by whichever of onServiceConnected or refreshList first has both
	 * a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the bound service and reconciles its playlist with this screen's list before
	 * handling any pending auto play.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName,
											IBinder iBinder)
			{
				// The service is taken from the binder's reference; later steps still test it for
				// null.
				audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
				serviceBound = true;

				// Brings title, time and buttons up to date with whatever the service is already
				// doing.
				updatePlaybackUi();
				
				// A paused session of this very list brings back the blinking time text.
				if (audioService != null && isPlayingThisPlaylist() && 
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}

				if (playlist != null && audioService != null)
				{
					// A service holding a non-empty list keeps it unless it matches this screen's
					// list; a missing or empty service list is replaced by this screen's list.
					Playlist f = audioService.getPlaylist();
					if (f != null && f.size() != 0)
					{
						// A matching list is adopted by instance so this screen and the service
						// share current index and loading state, and the adapter is pointed at it.
						if (playlist.isSameAs(f))
						{
							playlist = f; // to keep auto play and loading items
							// On each of these hand-over paths the player type is set to the value
							// the play intents carry and auto resume is switched off.
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(f);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}
					
					// A track index from the launching intent takes precedence over plain auto
					// play. Either plays only if the service is stopped, or paused on a different
					// list. Both flags are cleared so a later reconnect does not start playback
					// again.
					boolean canAutoPlay = audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					// Example: launched with AutoPlayTrack 2 while the service is stopped, row 2
					// plays and both flags clear; if the service is playing another list, nothing
					// plays but the flags still clear.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnStart = false; // not needed at this point
						return;
					}
					if (autoPlayOnStart) {
						if (canAutoPlay)
							playTrack(0);
						autoPlayOnStart = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
				cacheBound = true;
				// The shared cache file is selected before the merge-and-delete step for this
				// screen's own cache file starts.
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.startMergeAndDelete("Radio138505_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				cacheBound = false;
				adHandle = null;
			}
		};

	////////////////////////////////////////////////////////////////////////////////
	

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	// get the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	// get the activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio138505_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// String array resource listing the parent class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override 
	protected boolean isDetailActivity() {
		return false;
	}

	// conditionally handle the custom window title color
	@Override 
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad(); 
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Always gives "radio_event": "Radio" lower-cased plus the suffix.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase()
				+ "_event";
	}

	/**
	 * An accent of -1 leaves the controls bar background as it was; the text colour, even -1, goes
	 * on to applyToolbarTheme, which resolves -1 from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int textColor) {
		
		// the color for the small title bar below the toolbar
		if (accentColor != -1) { 
			toolbarColor = accentColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTheme(textColor);
	}

	// tints the player controls with the toolbar text color; -1 resolves it from the theme
	private void applyToolbarTheme(int color)
	{
		// With -1 the toolbar theme's icon colour is used; if the theme attribute does not
		// resolve, textColor keeps its previous value and that is what the controls get.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, themeRes));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		// The accent starts as the text colour and is replaced by the theme's accent whenever the
		// attribute resolves.
		accentColor = textColor;
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), textColor);
		}

		// SRC_IN paints each icon's opaque pixels in the text colour while keeping its shape.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(textColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other is passed straight to playTrack.
		if (position < 0) // safety hack
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu only for a valid row; the group id picks the action and the item id carries
	 * the row for onContextItemSelected.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			// Track info is offered only when the row has an item; without one a generic header is
			// used, but the other entries are still added.
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(REQCODE_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled)
			{
				// The ringtone entry appears only on devices that isPhoneDevice treats as phones.
				if (isPhoneDevice())
					menu.add(REQCODE_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(REQCODE_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(REQCODE_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (this.shareEnabled)
			{
				menu.add(REQCODE_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}

		}
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	
	/**
	 * A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneDevice()
    {
    	TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }
	
	/**
	 * Stores the request first so the dialog listeners and onRequestPermissionsResult can find it.
	 * With write-storage already granted it applies the sound type at once and clears the request;
	 * otherwise it asks, showing an explanation first when the platform says one is due. Example:
	 * code 2 with the grant held calls setRingtone(position, TYPE_NOTIFICATION).
	 */
	private void setMediaWithStoragePermission(final int requestCode, final int position)
    {
		permissionRequestCode  = requestCode;
		permissionItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    	{
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
    		{
        		showConfirmDialog(getString(R.string.file_save_permission_request),
        				new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					switch (which)
    					{
    					case DialogInterface.BUTTON_POSITIVE:
    					{
    						// The stored code equals requestCode here, so the answer arrives in
    						// the matching case of onRequestPermissionsResult.
    						ActivityCompat.requestPermissions(Radio138505.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
    					} break;
    					// One listener serves both buttons (see showConfirmDialog), so the cancel
    					// button arrives here as BUTTON_NEGATIVE and drops the request.
    					case DialogInterface.BUTTON_NEGATIVE:
    					{
    						permissionRequestCode = REQCODE_NULL;
    			    		permissionItemIndex = REQCODE_NULL;
    					} break;
    					default:
    					{
    						permissionRequestCode = REQCODE_NULL;
    				    	permissionItemIndex = REQCODE_NULL;
    					} break;
    					}
    				}
    			},
    			new DialogInterface.OnCancelListener()
    			{
    				@Override
    				public void onCancel(DialogInterface dialog)
    				{
    					permissionRequestCode = REQCODE_NULL;
    		    		permissionItemIndex = REQCODE_NULL;
    				}
    			});
    		} 
    		else 
    		{
    			ActivityCompat.requestPermissions(Radio138505.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }      		
    	}
    	else 
    	{
    		// An unknown code applies nothing but is still cleared below.
    		if (requestCode == REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_RINGTONE) {
    			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
    		} else if (requestCode == REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_NOTIFICATION) {
    			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        	} else if (requestCode == REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_ALARM) {
        		setRingtone(position, RingtoneManager.TYPE_ALARM);
        	} 
    			
    		permissionRequestCode = REQCODE_NULL;
    		permissionItemIndex = REQCODE_NULL;
    	}
    }
	
	/**
	 * Sends the user to the system write-settings screen for this package after confirmation; the
	 * answer is checked in onActivityResult, which then continues to the storage step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri scopes the settings screen to this app.
					intent.setData(Uri.parse("package:com.ElreRio"));
					// The result code is not used; onActivityResult checks canWriteSettings
					// instead.
					startActivityForResult(intent, REQCODE_android_permission_WRITE_SETTINGS);
				} break;
				case DialogInterface.BUTTON_NEGATIVE:
				{
					permissionRequestCode = REQCODE_NULL;
					permissionItemIndex = REQCODE_NULL;
				} break;
				default:
				{
					permissionRequestCode = REQCODE_NULL;
					permissionItemIndex = REQCODE_NULL;
				} break;
				}
			}
		},
		new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode  = REQCODE_NULL;
				permissionItemIndex  = REQCODE_NULL;
			}
		});
	}
	
	/**
	 * After the settings screen, a stored request goes on to the storage-permission step; without
	 * the settings grant it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check if we are allowed to write the settings
        if (requestCode==REQCODE_android_permission_WRITE_SETTINGS) {
            if (canWriteSettings()) {
            	if ((permissionRequestCode != REQCODE_NULL) && (permissionItemIndex != REQCODE_NULL)) {
					setMediaWithStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
            	permissionRequestCode = REQCODE_NULL;
            	permissionItemIndex = REQCODE_NULL;
            }
        }
        
        // Every result, this one included, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Results arrive by request code; an empty results array counts as a denial, so nothing is
	 * applied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every code, including ones passed to the base class.
		permissionRequestCode = REQCODE_NULL;
		permissionItemIndex = REQCODE_NULL;
	}
	
	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings()
    {
		boolean result = true;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
    }
	
	/**
	 * Checks storage, playlist, row and item kind in that order, each with its own toast, then
	 * hands the item, playlist folder and sound type to SetRingtoneService; SetRingtoneReceiver is
	 * registered for that service's result actions.
	 */
	private void setRingtone(int pos, int type)
	{
		if (Radio138505.isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedTrackInfo = null;
				if (playlist.isValidIndex(pos))
					selectedTrackInfo = playlist.getItem(pos);

				if (selectedTrackInfo != null)
				{
					// do not allow streams to be set as ringtone
					if (selectedTrackInfo.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ((this.isPhoneDevice() == false) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// Ringtones need a phone device; notification and alarm sounds do not.
						Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM",
								selectedTrackInfo);
						intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// no external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int type) {
		int typeName = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
	    }
		return getString(typeName);
	}	
		
	/**
	 * Views and the layout manager are set up before any playlist path because the resource-built
	 * path calls refreshList, which needs the recycler. Saved state is read before the playlist
	 * decision since an open or pending info dialog changes the load age.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio138505_activity_title);

		// optional hidden controls for foreground playback
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls); // in case it
																	// is
																	// not set
																	// in the
																	// designer
			controls.setInflatedId(-1);
			// The inflated id was set to -1, which is View.NO_ID, so the inflated layout keeps its
			// own root id.
			View inflated = controls.inflate();
			if (inflated == null) {
				// collapse the viewStub
				controls.setVisibility(View.GONE);
			}
		}

		// hooking up the buttons
		if (playButton == null) {
			// Each control is looked up only while still null and wired only when found, so a
			// layout lacking one still works.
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
		recyclerView.setHasFixedSize(true); // optimization when our changes do
											// not change layout size

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) { // if it wasn't set otherwise
			// This station id feeds the share-text fallback through StationNames.
			themeColor = StationNames.getDefaultStationId(this);
		}

		boolean needHttpInfo = false;
		// A non-null bundle means recreation: dialog, track-info, title and refresh state come
		// back under the keys written in onSaveInstanceState.
		if (bundle != null) {
			
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was under way; it makes the playlist load below
			// use a max age of 0.
			needHttpInfo = pendingTrackInfoItem != null;
			
			//async track info
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			
			//now playing
			statusText = bundle.getString("StatusText");
			if (statusText != null) this.setTrackTitle(statusText);
			
			//refresh button
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		
		Intent intent = getIntent();
		if (intent != null) {
			// The intent's track index is honoured only on a fresh start, so recreation does not
			// replay it.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = bundle == null && fromNotification == false; // don't auto play when returning from pause

		// When the manager is already busy, this screen waits for its broadcast instead of
		// starting another load.
		if (Radio138505_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				// we will have a new set of files, so must assume the list is
				// expandable again
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Radio138505_track_types,
						R.array.Radio138505_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh progress; if the menu is not built yet
			// the request is remembered.
			if (Radio138505_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Radio138505_track_types,
					R.array.Radio138505_track_files);
			// Expandable lists are loaded from the saved file with a max age of one day (1000 × 60
			// × 60 × 24 = 86,400,000 ms), or 0 while track info is open or pending.
			if (playlistExpandable) {
				needRefreshAction = true;

				if (!showingTrackInfo && !needHttpInfo) {
					loadPlaylist(1000L * 60L * 60L * 24L);
				} else {
					loadPlaylist(0L);
				}
			} else {
				// A non-expandable list is built straight from the resource arrays and shown at
				// once, without the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio138505/radio_playlist_12";
				Playlist.PlaylistExpander resourceBuilder =
					builder.addTracks(this,
						R.array.Radio138505_track_files,
						R.array.Radio138505_track_titles,
						R.array.Radio138505_track_descriptions,
						R.array.Radio138505_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The activity's class name serves as the playlist id, matching expandPlaylist.
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// determine current rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes colours from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * File for repeat and shuffle modes, separate from the activity's own preferences that hold
	 * list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ElreRio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Prefers this screen's list mode, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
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
	 * Gives the manager a playlist with this screen's name, id and modes as its current list, then
	 * starts the EXPAND action with the four resource arrays and the save file; the outcome comes
	 * back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ElreRio.Radio138505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138505_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio138505/radio_playlist_12";	
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio138505_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138505_track_files);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138505_track_titles);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138505_track_descriptions);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138505_track_types);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138505_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.ElreRio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress ends in PlaylistManagerReceiver on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON list, passing maxAge in milliseconds; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.ElreRio.Radio138505.PlaylistManager.action.LOAD", null, this, Radio138505_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138505_playlist.json");
		intent.putExtra("com.ElreRio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list is handed to the manager before SAVE starts, since the intent carries only the file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ElreRio.Radio138505.PlaylistManager.action.SAVE", null, this, Radio138505_PlaylistManager.class);
		intent.putExtra("com.ElreRio.PlaylistManager.extra.FILENAME", "Radio138505_playlist.json");
		Radio138505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; both branches
	 * take no action.
	 */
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
	 * Creates the adapter on first use and swaps the list in later, restores the saved scroll row,
	 * then, once both list and service exist, consumes any pending auto play under the same rules
	 * as onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, 
				this, this, playlist,
				R.layout.audio_list_row_radio138505));
		} else {

			AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		// Without a service the auto-play flags stay set, so onServiceConnected can use them.
		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				// either had not played an item or was playing a different
				// playlist
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1; // ready for next use
			autoPlayOnStart = false;
		} else if (autoPlayOnStart) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				// either had not played an item or was playing a different
				// playlist
				playTrack(0);
			}
			autoPlayOnStart = false; // ready for next foreground
		}
	}

	/**
	 * Row 0 is used when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREFKEY_listIndex, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row and, when a list exists, its playback state name and
	 * current index.
	 */
	private void saveListState() {
		// save playlist locations for later resume
		if (layoutManager != null) {
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as when no row is fully visible or the list is empty, is stored as row
			// 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// store index of first row so we can scroll back there
					// later
					editor.putInt(PREFKEY_listIndex, listIndex);

					if (playlist != null) {
						editor.putString(PREFKEY_playerState,
							playlist.playbackState.name());
						editor.putInt(PREFKEY_currentTrack,
							playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Buttons map to service actions sent as intents; prev and next use the service only when it
	 * plays this list, and otherwise just move this list's current index.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) { // start service and play now
			if (audioService != null) {
				// Play first hands this screen's list to the service, then asks it to play the
				// list's current index, or row 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent =
					new Intent(
						audioService.getPlayAction(),
						null, 
						this,
						audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ElreRio.extra.TRACK_INDEX", position);
				intent.putExtra("com.ElreRio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) { // pause service
			if (audioService != null) {
				Intent intent =
					new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) { // stop service
			if (audioService != null) {
				Intent intent =
					new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) { // previous
			if (isPlayingThisPlaylist()) {
				Intent intent =
					new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without the service only the list's index moves, and the adapter is told to
				// redraw.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) { // next
			if (isPlayingThisPlaylist()) {
				Intent intent =
					new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
			if (this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing list or mode counts as OFF,
			// so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the list, stores its name under REPEAT_MODE in getPrefs,
	 * and toasts only a non-empty message; menu callers pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode is set on the service's playlist object directly rather than through a service
	 * method, and its name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the row. Item id -1 and unknown groups
	 * go to the base class; every handled case returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int origPos = item.getItemId();
		if (origPos == REQCODE_NULL)
			return super.onContextItemSelected(item);

		int requestCode = item.getGroupId();

		final int position = origPos; // just an alias to make code agnostic

		if (requestCode == REQCODE_CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedTrackInfo = playlist.getItem(position);

				if (selectedTrackInfo != null) {
					// The progress dialog's onPrepareDialog reads this item to start the lookup.
					pendingTrackInfoItem = selectedTrackInfo;
					showDialog(DIALOG_get_track_info);
				}
			}
		}
		else if (requestCode == REQCODE_CONTEXT_MENU_RINGTONE)
		{
			if (this.ringtoneEnabled)
			{
				// Setting a sound needs the write-settings grant first and storage permission
				// second; without the former the user goes to the settings screen and the flow
				// resumes in onActivityResult.
				if (this.canWriteSettings())
				{
					setMediaWithStoragePermission(REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission(REQCODE_CONTEXT_MENU_RINGTONE, position);
				}
			}
		}
		else if (requestCode == REQCODE_CONTEXT_MENU_NOTIFICATION)
		{
			if (this.notificationEnabled)
			{
				if (this.canWriteSettings())
				{
					setMediaWithStoragePermission(REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_NOTIFICATION, position);
				}
				else
				{
					requestWriteSettingsPermission(REQCODE_CONTEXT_MENU_NOTIFICATION, position);
				}
			}
		}
		else if (requestCode == REQCODE_CONTEXT_MENU_ALARM)
		{
			if (this.alarmEnabled)
			{
				if (this.canWriteSettings())
				{
					setMediaWithStoragePermission(REQCODE_android_permission_WRITE_EXTERNAL_STORAGE_WITH_ALARM, position);
				}
				else
				{
					requestWriteSettingsPermission(REQCODE_CONTEXT_MENU_ALARM, position);
				}
			}
		}
		else if (requestCode == REQCODE_CONTEXT_MENU_SHARE)
		{
			if (this.shareEnabled)
			{
				Intent i = null;
				if (playlist != null) 
				{
					AudioItem selectedTrackInfo = playlist.getItem(position);
					if (selectedTrackInfo != null)
					{
						String snippet = getNowPlayingText(selectedTrackInfo);
						// An item giving no text, such as one with neither title nor uri, falls
						// back to the station name.
						if (snippet.length() == 0) {
							snippet = getString(R.string.listening_to, StationNames.getStationName(this, this.themeColor));
						}
						
			            i = new Intent(Intent.ACTION_SEND);
			            i.setType("text/plain");
			            
			            i.putExtra(Intent.EXTRA_TEXT, snippet);
					}
					else
					{
						Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
				
				if (i != null)
				{
					this.startActivity(i);
				}
			}
		}
		else
		{
			switch (requestCode) {
			// Download-then-play: a PendingIntent that will play this row is given to the cache
			// service, directly when connected or inside a DOWNLOAD intent otherwise.
			case 11: { // download and play when done
				if (playlist != null) {
					AudioItem playing = playlist.getItem(position);
					if (playing != null && playing.isCacheable() && !playing.type.isLiveStream()) {
						// A fresh id per request keeps this PendingIntent from matching an earlier
						// one built from an equal intent.
						int playTrackKey = IdGenerator.next();
						Playlist downloadPlaylist = playlist;
						String title = playing.title;

						Intent playIntent =
							new Intent(
								"com.ElreRio.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra(
							"com.ElreRio.extra.TRACK_INDEX", position);
						playIntent.putExtra(
							"com.ElreRio.extra.PLAYER_TYPE", 3);
						if (downloadPlaylist != null) {
							playIntent.putExtra(
								"com.ElreRio.extra.PLAYLIST_ID",
								downloadPlaylist.id);
						}
						playIntent.putExtra(
							"com.ElreRio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio138505_PlaylistManager.getPrefix());

						// put title to show it in now playing and notification
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
								"com.ElreRio.extra.TITLE", title);
						}

						// allows loading a saved playlist for resume after
						// interruption
						Intent loadIntent =
								Radio138505_PlaylistManager.createLoadIntent(
									this, 
									"Radio138505_playlist.json");
						playIntent.putExtra(
							"com.ElreRio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this, 
								IdGenerator.next(), 
								loadIntent,
								0));

						final PendingIntent pendingIntent = PendingIntent.getService(
							this, 
							playTrackKey, playIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(
									playing.uri, 
									false,
									true,
									pendingIntent);
							} else {
								Intent startProxyIntent =
									new Intent(
										"com.ElreRio.AudioCache.action.DOWNLOAD", 
										null, 
										this.getApplicationContext(), 
										AudioCacheService.class);
								
								startProxyIntent.putExtra("com.ElreRio.extra.FROM_URI", playing.uri);
								startProxyIntent.putExtra("com.ElreRio.extra.AUTOPLAY", true);
								startProxyIntent.putExtra("com.ElreRio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startProxyIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								this, 
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			case 12: { // download
				if (playlist != null) {
					AudioItem playing = playlist.getItem(position);
					if (playing != null && playing.isCacheable() && !playing.type.isLiveStream()) {
						// Without a connection the cache service is started with a DOWNLOAD intent
						// and AUTOPLAY false.
						if (audioCacheService == null) {
							Intent startProxyIntent =
								new Intent(
									"com.ElreRio.AudioCache.action.DOWNLOAD", 
									null, 
									this.getApplicationContext(), 
									AudioCacheService.class);
							startProxyIntent.putExtra("com.ElreRio.extra.FROM_URI", playing.uri);
							startProxyIntent.putExtra("com.ElreRio.extra.AUTOPLAY", false);
							startService(startProxyIntent);
						} else {
							audioCacheService.requestDownload(playing.uri);
						}
					}
				}
			} break;
			case 13: { // cancel download
				// Cancelling needs a connected cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
			} break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
			} break;
			case 16: { // pause
				// Pause and stop act only when the service holds this list and this row is its
				// current one.
				boolean pauseForItem = audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position); 
				
				if (pauseForItem) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(
						audioService.getPauseAction(), 
						null,
						this,
						audioService.getClass());

					startService(intent);
				}
			} break;
			case 17: { // stop
				boolean stopForItem = audioService != null &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position); 
				
				if (stopForItem) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} break;
			case 18: { // reset cached item
				// Resetting stops the service's current track when it is this row and sets the
				// row's cache value to 0 when the cache service is connected; the list redraws if
				// either happened.
				if (audioService != null && playlist != null) {
					boolean stopForItem =
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position); 

					boolean modified = false;

					if (stopForItem) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.cancelCurrentTrack();

						if (audioCacheService != null)
							audioCacheService.setItemValue(playlist.getUri(position), 0);

						modified = true; 
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(position), 0);
						modified = true;
					}

					if (modified) {
						// notify item changed
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			} break;
			case 19: { // delete
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ElreRio.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElreRio.extra.FROM_URI", track.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(track.uri);
						}
					}
				}
			} break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * The text is kept in statusText even when no view exists, so onSaveInstanceState can store
	 * it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title; //backup
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by the
	 * uri when it is shareable. With no title, the uri alone is used, and a null track gives an
	 * empty tag. A non-empty tag is wrapped in the listening_to string; an empty one gives "".
	 */
	private String getNowPlayingText(AudioItem track) {
		String tag = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				tag = track.title;

				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist =
					artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With only album "X" and year "2001" the tag becomes "Song (X, 2001)"; with only
				// a year, "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					tag += " (";

					if (hasArtist) {
						tag += artist;

						if (hasAlbum)
							tag += ", " + album;

						if (hasYear)
							tag += ", " + year;
					} else if (hasAlbum) {
						tag += album;

						if (hasYear)
							tag += ", " + year;
					} else if (hasYear) {
						tag += year;
					}

					tag += ")";
				}

				if (track.isRemote()) {
					if (tag.length() > 0)
						tag += " ";
					tag +=
						track.uri;
				}
			} else if (track.uri != null && track.uri.length() > 0) {
				tag =
					track.uri;
			}
		}

		return tag.length() > 0 ? getString(R.string.listening_to, tag) : "";
	}
	
	/**
	 * Cancels the lookup with interruption and drops the service reference; the binding itself is
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		this.audioService = null;
		if (blinker != null)
			blinker.stop();

		super.onDestroy();
	}

	/**
	 * Managed dialogs are built once per id and refilled by onPrepareDialog on each showDialog;
	 * removeDialog discards one so the next request builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_track_info:
				LayoutInflater li = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll position.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();

				return trackInfoDialog;

			case DIALOG_get_track_info:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlgifc)
					{
						// Cancelling stops the lookup and removes the dialog, so the next request
						// builds a fresh one and starts a new lookup.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(DIALOG_get_track_info);
						}
					}
				});

				return progressDialog;

		}
		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog it copies the stored fields into the view; for the progress dialog it
	 * starts the lookup suited to the item: stream statistics for live streams, tag reading for
	 * assets and other uris.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_track_info)
		{
			// Nothing is filled unless showingTrackInfo is true and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the no-title string rather than hiding the row.
					String displayTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(displayTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View ruler = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, ruler and text only when its field is
				// non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (ruler != null) ruler.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (ruler != null) ruler.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				ruler = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (ruler != null) ruler.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (ruler != null) ruler.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				ruler = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (ruler != null) ruler.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (ruler != null) ruler.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruler = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (ruler != null) ruler.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (ruler != null) ruler.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				ruler = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (ruler != null) ruler.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
				
						// restore scroll state after populating description
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrollTo
							// clamps to the current content height, so scrolling at once could
							// stop short.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (ruler != null) ruler.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DIALOG_get_track_info)
		{
			AudioItem selItem = pendingTrackInfoItem;
			if (selItem != null)
			{
				// Live streams skip tag reading.
				if (selItem.type.isLiveStream())
				{
					// use SHOUTcast metadata
					if (hasNewHtml(selItem.uri))
					{
						// Only a uri that has not failed before is queried; otherwise the dialog
						// opens at once with empty statistics and no stream section.
						pendingTrackInfoItem = selItem;

						final AudioItem resolvedItem = selItem;
						TrackResolver.FetchListener resolvedListener = new TrackResolver.FetchListener()
						{
							@Override
							public void onResolved(ListenerStats listenerStats)
							{
								showTrackInfo(resolvedItem, listenerStats);
							}

							@Override
							public void onResolveError(String uri, int code)
							{
								// A uri whose page is no stats page is not asked again.
								if (code == -3 || code == -1)
									lastBadHtml = uri;
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								handler.post(new TrackInfoErrorRunnable(Radio138505.this));
							}
						};

						TrackResolver task = new TrackResolver(resolvedListener);
						trackInfoTask = task;
						// showTrackInfo posts its dialog work to the handler, so the dialogs
						// change on the handler's thread whichever thread the listener runs on.
						task.execute(new String[] {selItem.uri});
						return;
					}

					showTrackInfo(selItem, ListenerStats.empty());
					return;
				}

				pendingTrackInfoItem = selItem;

				final AudioItem infoItem = selItem;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// Tag fields come from the lookup, with the description from the item and
						// the stream section empty.
						removeDialog(DIALOG_get_track_info);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (info != null) {
							trackInfoTitle = info.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = infoItem.description;
						} else {
							// Without tags, the item's own title and description are shown.
							setTrackInfo(infoItem, null);
						}
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(DIALOG_track_info);
					}
				};

				if (selItem.isAsset())
				{
					// a bundled asset
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try
					{
						String assetPath = selItem.uri;
						String parent = playlist.folder;
						// Assets sit under the playlist folder when one is set: folder "radio" and
						// uri "a.mp3" open "radio/a.mp3".
						if (parent != null && !"".equals(parent))
							assetPath = parent + "/" + assetPath;

						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor; the catch then shows the item's own title and description.
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();

						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							final AudioItem failedItem = selItem;
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_get_track_info);
									setTrackInfo(failedItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_track_info);
								}
							});
						}
						return;
					}
				}

				// Any other item is read through its uri.
				UrlInfoTask task = new UrlInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {selItem.uri});
				return;
			}

			// With no pending item the progress dialog is removed on a later pass of the loop
			// rather than during its own preparation.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_get_track_info);
					}
				});
			}
		}
	}

	/**
	 * Ends the lookup at once and posts the dialog switch, so it can be called from any thread.
	 */
	void showTrackInfo(final AudioItem selItem, final ListenerStats listenerStats)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_get_track_info);

					setTrackInfo(selItem, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_track_info);
					
					hasNewHtml(selItem.uri);
				}
			});
		}
	}

	// fills the track info fields from the item and its stream statistics
	private void setTrackInfo(AudioItem selItem, ListenerStats listenerStats)
	{
		String shoutcastInfo;

		// The check against ListenerStats.empty() compares by reference.
		if (listenerStats != null && listenerStats != ListenerStats.empty())
		{
			String sep = System.getProperty("line.separator");

			// With a song title the dialog title is the item title, a blank line, then the song
			// title; without one it is the item title alone.
			trackInfoTitle = listenerStats.getSongTitle().length() > 0
					? selItem.title + sep + sep + listenerStats.getSongTitle()
					: selItem.title;

			// A streamStatus of 0 reads as offline and any other value as online; the next lines
			// give current and unique listeners, peak, maximum and bitrate, one per line.
			shoutcastInfo = getString((listenerStats.streamStatus != 0) ? R.string
					.metadata_status_online : R.string.metadata_status_offline) + sep
					+ getString(R.string.metadata_current_listeners, listenerStats.currentListeners,
						listenerStats.uniqueListeners) + sep
					+ getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + sep
					+ getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + sep
					+ getString(R.string.metadata_bitrate, listenerStats.bitrate);
		}
		else
		{
			trackInfoTitle = selItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Tag fields are cleared because streams and failed tag reads have none.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selItem.description;
	}

	// ends the running lookup, as showTrackInfo does
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// the info dialog fills itself in onPrepareDialog, so nothing is left to do here
	void prepareTrackInfoDialog()
	{
	}

	// new information opens scrolled to the top
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Null is never new, so an item without a uri never starts a lookup. Only the one most recent
	 * failed uri is remembered, so after another stream fails the first may be queried again.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * The same click listener serves both buttons, so callers switch on BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
		    .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}

	/**
	 * Keeps the refresh item only when needRefreshAction is set and remembers it, replaying any
	 * progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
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
			if (startProgressWhenActionReady)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expanding the item shows its action view; without the item the request waits in
	 * startProgressWhenActionReady.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also drops a waiting request, so a later menu build does not show progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items marked handled return true; others, the shuffle items included, go on to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{

			case R.id.goto_current_track:
				Toast.makeText(this, getString(R.string.no_current_track),
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListState(); // so we will update the index as well
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			case R.id.share: 
				Intent i = null;
				String snippet = "";
				
				// Share text prefers the service's now-playing text unless it is empty or the
				// no_track string, then adds the stream uri after a space for remote items;
				// without a service track it uses this list's current item, and the station name
				// is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackInfo = 
						audioService.getNowPlayingText();
					boolean showingTitle = 
						trackInfo != null && trackInfo.length() > 0
							? trackInfo.equals(getString(R.string.no_track)) == false
							: false;

					if (showingTitle) {
						snippet = getString(R.string.listening_to, trackInfo);
					}
					
					AudioItem selectedTrackInfo = audioService.getCurrentItem();
					if (selectedTrackInfo != null && selectedTrackInfo.isRemote()) { // show stream url in share 
						if (snippet.length() > 0) snippet += " ";
						snippet += selectedTrackInfo.uri;
					}
					
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							snippet = getNowPlayingText(currentItem);
						}
					}
				}

				if (snippet.length() == 0) {
					snippet = getString(R.string.listening_to, StationNames.getStationName(this, this.themeColor));
				}
				
	            i = new Intent(Intent.ACTION_SEND);
	            i.setType("text/plain");
	            
	            i.putExtra(Intent.EXTRA_TEXT, snippet);
				
				this.startActivity(i);
				
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll row and playback state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();

		retainingInstance = false;
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate, LastBad7Html included as spelled.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the open dialog; when it is not open nothing is
		// stored, and onCreate then reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * An expandable list is synced on return: an EXPANDED status starts a new expansion, and SAVED
	 * loads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status =
				Radio138505_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// only after a day
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's list, then updates the
	 * controls for state, position, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			if ("com.ElreRio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ElreRio.extra.STATE");
				intent.getIntExtra("com.ElreRio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws for any other
				// value and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state)
				{
					// Preparing refreshes the title, stops the blink and resets time and seek bar
					// to zero with the pause button shown.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)  {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
					} break;
					// Stopped resets time to zero and clears a real title, leaving the no_track
					// text as it is.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)  {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					} break;
					// Paused starts the blink, which Preparing, Stopped and Playing stop.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
					} break;
					default:
						break;
				}

				// Every state change redraws the whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ElreRio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ElreRio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ElreRio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped, a real title is blanked unless
				// no_track is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.ElreRio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ElreRio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Does nothing unless the service plays this list. When playing it restarts the one-second
	 * loop, removing any pending run first so two loops never overlap.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only while the view reference is dropped, as after onStop
				// or playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
	
				int ms = audioService.getCurrentPosition();
				setCurrentTimeText(ms != -1 ? TimeFormatter.format(ms)
						: "0:00");
	
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
	
			updatePlayPauseButtons(audioService.isPlaying());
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
	 * Uses isSameAs, so a different instance describing the same list still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False with no cache service or an empty name; otherwise checks for the file on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// hands the loaded playlist to the service, keeping the position of the item it is playing
	private void setPlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.validateState();
				// When the service holds another instance, the new list must describe the same
				// list or the service is left untouched; the service's current index is then
				// carried over.
				if (!current.equals(playlist))
				{
					if (!current.isSameAs(newPlaylist))
						return;

					int index = current.getCurrentIndex();
					// If that index is -1 or no longer points at the playing item, the item is
					// searched in the new list with indexOf, then by uri; an item moved from row 3
					// to row 5 gets index 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state so its rows match what is
				// playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sets the list's current index even without a service; playback is asked for only when the
	 * adapter has an item at that row and the service exists.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter =
			(AudioListAdapter) recyclerView.getAdapter();

		AudioItem selectedTrackInfo = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (selectedTrackInfo != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
				"com.ElreRio.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the view makes updatePlaybackUi rewrite the title from the service.
			trackTitleView = null;

			// not bound yet? bind on the first item click
			if (!serviceBound)
			{
				bindRequested = true;

				// Binding uses the play intent, and bindRequested keeps onStart from binding
				// again; the UI refresh then comes from onServiceConnected instead.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Off the main thread, reconciles each row's cache record with the files on disk and with what
	 * the service is playing, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio138505 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			int i;
			int length;
			String link;
			AudioItem track;
			AudioItem current;
			boolean isPlayingThisPlaylist;
			boolean isCurrent;
			
			boolean isModified = false; 
			// Needs both a playlist and a connected cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					isPlayingThisPlaylist =
						activity.playlist.isSameAs(
							activity.audioService.getPlaylist());

					current = isPlayingThisPlaylist
						? activity.audioService.getCurrentItem() : AudioItem
							.empty();

					length = activity.playlist.size();
					for (i = 0; i < length; ++i)
					{
						// Cancellation is checked per row, so onStop's cancel ends the loop at the
						// next row.
						if (isCancelled()) break;

						track = activity.playlist.getItem(i);
						if (track != null)
						{
							link = track.uri;
							isCurrent = track.isSameAs(current);

							if (activity.audioCacheService.containsItem(link) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(link);

								// A record flagged downloaded whose file is gone, or with caching
								// off, loses the flag; one in state DOWNLOADED without the flag
								// regains it if the file exists and drops to NONE otherwise.
								if (cacheItem.downloaded)
								{
									boolean cacheFileExists = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

									if (cacheFileExists == false)
									{
										activity.audioCacheService.setItemFlag(link, false);
										isModified = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileExists = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

										if (cacheFileExists == true) {
											activity.audioCacheService.setItemFlag(link, true);
										} else {
											activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
										}
										isModified = true;
									}
								}

								// handle PLAYING and STREAMING caches
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued rows that are cacheable and not
								// live are requested.
								if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && track.type.isLiveStream() == false) {
										activity.audioCacheService.requestDownload(track.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// anything that is not the current item of this playlist is set to STOPPED
									boolean setIdle = isPlayingThisPlaylist == false || isCurrent == false;
									if (setIdle)
									{
										activity.audioCacheService.setStatus(link,
											CacheItem.CacheState.STOPPED);
										isModified = true;
									}
								}
							}

							// The current row of this list gets STREAMING, PLAYING or PAUSED from
							// the service; a stopped service leaves its state.
							if (isPlayingThisPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(link, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(link, CacheItem.CacheState.PLAYING);
									}
									isModified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(link, CacheItem.CacheState.PAUSED);
									isModified = true;
								}
							}
						}
					}
				} else {
					// reset all items to NONE/DOWNLOADED
					length = activity.playlist.size();
					// Without a service only the file checks run; playing states are left as they
					// are.
					for (i = 0; i < length; ++i)
					{
						if (isCancelled()) break;

						track = activity.playlist.getItem(i);
						if (track != null)
						{
							link = track.uri;

							if (activity.audioCacheService.containsItem(link) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(link);

								if (cacheItem.downloaded)
								{
									boolean cacheFileExists = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

									if (cacheFileExists == false)
									{
										activity.audioCacheService.setItemFlag(link, false);
										isModified = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheFileExists = isCacheEnabled && activity.cacheFileExists(cacheItem.fileName);

										if (cacheFileExists == true) {
											activity.audioCacheService.setItemFlag(link, true);
										} else {
											activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
										}
										isModified = true;
									}
								}
							}
						}
					}
				}
			}

			return isModified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task does not redraw.
			Boolean isModified = (Boolean) result;
			if (isCancelled() == false && isModified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Adopts lists the manager loaded or expanded, with repeat reset to OFF and shuffle kept from
	 * the current mode; a failed load falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced: the service gets the new list only if it
				// had none or held the old one.
				boolean play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; 
				Playlist.ShuffleMode shuffleMode = Radio138505.this.getPlayMode();
				
				Playlist loaded = Radio138505_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					Radio138505.this.playlist = loaded;
					Radio138505.this.playlist.repeatMode = repeatMode;
					Radio138505.this.playlist.shuffleMode = shuffleMode;
					
					setPlaylistFromService(Radio138505.this.playlist);
					
					refreshList();
					// A loaded list is saved back here; an expanded one is not, since
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (play == true)
					{
						audioService.setPlaylist(Radio138505.this.playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; 
				Playlist.ShuffleMode shuffleMode = Radio138505.this.getPlayMode();
				
				Playlist expanded = Radio138505_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					Radio138505.this.playlist = expanded;
					Radio138505.this.playlist.repeatMode = repeatMode;
					Radio138505.this.playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(Radio138505.this.playlist);
					
					refreshList();

					if (play == true)
					{
						audioService.setPlaylist(Radio138505.this.playlist);
						audioService.playerType = 3;
					}
				}

				// Progress ends even when no list came back.
				hideRefreshProgress();
			}
			else if ("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.ElreRio.Radio138505.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String statusString =
					intent.getStringExtra("com.ElreRio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING needs action, ending the progress; valueOf throws for a
					// name PlaylistStatus lacks.
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	// called when state changes to stopped or started
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing this list and play otherwise, so exactly one is visible
		// when both buttons exist.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binds once per start-stop cycle with the START action and registers each receiver only while
	 * its field is null, so repeated starts never register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType =
			PodcastPreferences.getPlayerType(Radio138505.this);  

		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true; // persist state

			Intent intent =
				new Intent(
					"com.ElreRio.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.ElreRio.extra.PLAYER_TYPE",
				3);

			bindService(
				intent, 
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter(
					"com.ElreRio.broadcast.STATE_CHANGED");
			filter.addAction("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElreRio.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElreRio.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElreRio.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// listen for ringtone set
			IntentFilter filter = new IntentFilter("com.ElreRio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// listen for playlist manager events
			IntentFilter filter =
				new IntentFilter(
					"com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElreRio.Radio138505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElreRio.Radio138505.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache task, unbinds, unregisters every receiver and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio138505_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested also covers a bind still waiting for its connection, which must be unbound
		// as well.
		if (serviceBound == true || bindRequested == true)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null; // don't retain views

		seekBar = null; // don't retain the reference

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
