/*
 * An AudioService subclass for soundboard playback. It maps its own soundboard action strings onto
 * the base class's request handlers. A repeated play request restarts a playing clip from the
 * start, and playback pauses when audio becomes noisy. The remote-control, status, metadata and
 * widget hooks are left empty. On API 26 and up, audio focus goes through a cached
 * AudioFocusRequest; older versions use the helper's integer-argument calls.
 */
package com.ElreRio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

	/**
	 * Built on the first call to getAudioFocusRequest and reused after that, so requesting and
	 * abandoning focus on API 26 and up pass the same instance.
	 */
	protected AudioFocusRequest audioFocusRequest = null;
    @Override
    final int getNotificationId() 
	{
        return 1;
    }

    @Override
    final int getNotificationPriority() 
	{
        return 2;
    }

    @Override
    final void abandonAudioFocus() 
	{
		// Focus is marked released only when the state was FOCUSED and the helper reports success;
		// otherwise the state stays as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // APILEVEL 26
		{
			if (this.audioFocusState == FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(getAudioFocusRequest())) 
			{
				this.audioFocusState = FocusState.NO_FOCUS;
			}
		}
		else
		{
			if (this.audioFocusState == FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus()) 
			{
				this.audioFocusState = FocusState.NO_FOCUS;
			}
		}
    }

    @Override
    final void requestAudioFocus() 
	{
		// Focus is requested only when it is not already held and is marked FOCUSED only on
		// success, so repeated play requests do not ask for it again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // APILEVEL 26
		{
			if (this.audioFocusState != FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(getAudioFocusRequest())) 
			{
				this.audioFocusState = FocusState.FOCUSED;
			}
		}
		else
		{
			if (this.audioFocusState != FocusState.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(3)) 
			{
				this.audioFocusState = FocusState.FOCUSED;
			}
		}
    }

    @Override
    protected final void updateRemoteControl() 
	{
    }

    @Override
    protected final void registerRemoteControl() 
	{
    }

    @Override
    final void processPlayRequest(final Intent intent) 
	{
        // A play request while already playing seeks to 0 first, when the player supports seeking,
        // so the sound restarts before the base class handles the request.
        if (this.state == PlaybackState.Playing && this.player != null && this.player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) 
		{
            this.player.seekTo(0);
        }
        super.processPlayRequest(intent);
    }

    @Override
    protected final void updateStatus(final String s) 
	{
    }

    @Override
    protected final void unregisterRemoteControl() 
	{
    }

    @Override
    protected final void updateMetadata(final String s, final long l) 
	{
    }

    @Override
    protected final void updateWidgets() 
	{
    }

    @Override
    public IBinder onBind(final Intent intent) 
	{
        return new ServiceBinder<>(this);
    }
	
	@Override
    public final String getPlayAction() 
	{
        return "com.ElreRio.soundboard.action.PLAY";
    }

	@Override
    public final String getPauseAction() 
	{
        return "com.ElreRio.soundboard.action.PAUSE";
    }

	@Override
    public final String getStopAction() 
	{
        return "com.ElreRio.soundboard.action.STOP";
    }

	@Override
    public final String getSkipAction() 
	{
        return "com.ElreRio.soundboard.action.SKIP";
    }

	@Override
    public final String getRewindAction() 
	{
        return "com.ElreRio.soundboard.action.REWIND";
    }
	
	/**
	 * A null intent or an unknown action does nothing. START_NOT_STICKY means the system does not
	 * recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
        if (intent != null) 
		{
            final String action = intent.getAction();
            if (this.getPlayAction().equals(action)) 
			{
                this.processPlayRequest(intent);
            }
			else if (this.getPauseAction().equals(action)) 
			{
                this.processPauseRequest(true);
            }
			else if (this.getSkipAction().equals(action)) 
			{
                this.processSkipRequest();
            }
			else if (this.getStopAction().equals(action)) 
			{
                this.processStopRequest();
            }
			else if (this.getRewindAction().equals(action)) 
			{
                this.processRewindRequest();
            }
			else if ("com.ElreRio.soundboard.action.URL".equals(action)) 
			{
                this.processUrlRequest(intent);
            }
			else if ("com.ElreRio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) 
			{
                this.processPauseIfPlayingRequest();
            }
			else if ("com.ElreRio.soundboard.action.PLAY_IF_PAUSED".equals(action)) 
			{
                this.processPlayIfPausedRequest(intent);
            }
        }
		
        return START_NOT_STICKY;
    }
	
    @Override
    public void onCreate() 
	{
        super.onCreate();
		try {
			// Registered on the application context and unregistered on that same context in
			// onDestroy; exceptions from either call are ignored.
			this.getApplicationContext().registerReceiver(this.becomingNoisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		} catch (final Exception ex) {}
    }

    @Override
    public void onDestroy() 
	{
        super.onDestroy();
		try {
			this.getApplicationContext().unregisterReceiver(this.becomingNoisyReceiver);
		} catch (final Exception ex) {}
    }

	@Override
    public void onPrepared(final MediaPlayer mediaPlayer) 
	{
		// The state becomes Playing and the notification is updated before the player is started.
		this.setState(PlaybackState.Playing);
		this.updateNotification(this.getNowPlayingText() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		this.startPlayer();
    }
	
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
        if (this.audioFocusRequest == null) {
            this.audioFocusRequest = new AudioFocusRequest.Builder(3).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusHelper).build();
        }
        return this.audioFocusRequest;
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() 
	{
        @Override
        public final void onReceive(final Context context, final Intent intent) 
		{
            // Rather than starting a service, this passes the PAUSE intent straight to this
            // service's onStartCommand, which dispatches on the action alone. The
            // IGNORE_PAUSE_IF_STOPPED extra travels with the intent.
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) 
			{
                final Intent pauseIntent = new Intent("com.ElreRio.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.ElreRio.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
	
}
