/*
 * Drives AudioService and SoundboardService by calling onStartCommand directly, with Robolectric's
 * ShadowMediaPlayer standing in for playback. The tests check the local broadcasts, the playlist's
 * index and the player instance. The receiver records each broadcast as a short string, and
 * takeBroadcasts returns and clears them, so each step checks only what it caused. Time moves only
 * when the main looper is idled. A position of 3000, for example, follows from idling three
 * seconds while playing, and idling eleven seconds runs a ten-second track to its end.
 */
package com.ElreRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Both the playlist id and the class name of the activity that the notification reopens.
     */
    private static final String STATION = "com.ElreRio.Radio138502";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts seen, as "ACTION extra" with the action's last word. */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Registered in setUp and unregistered in tearDown, so each test's list holds only its own
     * broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Drops the common prefix, so "com.ElreRio.broadcast.STATE_CHANGED" is recorded as
            // "STATE_CHANGED".
            String action = intent.getAction().substring("com.ElreRio.broadcast.".length());
            // Picks the one extra worth recording for each action; TRACK_CHANGED and ERROR fall
            // through to ERROR_MESSAGE, and an action without it is recorded bare, as
            // TRACK_CHANGED is in the expected lists.
            Object extra = intent.getExtras() == null ? null : intent.getExtras().get(
                    action.equals("STATE_CHANGED") ? "com.ElreRio.extra.STATE"
                    : action.equals("POSITION_CHANGED") ? "com.ElreRio.extra.SEEK_POSITION"
                    : action.equals("NOW_PLAYING_TEXT_CHANGED") ? "com.ElreRio.extra.NOW_PLAYING_TEXT"
                    : "com.ElreRio.extra.ERROR_MESSAGE");
            // For example, a state extra of Playing gives "STATE_CHANGED Playing", built from the
            // extra's string form.
            broadcasts.add(extra == null ? action : action + " " + extra);
        }
    };

    @Before
    public void setUp()
    {
        // Every data source plays for 10 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction("com.ElreRio.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // The manager is application-wide, so unregistering keeps one test's receiver from
        // recording the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** A playlist of remote files "One", "Two", "Three", standing in for a station's. */
    private static Playlist playlist()
    {
        Playlist playlist = new Playlist();
        playlist.id = STATION;
        for (String title : new String[] { "One", "Two", "Three" })
            playlist.items.add(new AudioItem("http://localhost:18000/" + title + ".mp3", title, "", AudioItem.Type.REMOTE_FILE));
        return playlist;
    }

    private static <T extends AudioService> T startService(Class<T> serviceClass, Playlist playlist)
    {
        // Created but not started; the playlist is set directly rather than loaded.
        T service = Robolectric.buildService(serviceClass).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    private static void send(AudioService service, String action, int trackIndex)
    {
        // The start id is always 1; actions that take no track pass -1 as the index.
        service.onStartCommand(new Intent(action).putExtra("com.ElreRio.extra.TRACK_INDEX", trackIndex), 0, 1);
        // Runs the work the command posted, so its broadcasts are recorded before the asserts read
        // them.
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeBroadcasts()
    {
        // Copies before clearing, so the returned list survives the next takeBroadcasts.
        List<String> seen = new ArrayList<String>(broadcasts);
        broadcasts.clear();
        return seen;
    }

    @Test
    public void playPauseStopNextAndPreviousSendTheirBroadcasts()
    {
        Playlist playlist = playlist();
        AudioService service = startService(AudioService.class, playlist);

        // Index 1 is "Two"; the expected order runs from track change through preparing to playing
        // at position 0.
        send(service, service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), takeBroadcasts());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // A remote file counts as streaming.
        assertTrue(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must open the STATION activity and mark that it came
        // from the notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Pause, then play the same track: it resumes where it was, in the same player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Kept to show that resuming reuses this player and does not build a new one.
        AudioPlayer player = service.player;
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 1);
        // Playback resumes at 3000 ms, the three seconds idled before the pause.
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 3000"), takeBroadcasts());
        assertSame(player, service.player);

        // Losing audio focus pauses too.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the service's last focus request as if the system took focus for a
        // while.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(List.of("STATE_CHANGED Paused"), takeBroadcasts());

        // Next and Previous move as the screens' list does, wrapping at both ends.
        send(service, service.getNextAction(), -1);
        // From index 1, Next gives 2; a second Next wraps to 0, and Previous from 0 wraps back to
        // 2.
        assertEquals(2, playlist.getCurrentIndex());
        // Element 1, because TRACK_CHANGED comes first.
        assertEquals("NOW_PLAYING_TEXT_CHANGED Three", takeBroadcasts().get(1));
        send(service, service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        // Skipping starts playback even though the track was paused before.
        assertTrue(service.isPlaying());
        takeBroadcasts();

        send(service, service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), takeBroadcasts());
        // After a stop the position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aRowWithThePlayingUrlBecomesTheCurrentTrackWithoutARestart()
    {
        Playlist playlist = playlist();
        // Rows 0 and 1 now share one url, so playing row 1 finds that url already playing.
        playlist.getItem(1).uri = playlist.getItem(0).uri;
        AudioService service = startService(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        AudioPlayer player = service.player;
        takeBroadcasts();

        send(service, service.getPlayAction(), 1);
        assertSame(player, service.player);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // No Preparing state, because the running player is kept; only the current row and its
        // text change.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Playing"), takeBroadcasts());
        assertEquals("Two", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // A reload of the playlist keeps that row, not the first with the same url.
        Playlist reloaded = playlist();
        reloaded.getItem(1).uri = reloaded.getItem(0).uri;
        // Hands over a new Playlist instance with the same duplicate url, as a reload would.
        AudioService.onPlaylistLoaded(reloaded);
        idle();
        // The current index must stay on row 1, not jump to row 0, which has the same url.
        assertEquals(1, reloaded.getCurrentIndex());
    }

    /** Plays the track at index to its end and returns the index the service went on to. */
    private static int playToEnd(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode, int index,
            AudioService.PlaybackState expectedState)
    {
        // A fresh playlist and service per call, so runs share no state.
        Playlist playlist = playlist();
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        AudioService service = startService(AudioService.class, playlist);
        send(service, service.getPlayAction(), index);
        // Eleven seconds passes the ten-second duration set in setUp, so the track reaches its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(expectedState, service.getPlaybackState());
        return playlist.getCurrentIndex();
    }

    @Test
    public void aTrackEndAdvancesAsRepeatAndShuffleSay()
    {
        AudioService.PlaybackState playing = AudioService.PlaybackState.Playing;
        // Sequential with repeat off goes 0 to 1; from the last row, 2, it stays at 2 and stops;
        // ONE_TRACK replays 1; ALL_TRACKS wraps 2 to 0; shuffle never stays on 2, checked five
        // times.
        assertEquals(1, playToEnd(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 0, playing));
        assertEquals(2, playToEnd(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2, AudioService.PlaybackState.Stopped));
        assertEquals(1, playToEnd(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, 1, playing));
        assertEquals(0, playToEnd(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 2, playing));
        for (int i = 0; i < 5; i++)
            assertNotEquals(2, playToEnd(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 2, playing));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirstAndAReloadKeepsTheTrack() throws Exception
    {
        // No playlist yet, so a play must first get it loaded.
        AudioService service = startService(AudioService.class, null);
        // The load intent is addressed to the station's playlist manager and wrapped below in a
        // PendingIntent.
        Intent load = new Intent("com.ElreRio.Radio138502.PlaylistManager.action.LOAD")
                .setClassName(app, "com.ElreRio.Radio138502_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.ElreRio.extra.TRACK_INDEX", 2)
                .putExtra("com.ElreRio.extra.PLAYLIST_ID", STATION)
                .putExtra("com.ElreRio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
        // The PendingIntent was sent, so the shadow recorded a start of the manager with the LOAD
        // action.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // The playlist managers hand playlists over from their worker threads.
        final Playlist loaded = playlist();
        // The test joins the thread and then idles the main looper, so the hand-over has finished
        // before the asserts.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        idle();
        assertSame(loaded, service.getPlaylist());
        // The requested track index 2 is "Three", and it plays as soon as the playlist arrives.
        assertEquals("Three", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // An expansion hands over the empty playlist it started from: the service keeps its own.
        Playlist source = new Playlist();
        source.id = STATION;
        AudioService.onPlaylistExpanded(source);
        idle();
        assertSame(loaded, service.getPlaylist());
        // The kept playlist's index stays at 2 after the expansion.
        assertEquals(2, loaded.getCurrentIndex());
        // Skip moves from the last row and wraps to the first, "One".
        send(service, service.getSkipAction(), -1);
        assertEquals("One", service.getNowPlayingText());
    }

    @Test
    public void aMissingAssetStopsWithAnError()
    {
        Playlist playlist = playlist();
        // Row 0 becomes an asset under this folder; the assert below relies on the play failing to
        // open it.
        playlist.folder = "Radio138502/radio_playlist_8";
        playlist.getItem(0).type = AudioItem.Type.ASSET;
        AudioService service = startService(AudioService.class, playlist);
        send(service, service.getPlayAction(), 0);
        List<String> seen = takeBroadcasts();
        assertEquals("STATE_CHANGED Stopped", seen.get(0));
        // The error names the track's title first and then a path inside the playlist's folder.
        assertTrue(seen.get(1), seen.get(1).startsWith("ERROR One: ") && seen.get(1).contains("Radio138502/radio_playlist_8/"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsAPlayingSoundPausesWhenAudioBecomesNoisyAndResumesAUrlSound()
    {
        SoundboardService service = startService(SoundboardService.class, playlist());
        send(service, "com.ElreRio.soundboard.action.PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds idled while playing gives position 4000.
        assertEquals(4000, service.getCurrentPosition());
        AudioPlayer player = service.player;

        // PLAY on the sound already playing restarts it at 0 in the same player.
        send(service, "com.ElreRio.soundboard.action.PLAY", 0);
        assertSame(player, service.player);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        // A global broadcast, unlike the local ones recorded above; the service pauses on it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isPaused());

        // The soundboard's receiver accepts any broadcast and changes nothing.
        int seen = broadcasts.size();
        new SoundboardIntentReceiver().onReceive(app, new Intent("com.ElreRio.soundboard.action.PLAY"));
        idle();
        assertTrue(service.isPaused());
        assertEquals(seen, broadcasts.size());

        // A URL sound outside the playlist, paused, resumes where it paused.
        service.onStartCommand(new Intent("com.ElreRio.soundboard.action.URL", Uri.parse("http://localhost:18000/song.mp3"))
                .putExtra("com.ElreRio.extra.TITLE", "Song"), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        player = service.player;
        send(service, "com.ElreRio.soundboard.action.PAUSE", -1);
        // PLAY_IF_PAUSED resumes the paused sound in the same player, at the 2000 ms reached
        // before the pause.
        service.onStartCommand(new Intent("com.ElreRio.soundboard.action.PLAY_IF_PAUSED"), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertSame(player, service.player);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("Song", service.getNowPlayingText());
    }
}
