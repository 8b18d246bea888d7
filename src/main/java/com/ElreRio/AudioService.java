package com.ElreRio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.IBinder;

/** Plays a playlist's tracks. CONTRACT STUB: bodies to be completed. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    enum FocusState { NO_FOCUS, FOCUSED }

    /** Set to 3 by the screens. */
    public int playerType;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    public PlaybackState getPlaybackState() { return state; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasCurrentTrack() { return false; }
    public int getCurrentPosition() { return -1; }
    public String getNowPlayingText() { return ""; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public void setAutoResume(boolean autoResume) { }
    public void cancelCurrentTrack() { }

    public String getPlayAction() { return "com.ElreRio.audio.action.PLAY"; }
    public String getPauseAction() { return "com.ElreRio.audio.action.PAUSE"; }
    public String getStopAction() { return "com.ElreRio.audio.action.STOP"; }
    public String getNextAction() { return "com.ElreRio.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.ElreRio.audio.action.PREVIOUS"; }
    public String getSkipAction() { return "com.ElreRio.audio.action.SKIP"; }
    public String getRewindAction() { return "com.ElreRio.audio.action.REWIND"; }

    int getNotificationId() { return 0; }
    int getNotificationPriority() { return 0; }
    void requestAudioFocus() { }
    void abandonAudioFocus() { }
    AudioFocusRequest getAudioFocusRequest() { return null; }
    AudioAttributes getAudioAttributes() { return null; }
    void processPlayRequest(Intent intent) { }
    void processPauseRequest(boolean ignoreIfStopped) { }
    void processStopRequest() { }
    void processSkipRequest() { }
    void processRewindRequest() { }
    void processUrlRequest(Intent intent) { }
    void processPauseIfPlayingRequest() { }
    void processPlayIfPausedRequest(Intent intent) { }
    void setState(PlaybackState newState) { }
    void updateNotification(String text) { }
    void startPlayer() { }
    protected void updateRemoteControl() { }
    protected void registerRemoteControl() { }
    protected void unregisterRemoteControl() { }
    protected void updateStatus(String status) { }
    protected void updateMetadata(String title, long duration) { }
    protected void updateWidgets() { }

    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }
    @Override public void onPrepared(MediaPlayer mediaPlayer) { }
}
