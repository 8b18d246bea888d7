/*
 * Runs the audio cache service and the ringtone service against a local StationServer. Each test
 * sends an action straight to onStartCommand. It then calls await, which starts any services
 * requested meanwhile, idles the main looper and scans the collected local broadcasts until the
 * expected action appears. Helper services such as AudioCacheLoader are built once per class and
 * reused for later starts. A single startId counter numbers every start command, and tearDown
 * stops the server and drops the cache map registered under NAME.
 */
package com.ElreRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The audio cache service with its helper services, and the ringtone service, on the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the cache broadcasts; DOWNLOADED, DELETED, ERROR and SAVED are appended to it both
     * in the filter and in await.
     */
    private static final String CACHE = "com.ElreRio.AudioCache.broadcast.";
    /**
     * File name that savedCacheLoadsBackWithItsItems saves to and loads from; tearDown unregisters
     * it so later tests start without it.
     */
    private static final String NAME = "test_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so an await loop iterating over a snapshot is never disturbed by the receiver
     * adding an intent; the list is never cleared, so earlier broadcasts stay visible to later
     * awaits.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    /**
     * Keyed by class name, so a second start of the same service reaches the existing instance, as
     * on a device.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    /**
     * Incremented by both send and startRequestedServices, so every onStartCommand in a test gets
     * a distinct id.
     */
    private int startId;
    private StationServer station;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Every url comes from station.url, so the tests never hard-code the server's port.
        station = StationServer.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED" })
            filter.addAction(CACHE + action);
        filter.addAction("com.ElreRio.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.ElreRio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ElreRio.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started: tests drive it by calling onStartCommand through send.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        station.stop();
        // The same call the save test uses to drop the in-memory cache, so state saved here does
        // not leak into the next test.
        AudioCacheService.registerCacheMap(NAME, null);
    }

    private void send(AudioCacheService service, String action, String extra, String value)
    {
        Intent intent = new Intent("com.ElreRio.AudioCache.action." + action);
        intent.putExtra(extra, value);
        // Pre-increment, so the first command gets id 1.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Starts the services asked for meanwhile, one instance per class, as the system would. */
    @SuppressWarnings("unchecked")
    private void startRequestedServices() throws Exception
    {
        Intent intent;
        // getNextStartedService removes the intent from the shadow's queue, so the loop ends once
        // every pending start is handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            if (controller == null)
            {
                // The intent given at build time is the one seen by create; the cast holds because
                // the name came from a service component.
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // withIntent swaps in the current intent, so each queued start becomes one
            // onStartCommand on the shared instance.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the helper services and the main looper until action is broadcast. */
    private Intent await(String action) throws Exception
    {
        // Ten-second deadline, after which fail reports the broadcasts seen so far.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            startRequestedServices();
            // Idling runs what is posted to the main looper, which is where local broadcasts reach
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // Scans every broadcast since setUp, so an action already seen earlier in the same
            // test matches at once.
            for (Intent intent : broadcasts)
                if (action.equals(intent.getAction()))
                    return intent;
            // Gives work on other threads, such as a download in progress, time to move on before
            // the next round.
            Thread.sleep(10);
        }
        fail("no " + action + " among " + broadcasts);
        // Never reached, because fail throws; needed only so the method compiles.
        return null;
    }

    private static byte[] song() throws Exception
    {
        try (InputStream in = StationServer.class.getResourceAsStream("song.mp3"))
        {
            // readAllBytes reads the bundled song whole; the downloaded and ringtone copies are
            // compared byte for byte against it.
            return in.readAllBytes();
        }
    }

    private File download(String url) throws Exception
    {
        send(cache, "DOWNLOAD", "com.ElreRio.extra.FROM_URI", url);
        // The DOWNLOADED broadcast names the cached file in its TO_PATH extra.
        return new File(await(CACHE + "DOWNLOADED").getStringExtra("com.ElreRio.extra.TO_PATH"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception
    {
        String url = station.url("/song.mp3");
        File file = download(url);

        assertArrayEquals(song(), Files.readAllBytes(file.toPath()));
        // The cached copy must sit under the app's private files directory.
        assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        String url = station.url("/song.mp3");
        File file = download(url);

        send(cache, "DELETE", "com.ElreRio.extra.FROM_URI", url);
        // DELETED echoes the url in FROM_URI, and the file on disk must be gone as well.
        assertEquals(url, await(CACHE + "DELETED").getStringExtra("com.ElreRio.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void downloadOfAMissingFileEndsInError() throws Exception
    {
        String url = station.url("/missing.mp3");
        send(cache, "DOWNLOAD", "com.ElreRio.extra.FROM_URI", url);

        Intent error = await(CACHE + "ERROR");
        // ERROR names the failed url in FILE, and its message carries the HTTP status, here 404.
        assertEquals(url, error.getStringExtra("com.ElreRio.extra.FILE"));
        assertTrue(error.getStringExtra("com.ElreRio.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
    }

    @Test
    public void anHtmlPageIsNotTakenForAudio() throws Exception
    {
        String url = station.url("/notstats.html");
        send(cache, "DOWNLOAD", "com.ElreRio.extra.FROM_URI", url);

        // The server sends this page as text/html, and the error message names that content type.
        assertTrue(await(CACHE + "ERROR").getStringExtra("com.ElreRio.extra.ERROR_MESSAGE").contains("text/html"));
        // getFilePath gives where the download would have gone, and nothing may be left there.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws Exception
    {
        // Item a gets state PAUSED and value 1234; item b gets its flag, which reads back below as
        // downloaded.
        cache.setStatus("a", CacheItem.CacheState.PAUSED);
        cache.setItemValue("a", 1234);
        cache.setItemFlag("b", true);
        send(cache, "SAVE_CACHE", "com.ElreRio.extra.FILENAME", NAME);
        await(CACHE + "SAVED");

        // A new process: nothing of the cache is left in memory.
        AudioCacheService.registerCacheMap(NAME, null);
        // A fresh service instance, so everything it knows must come from the saved file.
        AudioCacheService later = Robolectric.buildService(AudioCacheService.class).create().get();
        send(later, "LOAD_CACHE", "com.ElreRio.extra.FILENAME", NAME);
        // The load runs in AudioCacheLoader, which await starts through startRequestedServices.
        await("com.ElreRio.AudioCacheLoader.broadcast.LOADED");
        // The load is over, so the file can be loaded again.
        send(later, "LOAD_CACHE", "com.ElreRio.extra.FILENAME", NAME);
        // Only checks that AudioCacheLoader was asked to start; getNextStartedService takes that
        // start off the queue without running it.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Makes NAME the map that getItem, isDownloaded and containsItem read from.
        later.selectCache(NAME);

        assertEquals(CacheItem.CacheState.PAUSED, later.getItem("a").state);
        assertEquals(1234, later.getItem("a").value);
        assertTrue(later.isDownloaded("b"));
        // Item c was never set, so the loaded map must not hold it.
        assertFalse(later.containsItem("c"));
    }

    private void setRingtone(String url) throws Exception
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // A remote-file item with an empty folder; the service fetches it from the station url.
        intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(url, "Test Song", "", AudioItem.Type.REMOTE_FILE));
        intent.putExtra("com.ElreRio.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.ElreRio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // startService only queues the start; the later await runs it through
        // startRequestedServices.
        app.startService(intent);
    }

    @Test
    public void setRingtoneCopiesTheTrackAndMakesItTheRingtone() throws Exception
    {
        setRingtone(station.url("/song.mp3"));
        await("com.ElreRio.SetRingtoneService.RINGTONE_SET");

        // The new default ringtone must hold exactly the song's bytes.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone))
        {
            assertArrayEquals(song(), in.readAllBytes());
        }
    }

    @Test
    public void setRingtoneOfAMissingTrackEndsInError() throws Exception
    {
        setRingtone(station.url("/missing.mp3"));
        // await fails the test if no ERROR broadcast arrives within ten seconds.
        await("com.ElreRio.SetRingtoneService.ERROR");
    }
}
