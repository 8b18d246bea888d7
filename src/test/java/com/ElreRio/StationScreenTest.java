/*
 * Runs the same set of jobs once for each launcher screen that the manifest lists and whose class
 * is on the test classpath. Each test starts the local station server and the host through
 * StartStation, opens the screen and waits for its rows, then taps controls, menus and context
 * menus or sends broadcasts. It checks the shared audio service, the saved preferences, toasts,
 * dialogs and the service intents gathered in StartStation.started. Tests clear that list just
 * before an action, so later checks see only the intents that action caused. The screen and the
 * server are torn down after every test.
 */
package com.ElreRio;

import static com.ElreRio.StartStation.adapter;
import static com.ElreRio.StartStation.open;
import static com.ElreRio.StartStation.row;
import static com.ElreRio.StartStation.settle;
import static com.ElreRio.StartStation.settleUntil;
import static com.ElreRio.StartStation.shown;
import static com.ElreRio.StartStation.started;
import static com.ElreRio.StartStation.startedActions;
import static com.ElreRio.StartStation.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

/** The jobs of every station screen in the build, run one screen at a time. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest
{
    /** The launcher activities of the manifest whose classes are in the build. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception
    {
        // Each parameter is the simple class name, which doubles as the test's display name and is
        // prefixed with com.ElreRio again in openScreen.
        List<Object[]> screens = new ArrayList<Object[]>();
        // The path is relative, so the manifest is found only when the tests run from the module's
        // root directory.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++)
        {
            Element activity = (Element) activities.item(i);
            // getElementsByTagName searches all descendants, so a LAUNCHER category inside any
            // intent filter of the activity marks it as a launcher.
            boolean launcher = false;
            NodeList categories = activity.getElementsByTagName("category");
            for (int c = 0; c < categories.getLength(); c++)
                launcher |= "android.intent.category.LAUNCHER".equals(((Element) categories.item(c)).getAttribute("android:name"));
            String name = activity.getAttribute("android:name");
            // A leading dot means the name is relative to the package, e.g. ".Radio138502" becomes
            // "com.ElreRio.Radio138502"; fully qualified names are kept as they stand.
            name = name.startsWith(".") ? "com.ElreRio" + name : name;
            try
            {
                if (launcher)
                {
                    // Loading with initialize false only checks that the class exists, without
                    // running its static code; a missing class lands in the catch and is left out
                    // of the list.
                    Class.forName(name, false, StationScreenTest.class.getClassLoader());
                    // Only the part after the last dot is kept, e.g. "Radio138502", so a screen
                    // can be run only if its class sits directly in com.ElreRio, where openScreen
                    // looks it up.
                    screens.add(new Object[]{ name.substring(name.lastIndexOf('.') + 1) });
                }
            }
            catch (ClassNotFoundException notInTheBuild)
            {
                // not built yet
            }
        }
        return screens;
    }

    /**
     * Started in openScreen and stopped in closeScreen, so each test gets its own server.
     */
    private StationServer server;

    private final String station;
    /**
     * The controller and activity are replaced by reopen, and after a recreate the activity must
     * be read from the controller again.
     */
    private Class<? extends Activity> screen;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public StationScreenTest(String station)
    {
        this.station = station;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void openScreen() throws Exception
    {
        // If starting the server throws, the field stays null and closeScreen skips stopping it.
        server = StationServer.start(StationServer.DEFAULT_PORT);
        screen = (Class<? extends Activity>) Class.forName("com.ElreRio." + station);
        // startHost empties the shared started list and builds a fresh audio service, so no
        // intents or playback state carry over from an earlier test.
        service = StartStation.startHost();
        // With no intent, the screen opens as the launcher would.
        reopen(null);
    }

    /** Closes the screen, so that its receivers leave the broadcast manager, which outlives the test. */
    @After
    public void closeScreen()
    {
        // The controller is still null if openScreen failed before reopen assigned it.
        if (controller != null)
            controller.pause().stop().destroy();
        if (server != null)
            server.stop();
    }

    /** Closes the screen if open, then opens it with the intent, and waits for its rows. */
    private void reopen(Intent intent)
    {
        // The old instance is torn down before the new one opens, so only one instance of the
        // screen is alive at a time.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = open(screen, intent);
        activity = controller.get();
        // Waits up to ten seconds of wall time, and settleUntil moves the main looper's clock 20
        // ms each time it waits.
        assertTrue("the rows are shown", settleUntil(() -> adapter(activity) != null && adapter(activity).getItemCount() > 0, 10000));
    }

    private int res(String type, String name)
    {
        // Resource names carry the station as a prefix: for "Radio138502" and "_track_titles" it
        // looks up "Radio138502_track_titles". getIdentifier gives 0 when no such resource exists.
        return activity.getResources().getIdentifier(station + name, type, activity.getPackageName());
    }

    private boolean expandable()
    {
        // Several tests branch on this: only an expandable screen has a refresh item and a
        // playlist manager that loads and expands.
        return Playlist.isExpandable(activity, res("array", "_track_types"), res("array", "_track_files"));
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Settling after the tap hands any services the tap started to their classes before the
        // test checks anything.
        settle();
    }

    /** Taps a row and waits until the audio service plays it. */
    private void play(int position)
    {
        // The wait needs both conditions, because the service may already be playing another track
        // when the tapped row is only being started.
        row(activity, position).performClick();
        assertTrue("the service plays row " + position, settleUntil(() -> service.isPlaying()
                && service.getPlaylist().getCurrentIndex() == position, 10000));
    }

    /**
     * Reads the shared list, which the test usually clears first, so only intents started since
     * then are matched.
     */
    private List<Intent> startedWith(String action)
    {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : started)
            if (action.equals(intent.getAction()))
                intents.add(intent);
        return intents;
    }

    /**
     * Returns the first matching adapter position, or -1; callers pass the result to assumeTrue,
     * so the test is skipped when no row of that kind exists.
     */
    private int firstRow(Predicate<AudioItem> test)
    {
        for (int i = 0; i < adapter(activity).getItemCount(); i++)
            if (test.test(adapter(activity).getItem(i)))
                return i;
        return -1;
    }

    private String pref(String key)
    {
        // Gives null when the key was never written.
        return activity.getSharedPreferences("com.ElreRio.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Long-presses a row and picks the context menu item with that text. */
    private void chooseFromContextMenu(int position, int title)
    {
        // The assertion fails if the row does not handle the long press.
        assertTrue(row(activity, position).performLongClick());
        settle();
        // The context menu shows up as the latest AlertDialog, whose list items are MenuItems
        // matched by their title text.
        AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menuDialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // getTitle returns a CharSequence, so it is turned into a String before the
            // comparison.
            if (activity.getString(title).equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle())))
            {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(title));
    }

    /** The track info dialog (id 2) once the lookup is over and its progress dialog (id 3) gone, or null. */
    private Dialog trackInfoDialog()
    {
        assertTrue("the lookup ends", settleUntil(() -> shadowOf(activity).getDialogById(3) == null, 15000));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Null also covers a lookup that shows no dialog at all, which failedTrackInfo allows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String shownText(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden or missing view reads as "", so tests compare with "" to check that a part is
        // not shown.
        return view != null && view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    private String sharedText()
    {
        // Each call takes the next started activity from the host's queue, so every share has to
        // be read exactly once.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a share intent", share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndRows()
    {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        assertEquals(activity.getString(res("string", "_activity_title")), String.valueOf(actionBar.getTitle()));
        // The Up flag must be clear in the display options.
        assertEquals("no parent, so no Up", 0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = activity.getResources().getStringArray(res("array", "_track_titles"));
        // The rows must match the titles array in count and in order; row scrolls each one into
        // view so its view holder exists.
        assertEquals(titles.length, adapter(activity).getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], String.valueOf(((TextView) row(activity, i).findViewById(R.id.row_title)).getText()));

        if (expandable())
        {
            // For example "com.ElreRio.Radio138502.PlaylistManager.action.", to which LOAD or
            // EXPAND is appended.
            String manager = "com.ElreRio." + station + ".PlaylistManager.action.";
            // a first start finds no saved playlist, so it expands the arrays
            List<String> actions = startedActions();
            int load = actions.indexOf(manager + "LOAD");
            // indexOf gives -1 for a missing action, so this passes only if LOAD is present and
            // EXPAND comes after it.
            assertTrue(actions.toString(), load >= 0 && load < actions.indexOf(manager + "EXPAND"));

            // a later start reads the saved playlist and expands nothing
            started.clear();
            // The list was just cleared, so only the intents of this second opening are checked.
            reopen(null);
            assertTrue(startedActions().contains(manager + "LOAD"));
            assertFalse(startedActions().contains(manager + "EXPAND"));
            assertEquals(titles.length, adapter(activity).getItemCount());
        }
    }

    @Test
    public void aTapOnARowPlaysItAndTheControlsFollow()
    {
        int last = adapter(activity).getItemCount() - 1;
        // Clearing first makes the last play intent in the list the one caused by the tap.
        started.clear();
        play(last);

        List<Intent> plays = startedWith(service.getPlayAction());
        // The default of -1 makes the check fail when the play intent carries no track index.
        assertEquals(last, plays.get(plays.size() - 1).getIntExtra("com.ElreRio.extra.TRACK_INDEX", -1));
        assertEquals(adapter(activity).getItem(last).uri, service.getCurrentItem().uri);
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertTrue(row(activity, last).isActivated());
        assertEquals(service.getNowPlayingText(), text(activity, R.id.track_title));
    }

    @Test
    public void pauseStopPreviousNextAndTheModeIndicators()
    {
        play(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));

        click(R.id.play);
        assertTrue(settleUntil(() -> service.isPlaying(), 10000));
        // Next and previous are tried only when there is a second row: next goes from row 0 to row
        // 1 and previous back again.
        if (adapter(activity).getItemCount() > 1)
        {
            click(R.id.next);
            assertTrue(settleUntil(() -> service.getPlaylist().getCurrentIndex() == 1, 10000));
            assertTrue(row(activity, 1).isActivated());
            click(R.id.prev);
            assertTrue(settleUntil(() -> service.getPlaylist().getCurrentIndex() == 0, 10000));
        }

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(activity, R.id.play));

        // Each tap on the shuffle indicator flips the saved mode and shows a toast; three taps on
        // the repeat indicator walk through ONE_TRACK, ALL_TRACKS and OFF.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));
    }

    @Test
    public void eachOptionsMenuItemDoesItsJob()
    {
        play(0);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull("the options menu", menu);
        // The refresh item must be present exactly when the screen is expandable.
        assertEquals(expandable(), menu.findItem(R.id.refresh) != null);

        if (expandable())
        {
            started.clear();
            menu.performIdentifierAction(R.id.refresh, 0);
            // The expanded action view is the spinner; settle hands the EXPAND intent to the
            // manager, whose reply must collapse it.
            assertTrue("spinner while refreshing", menu.findItem(R.id.refresh).isActionViewExpanded());
            settle();
            assertTrue(startedActions().contains("com.ElreRio." + station + ".PlaylistManager.action.EXPAND"));
            assertFalse("spinner stops", menu.findItem(R.id.refresh).isActionViewExpanded());
            assertTrue(adapter(activity).getItemCount() > 0);
        }

        menu.performIdentifierAction(R.id.share, 0);
        assertTrue(sharedText().contains(service.getNowPlayingText()));

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        String[] modes = { "SHUFFLE", "SEQUENTIAL" };
        int[] modeItems = { R.id.shuffle_mode_on, R.id.shuffle_mode_off };
        for (int i = 0; i < modes.length; i++)
        {
            menu.performIdentifierAction(modeItems[i], 0);
            assertEquals(modes[i], pref("PLAYLIST_MODE"));
        }
        String[] repeats = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] repeatItems = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for (int i = 0; i < repeats.length; i++)
        {
            menu.performIdentifierAction(repeatItems[i], 0);
            assertEquals(repeats[i], pref("REPEAT_MODE"));
            // The chosen repeat mode must reach the service's playlist as well as the preferences.
            assertEquals(repeats[i], service.getPlaylist().repeatMode.name());
        }

        menu.performIdentifierAction(R.id.stop, 0);
        settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoOfALiveStreamGivesTheStationStats()
    {
        int live = firstRow(item -> item.type.isLiveStream());
        // The test is skipped on screens that have no live stream row.
        assumeTrue(live >= 0);
        chooseFromContextMenu(live, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfoDialog();
        assertNotNull("the track info dialog", dialog);
        assertTrue(shownText(dialog, R.id.title_text).contains(StationServer.SONG_TITLE));
        // The expected lines are the screen's own format strings filled with the server's bitrate
        // and listener count.
        assertTrue(shownText(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, StationServer.BITRATE_KBPS)));
        assertTrue(shownText(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
    }

    @Test
    public void trackInfoOfAnAssetGivesItsTitleAndDescription()
    {
        int asset = firstRow(item -> item.isAsset());
        assumeTrue(asset >= 0);
        AudioItem item = adapter(activity).getItem(asset);
        chooseFromContextMenu(asset, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfoDialog();
        assertNotNull("the track info dialog", dialog);
        assertFalse(shownText(dialog, R.id.title_text).isEmpty());
        // An asset has no server stats, so that text must be hidden or empty.
        assertEquals("", shownText(dialog, R.id.shoutcast_text));
        assertEquals(item.description, shownText(dialog, R.id.description_text));
    }

    @Test
    public void aTrackIsSharedFromItsContextMenu()
    {
        int last = adapter(activity).getItemCount() - 1;
        chooseFromContextMenu(last, R.string.audio_context_menu_share);
        assertTrue(sharedText().contains(adapter(activity).getItem(last).title));
    }

    @Test
    public void aRotationKeepsTheTrack()
    {
        int last = adapter(activity).getItemCount() - 1;
        play(last);
        String nowPlaying = text(activity, R.id.track_title);
        started.clear();

        // Recreating the screen is checked to start no play intent and to leave the service on the
        // same track, while the new instance shows it.
        controller.recreate();
        activity = controller.get();
        settle();
        assertTrue(startedWith(service.getPlayAction()).isEmpty());
        assertTrue(service.isPlaying());
        assertEquals(last, service.getPlaylist().getCurrentIndex());
        assertTrue(row(activity, last).isActivated());
        assertEquals(nowPlaying, text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
    }

    @Test
    public void theNotificationShowsThePlayingTrackAndAutoPlayTrackStartsOne()
    {
        int last = adapter(activity).getItemCount() - 1;
        play(last);
        started.clear();
        // Opened as from the notification, the screen must show the current track without sending
        // a new play request.
        reopen(new Intent().putExtra("fromNotification", true));
        assertTrue(startedWith(service.getPlayAction()).isEmpty());
        assertTrue(row(activity, last).isActivated());
        assertEquals(service.getNowPlayingText(), text(activity, R.id.track_title));

        click(R.id.stop);
        // AutoPlayTrack 0 asks the screen to start row 0 itself.
        reopen(new Intent().putExtra("AutoPlayTrack", 0));
        assertTrue(settleUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0, 10000));
        assertTrue(row(activity, 0).isActivated());

        // a rotation does not start the launch track again
        click(R.id.stop);
        // The screen was opened with AutoPlayTrack, yet after a stop and a recreate the service
        // must stay stopped.
        controller.recreate();
        activity = controller.get();
        assertTrue(settleUntil(() -> adapter(activity) != null && adapter(activity).getItemCount() > 0, 10000));
        settle();
        assertTrue(service.isStopped());
    }

    /** Breaks the first row of the kind and asks for its track info: the wait ends, and no stats are shown. */
    private void failedTrackInfo(Predicate<AudioItem> kind, String brokenUri)
    {
        int position = firstRow(kind);
        assumeTrue(position >= 0);
        AudioItem item = adapter(activity).getItem(position);
        // The adapter's own item is changed in place, so the lookup uses the broken address while
        // the row keeps its title.
        item.uri = brokenUri;
        chooseFromContextMenu(position, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfoDialog();
        // A screen may only show a toast or end the wait, so a missing dialog is accepted.
        if (dialog != null)
        {
            assertEquals("no stats", "", shownText(dialog, R.id.shoutcast_text));
            assertTrue(shownText(dialog, R.id.title_text).contains(item.title));
            // The host prepares a managed dialog only when it first creates it, so the next
            // lookup gets a fresh one.
            dialog.dismiss();
            // removeDialog drops the managed dialog, so the next lookup on this screen creates and
            // prepares a new one.
            activity.removeDialog(2);
        }
    }

    @Test
    public void failedTrackInfoLookupsEndTheWaitWithoutStats()
    {
        // A station server that is gone, and an asset that is missing: the screen shows the track
        // alone, tells of it with a toast, or only ends the wait, as each screen does.
        failedTrackInfo(item -> item.type.isLiveStream(), "http://localhost:1/stream");
        failedTrackInfo(item -> item.isAsset(), "missing.mp3");
    }

    @Test
    public void aPlaylistErrorStopsTheRefresh()
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (expandable())
        {
            menu.performIdentifierAction(R.id.refresh, 0);
            assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
            // the manager fails instead of expanding
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
                ;
        }
        // The error broadcast is sent on every screen, expandable or not, and the rows must
        // survive it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.ElreRio." + station + ".PlaylistManager.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ElreRio.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        settle();
        if (expandable())
            assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(adapter(activity).getItemCount() > 0);
    }
}
