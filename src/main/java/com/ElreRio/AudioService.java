package com.ElreRio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer, in the foreground while a track is loaded, and
 * reports what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    enum FocusState { NO_FOCUS, FOCUSED }

    private static final String EXTRA_TRACK_INDEX = "com.ElreRio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ElreRio.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ElreRio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ElreRio.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.ElreRio.extra.TITLE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, set and read on the main thread only. */
    private static AudioService instance;

    /** Set to 3 by the screens. */
    public int playerType;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;

    private Playlist playlist;
    /** The track loaded in the player; null when stopped. */
    private AudioItem currentItem;
    /** False: a track is not resumed from a stored position. Kept for the screens, which set it. */
    private boolean autoResume;
    private AudioFocusRequest focusRequest;
    /** A play request waiting for its playlist to be loaded by the screen's playlist manager. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED))
                playTrack(playlist.getCurrentItem());
            else
                processStopRequest();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
        {
            stopWithError(getNowPlayingText() + ": MediaPlayer error " + what + " (" + extra + ")");
            return true;
        }
    };

    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            processPauseRequest(true);
        }
    };

    /**
     * Hands a loaded playlist to the running service. Called on the playlist managers' worker
     * threads, so the work is posted to the main thread.
     */
    public static void onPlaylistLoaded(final Playlist newPlaylist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (instance != null && newPlaylist != null)
                    instance.takePlaylist(newPlaylist);
            }
        });
    }

    /**
     * Told of the expanded playlist: the service keeps the playlist it plays, and an open screen
     * hands it the expanded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) { }

    /**
     * A play request waiting for this playlist plays its track now. Otherwise a service holding
     * the same playlist swaps in the new one and keeps its current track: the same row when it
     * holds that track, else the first with its uri.
     */
    private void takePlaylist(Playlist newPlaylist)
    {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id))
        {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            processPlayRequest(new Intent(getPlayAction()).putExtra(EXTRA_TRACK_INDEX, Math.max(pendingTrackIndex, 0)));
        }
        else if (playlist != null && playlist.isSameAs(newPlaylist))
        {
            if (currentItem != null)
            {
                int index = playlist.getCurrentIndex();
                if (!AudioItem.areSame(newPlaylist.getItem(index), currentItem))
                    index = newPlaylist.indexOfUri(currentItem.uri);
                if (index != -1)
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public AudioItem getCurrentItem() { return currentItem; }
    public PlaybackState getPlaybackState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    /** True when the loaded track comes from the network. */
    public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }
    public boolean hasCurrentTrack() { return currentItem != null; }

    /** The position in the loaded track in milliseconds, or -1 when none has started. */
    public int getCurrentPosition()
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return player.mediaPlayer.getCurrentPosition();
        return -1;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    /** Stops the current track; played again, it starts from 0. */
    public void cancelCurrentTrack()
    {
        processStopRequest();
    }

    public String getPlayAction() { return "com.ElreRio.audio.action.PLAY"; }
    public String getPauseAction() { return "com.ElreRio.audio.action.PAUSE"; }
    public String getStopAction() { return "com.ElreRio.audio.action.STOP"; }
    public String getNextAction() { return "com.ElreRio.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.ElreRio.audio.action.PREVIOUS"; }
    public String getSkipAction() { return "com.ElreRio.audio.action.SKIP"; }
    public String getRewindAction() { return "com.ElreRio.audio.action.REWIND"; }

    /** Not the soundboard's 1, so the two notifications stay apart. */
    int getNotificationId() { return 2; }
    int getNotificationPriority() { return NotificationCompat.PRIORITY_DEFAULT; }

    void requestAudioFocus()
    {
        if (audioFocusState != FocusState.FOCUSED && audioFocusHelper != null &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)))
            audioFocusState = FocusState.FOCUSED;
    }

    void abandonAudioFocus()
    {
        if (audioFocusState == FocusState.FOCUSED && audioFocusHelper != null &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                        : audioFocusHelper.abandonFocus()))
            audioFocusState = FocusState.NO_FOCUS;
    }

    /** Built once, so that abandoning passes the object that was requested. */
    AudioFocusRequest getAudioFocusRequest()
    {
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                    .setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        return focusRequest;
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Plays the track at TRACK_INDEX; without one, the loaded track goes on or resumes when paused,
     * else the playlist's current one plays. A row with the loaded track's uri becomes the current
     * track without restarting it. With PLAYLIST_ID naming a playlist this service does not hold, the
     * PLAYLIST_LOAD_INTENT is sent and the track is played once onPlaylistLoaded brings it.
     */
    void processPlayRequest(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                pendingPlaylistId = null;
            }
            return;
        }

        AudioItem item = currentItem;
        if (index != -1 || item == null)
        {
            if (playlist == null || playlist.size() == 0)
                return;
            if (index < 0 || index >= playlist.size())
                index = Math.max(playlist.getCurrentIndex(), 0);
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
        }
        if (state != PlaybackState.Stopped && currentItem != null && item.uri.equals(currentItem.uri))
        {
            if (item != currentItem)
            {
                currentItem = item;
                announceTrack();
                setState(state);
                updateNotification(getNowPlayingText());
            }
            if (state == PlaybackState.Paused)
            {
                requestAudioFocus();
                setState(PlaybackState.Playing);
                updateNotification(getNowPlayingText());
                startPlayer();
            }
        }
        else
        {
            playTrack(item);
        }
    }

    void processPauseRequest(boolean ignoreIfStopped)
    {
        // Only a playing track pauses; a stopped or preparing one is left as it is.
        if (state == PlaybackState.Playing)
        {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    void processStopRequest()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        stopSelf();
    }

    void processSkipRequest()
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            playTrack(playlist.getCurrentItem());
    }

    void processRewindRequest()
    {
        if (playlist != null && playlist.previous())
            playTrack(playlist.getCurrentItem());
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void processUrlRequest(Intent intent)
    {
        String url = intent.getDataString();
        if (url != null)
        {
            String title = intent.getStringExtra(EXTRA_TITLE);
            playTrack(new AudioItem(url, title != null ? title : url, null, AudioItem.Type.REMOTE_FILE));
        }
    }

    void processPauseIfPlayingRequest()
    {
        if (state == PlaybackState.Playing)
            processPauseRequest(true);
    }

    void processPlayIfPausedRequest(Intent intent)
    {
        if (state == PlaybackState.Paused)
            processPlayRequest(intent);
    }

    /** Loads the item into a new player and prepares it; onPrepared starts it. */
    private void playTrack(AudioItem item)
    {
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer(item.type.isLiveStream());
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
            {
                mediaPlayer.setDataSource(item.uri);
            }
        }
        catch (IOException e)
        {
            stopWithError(getNowPlayingText() + ": " + e.getMessage());
            return;
        }

        requestAudioFocus();
        announceTrack();
        setState(PlaybackState.Preparing);
        updateNotification(getNowPlayingText());
        mediaPlayer.prepareAsync();
    }

    private void announceTrack()
    {
        broadcast(new Intent("com.ElreRio.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.ElreRio.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ElreRio.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void stopWithError(String message)
    {
        processStopRequest();
        broadcast(new Intent("com.ElreRio.broadcast.ERROR").putExtra("com.ElreRio.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent("com.ElreRio.broadcast.STATE_CHANGED")
                .putExtra("com.ElreRio.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Shows the text in the foreground notification, which reopens the playlist's screen. */
    void updateNotification(String text)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setPriority(getNotificationPriority())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null)
        {
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(getNotificationId(), builder.build());
    }

    /** Starts the prepared or paused player and reports where it starts. */
    void startPlayer()
    {
        player.mediaPlayer.start();
        broadcast(new Intent("com.ElreRio.broadcast.POSITION_CHANGED")
                .putExtra("com.ElreRio.extra.SEEK_POSITION", player.mediaPlayer.getCurrentPosition()));
    }

    /** Hooks for subclasses: this service drives no remote control, status, metadata or widget. */
    protected void updateRemoteControl() { }
    protected void registerRemoteControl() { }
    protected void unregisterRemoteControl() { }
    protected void updateStatus(String status) { }
    protected void updateMetadata(String title, long duration) { }
    protected void updateWidgets() { }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        audioFocusHelper = new AudioFocusHelper(this, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Binding uses com.ElreRio.audio.action.START, which has nothing to do here.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            processPlayRequest(intent);
        else if (getPauseAction().equals(action))
            processPauseRequest(true);
        else if (getStopAction().equals(action))
            processStopRequest();
        else if (getNextAction().equals(action) || getSkipAction().equals(action))
            processSkipRequest();
        else if (getPreviousAction().equals(action) || getRewindAction().equals(action))
            processRewindRequest();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(becomingNoisyReceiver);
        releasePlayer();
        abandonAudioFocus();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }
}
