/*
 * Runs once for each station's playlist manager, given its class name and the number in its
 * resource folder. Each action is handed to the manager's onHandleIntent, called by reflection on
 * the test thread, and the main looper is then idled so that local broadcasts arrive. The playlist
 * goes in and out through static getter and setter methods found by reflection on the manager
 * class. A local StationServer answers the links that expansion fetches, and the saved playlist is
 * a JSON file in the app's files directory.
 */
package com.ElreRio;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Each station's playlist manager: LOAD, EXPAND, SAVE and CANCEL against the station server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extras share one prefix for every station, while actions and broadcasts use the
     * station-specific prefix.
     */
    private static final String EXTRA = "com.ElreRio.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations()
    {
        // Station name and folder number, for example Radio138502 with 8 gives the folder
        // "Radio138502/radio_playlist_8".
        return Arrays.asList(new Object[][] {
                {"Radio138502", 8}, {"Radio138503", 10}, {"Radio138504", 2}, {"Radio138505", 12}, {"Radio138506", 22},
                {"Radio138507", 18}, {"Radio138508", 16}, {"Radio138509", 4}, {"Radio138510", 24}, {"Radio138511", 20},
                {"Radio138514", 26}, {"Radio138515", 28}, {"Radio138516", 30}, {"Radio138517", 6}, {"Radio138518", 32},
                {"Radio138520", 34}, {"Radio138521", 14}, {"Radio138522", 36}, {"Radio138527", 40}, {"Radio138528", 38},
                {"Radio139749", 0}, {"Shoutcastradio_1591455519_f14126de05", 42}});
    }

    private final String station;
    private final String folder;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            received.add(intent);
        }
    };
    private Class<? extends IntentService> managerClass;
    private StationServer server;

    public PlaylistManagerTest(String station, int playlist)
    {
        this.station = station;
        this.folder = station + "/radio_playlist_" + playlist;
        // For example "com.ElreRio.Radio138502.PlaylistManager.", with a trailing dot before
        // "action." or "broadcast.".
        this.prefix = "com.ElreRio." + station + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception
    {
        // asSubclass throws if the class is not an IntentService.
        managerClass = Class.forName("com.ElreRio." + station + "_PlaylistManager").asSubclass(IntentService.class);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Expansion fetches from this server; unreachableLinkFailsTheExpansion stops it.
        server = StationServer.start(StationServer.DEFAULT_PORT);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Null when a test has already stopped the server itself.
        if (server != null)
            server.stop();
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception
    {
        IntentService manager = manager();
        handle(manager, action("LOAD"));
        // No file has been saved yet, so the first LOAD reports NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // The template is the empty playlist that EXPAND fills in.
        setSlot(template());
        handle(manager, expand(false));
        assertBroadcast("PLAYLIST_EXPANDED", null);
        Playlist expanded = slot();
        String stream = server.url("/stream");
        // The expected tracks are two live streams, a remote song and a bundled jingle asset, each
        // with its type.
        assertEquals(Arrays.asList(stream + " LIVE_STREAM", stream + " LIVE_STREAM", server.url("/song.mp3") + " REMOTE_FILE",
                "jingle.mp3 ASSET"), tracks(expanded));
        assertEquals(folder, expanded.folder);
        // Titles come from the station's TITLES array, in order.
        assertEquals(context.getResources().getStringArray(arrayId("TITLES"))[0], expanded.getItem(0).title);

        handle(manager, action("SAVE"));
        assertBroadcast("PLAYLIST_SAVED", null);
        // Clears the slot, so only the saved file can supply the playlist.
        setSlot(null);
        // A fresh manager instance, so nothing survives in memory from the save.
        handle(manager(), action("LOAD"));
        assertBroadcast("PLAYLIST_LOADED", null);
        Playlist loaded = slot();
        assertEquals(tracks(expanded), tracks(loaded));
        assertEquals("com.ElreRio." + station, loaded.id);
        assertEquals(folder, loaded.folder);
        // The preferences are named by the prefix without its trailing dot, for example
        // "com.ElreRio.Radio138502.PlaylistManager".
        assertEquals(PlaylistStatus.FRESH.name(), context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception
    {
        setSlot(template());
        // Expand with save ends in PLAYLIST_SAVED, which leaves a file to load.
        handle(manager(), expand(true));
        assertBroadcast("PLAYLIST_SAVED", null);
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given below.
        Thread.sleep(5);
        handle(manager(), action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
    }

    @Test
    public void cancelledExpansionIsReported() throws Exception
    {
        IntentService manager = manager();
        // CANCEL goes through onStartCommand rather than handle, before the expansion starts.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Playlist template = template();
        setSlot(template);
        handle(manager, expand(true));
        // The first broadcast of the expansion reports the cancel; the last one is the ERROR
        // checked next.
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertBroadcast("ERROR", "ERROR_EXPANDING");
        // A cancelled expansion leaves the template in the slot and writes no file.
        assertEquals(template, slot());
        assertEquals(false, context.getFileStreamPath(station + "_playlist.json").exists());
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception
    {
        // A lone brace is not a whole JSON document, so loading it must fail.
        FileOutputStream out = context.openFileOutput(station + "_playlist.json", 0);
        out.write("{".getBytes());
        out.close();
        handle(manager(), action("LOAD"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void unreachableLinkFailsTheExpansion() throws Exception
    {
        server.stop();
        // Nulled so that tearDown does not stop the server a second time.
        server = null;
        setSlot(template());
        handle(manager(), expand(true));
        assertBroadcast("ERROR", "ERROR_EXPANDING");
    }

    private IntentService manager()
    {
        // create runs onCreate, so the manager is ready before onHandleIntent is called on it.
        return Robolectric.buildIntentService(managerClass).create().get();
    }

    private Intent action(String name)
    {
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", station + "_playlist.json");
    }

    private Intent expand(boolean save)
    {
        // With SAVE_AFTER_EXPANDING true, the manager also writes the file after expanding.
        Intent intent = action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
            intent.putExtra(EXTRA + array + "_RES_ID", arrayId(array));
        return intent;
    }

    private int arrayId(String array)
    {
        // "TRACK_TYPES" becomes "types" and "FILES" becomes "files", so names such as
        // "Radio138502_track_types" are looked up; getIdentifier returns 0 when no array has that
        // name.
        return context.getResources().getIdentifier(station + "_track_" + array.toLowerCase().replace("track_", ""),
                "array", context.getPackageName());
    }

    /** The empty playlist a screen hands to its manager before EXPAND. */
    private Playlist template()
    {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = folder;
        builder.id = "com.ElreRio." + station;
        // build produces the template with its folder and id set.
        return builder.build();
    }

    private void handle(IntentService manager, Intent intent) throws Exception
    {
        // Cleared first, so assertBroadcast sees only what this action sent.
        received.clear();
        // getDeclaredMethod finds onHandleIntent only if the manager class declares it itself;
        // setAccessible allows the call from the test.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are delivered through the main looper, so idling it brings them to the
        // receiver.
        ShadowLooper.idleMainLooper();
    }

    /** Checks the last broadcast the last action sent, and its STATUS extra when one is given. */
    private void assertBroadcast(String broadcast, String status)
    {
        // Only the last broadcast is checked; earlier ones, such as a status report before an
        // error, are left to the test.
        Intent last = received.isEmpty() ? null : received.get(received.size() - 1);
        assertNotNull("no broadcast", last);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        if (status != null)
            assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist slot() throws Exception
    {
        return (Playlist) slotMethod(0).invoke(null);
    }

    private void setSlot(Playlist playlist) throws Exception
    {
        slotMethod(1).invoke(null, playlist);
    }

    /** The manager's static getter (no argument) or setter (one Playlist) of its playlist slot. */
    private Method slotMethod(int arguments)
    {
        // The first static method that matches is used: the getter takes no argument and returns a
        // Playlist, the setter takes one Playlist.
        for (Method method : managerClass.getDeclaredMethods())
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == arguments
                    && (arguments == 0 ? method.getReturnType() == Playlist.class : method.getParameterTypes()[0] == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        // Thrown when the manager class declares no matching static method.
        throw new AssertionError("no playlist " + (arguments == 0 ? "getter" : "setter"));
    }

    private static List<String> tracks(Playlist playlist)
    {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++)
            tracks.add(playlist.getUri(i) + " " + playlist.getItem(i).type);
        return tracks;
    }
}
