/*
 * Checks the track lookups against a local station server, which is started on a free port before
 * each test and stopped after it. A resolver task either passes a stream's listener stats to its
 * listener or reports the URI and an error code. The asset and URL info tasks pass a track's tags,
 * read through Robolectric's shadow metadata retriever. Each lookup is an AsyncTask: the test
 * waits for it, then runs the main looper, so the fields the callbacks set are filled before the
 * assertions read them.
 */
package com.ElreRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info lookups: a live stream's stats from the station server, and a track's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
    private StationServer station;
    /**
     * These fields are set only by the callbacks of the latest lookup. A later lookup in the same
     * test overwrites only what its own callback sets, so a test must clear a field itself to tell
     * one result from the next.
     */
    private ListenerStats stats;
    private String badUri;
    private int badCode;
    private TrackInfo info;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, so tests never collide with DEFAULT_PORT or
        // with each other.
        station = StationServer.start(0);
    }

    @After
    public void tearDown()
    {
        station.stop();
    }

    private void resolve(String uri) throws Exception
    {
        TrackResolver resolver = new TrackResolver(new TrackResolver.FetchListener()
        {
            @Override public void onResolved(ListenerStats s) { stats = s; }

            @Override public void onResolveError(String uri, int code) { badUri = uri; badCode = code; }
        });
        finish(resolver.execute(uri));
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get waits up to 15 seconds for the background work. Idling the paused main looper then
        // runs whatever the task posted to the main thread, so callbacks delivered there have
        // fired before control returns.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String line(ListenerStats s)
    {
        // Fields are joined in the same order as the station's stats line, so the result can be
        // compared with station.stats() as a whole.
        return s.currentListeners + "," + s.streamStatus + "," + s.peakListeners + "," + s.maxListeners + ","
                + s.uniqueListeners + "," + s.bitrate + "," + s.getSongTitle();
    }

    /** Listens to the live stream until closed, so the server counts one listener. */
    private InputStream listen() throws Exception
    {
        InputStream in = new URL(station.url("/stream")).openStream();
        // The server writes the first audio byte only after it has counted this listener, so
        // reading one byte ensures the stats already include it.
        in.read();
        return in;
    }

    @Test
    public void statsOfALiveStreamThroughItsPlaylistLink() throws Exception
    {
        try (InputStream listener = listen())
        {
            resolve(station.url("/listen.pls"));
            // One open listener gives 1 current, status 1, peak 1, max 32, 1 unique and 32 kbps.
            // The expected title keeps its inner comma, so the title must be read as the rest of
            // the line.
            assertEquals("1,1,1,32,1,32,ElreRio Live - Test Song, Part 1", line(stats));
            // Clearing stats keeps the next assertion from passing on the first lookup's result.
            stats = null;
            resolve(station.url("/listen.m3u"));
            assertEquals(station.stats(), line(stats));
        }
    }

    @Test
    public void statsOfALiveStreamGivenDirectly() throws Exception
    {
        try (InputStream listener = listen())
        {
            resolve(station.url("/stream"));
            // The lookup's own look at the stream headers may still be counted as a listener.
            assertTrue(stats.currentListeners >= 1);
            // Only fields that do not depend on how many connections were counted are pinned here.
            assertEquals("1,32,32,ElreRio Live - Test Song, Part 1",
                    stats.streamStatus + "," + stats.maxListeners + "," + stats.bitrate + "," + stats.getSongTitle());
        }
    }

    @Test
    public void aPageThatIsNoStreamIsReportedWithTheItemUri() throws Exception
    {
        resolve(station.url("/notstats.html"));
        assertNull(stats);
        assertEquals(station.url("/notstats.html"), badUri);
        // A missing playlist (a 404) gives the same -3, while an unreachable server gives -2.
        assertEquals(-3, badCode);
        resolve(station.url("/missing.pls"));
        assertEquals(-3, badCode);
    }

    @Test
    public void anUnreachableServerIsANetworkError() throws Exception
    {
        String uri = station.url("/listen.pls");
        // Stopping first makes the connection fail, rather than the server answering with a bad
        // page.
        station.stop();
        resolve(uri);
        assertEquals(uri, badUri);
        assertEquals(-2, badCode);
    }

    @Test
    public void tagsOfAnAssetAndNoneOfAnUntaggedUrl() throws Exception
    {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
        // The data source uses the same descriptor, offset 0 and length 4 as the asset descriptor,
        // so the shadow retriever finds the tags registered for it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 4);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new AssetInfoTask(i -> info = i).execute(afd));
        // Album was never registered, so it comes back null.
        assertEquals("Song Band null 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
        // The asset task must close the descriptor once it has read the tags.
        assertFalse(afd.getFileDescriptor().valid());

        finish(new UrlInfoTask(i -> info = i).execute(station.url("/song.mp3")));
        // info still holds the asset's tags at this point, so null proves the callback ran with
        // null for a URL that has no registered tags.
        assertNull(info);
    }
}
