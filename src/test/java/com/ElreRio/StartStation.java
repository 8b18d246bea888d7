package com.ElreRio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app on its host here, Robolectric, with the station server stand-in: it opens one
 * station screen, plays its first track, prints what the screen shows and saves a picture of it
 * to target/screen-STATION.png. Run it with
 * mvn -B test -Dtest=StartStation -Dstation=Radio138502 -Dsurefire.failIfNoSpecifiedTests=false
 * The static methods are the host's part of the work: the audio service bound to the screens, the
 * services the screens start handed to their classes, and the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartStation
{
    /** The audio service the screens bind to, one per run. */
    static AudioService audioService;

    /** Every service intent the screens and services started, in order. */
    static final List<Intent> started = new ArrayList<Intent>();

    private static int startId;

    /** Creates the audio service that bindService hands to the screens; the player plays anything. */
    static AudioService startAudioService()
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        started.clear();
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent("com.ElreRio.audio.action.START")));
        return audioService;
    }

    /** Opens a screen as the launcher would, or with the given intent, and lets it settle. */
    static ActivityController<? extends Activity> open(Class<? extends Activity> screen, Intent intent)
    {
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and the started services until neither has work left. */
    static void settle()
    {
        for (int round = 0; round < 50 && runOnce(); round++)
            ;
    }

    /** Settles, and keeps waiting for background work until the condition holds or time runs out. */
    static boolean settleUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            settle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** One round: idles the main looper, then hands every started service intent to its service. */
    @SuppressWarnings("unchecked")
    private static boolean runOnce()
    {
        shadowOf(Looper.getMainLooper()).idle();
        boolean worked = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            worked = true;
            started.add(intent);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (audioService != null && name.equals(AudioService.class.getName()))
            {
                audioService.onStartCommand(intent, 0, ++startId);
            }
            else if (name.endsWith("_PlaylistManager"))
            {
                try
                {
                    Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return worked;
    }

    /** The actions of the started intents, in order. */
    static List<String> startedActions()
    {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : started)
            actions.add(intent.getAction());
        return actions;
    }

    static RecyclerView recycler(Activity activity)
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static AudioListAdapter adapter(Activity activity)
    {
        return (AudioListAdapter) recycler(activity).getAdapter();
    }

    /** The view of a row, scrolled into sight. */
    static View row(Activity activity, int position)
    {
        RecyclerView recycler = recycler(activity);
        recycler.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    static String text(Activity activity, int id)
    {
        TextView view = (TextView) activity.findViewById(id);
        return view != null ? String.valueOf(view.getText()) : null;
    }

    static boolean shown(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** What the screen shows, in words. */
    static String describe(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getTitle()).append('\n');
        AudioListAdapter adapter = adapter(activity);
        int rows = adapter != null ? adapter.getItemCount() : 0;
        out.append("Rows: ").append(rows).append('\n');
        for (int i = 0; i < rows; i++)
        {
            AudioItem item = adapter.getItem(i);
            View row = row(activity, i);
            out.append(row != null && row.isActivated() ? " > " : "   ").append(i).append(". ")
                    .append(item.title).append(" - ").append(item.description)
                    .append(" [").append(item.type).append(' ').append(item.uri).append("]\n");
        }
        out.append("Controls: play ").append(shown(activity, R.id.play) ? "shown" : "hidden")
                .append(", pause ").append(shown(activity, R.id.pause) ? "shown" : "hidden")
                .append(", stop ").append(shown(activity, R.id.stop) ? "shown" : "hidden").append('\n');
        out.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n');
        out.append("Time: ").append(text(activity, R.id.time_current)).append('\n');
        if (audioService != null)
            out.append("Audio service: ").append(audioService.getPlaybackState()).append('\n');
        return out.toString();
    }

    /** Draws the whole window, action bar included, into a PNG file. */
    static File savePicture(Activity activity, File file) throws Exception
    {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void run() throws Exception
    {
        String station = System.getProperty("station", "Radio138502");
        StationServer server = StationServer.start(StationServer.DEFAULT_PORT);
        try
        {
            startAudioService();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("com.ElreRio." + station);
            Activity activity = open(screen, null).get();
            settleUntil(() -> adapter(activity) != null && adapter(activity).getItemCount() > 0, 10000);
            System.out.println("Opened " + station + ":\n" + describe(activity));

            row(activity, 0).performClick();
            settleUntil(() -> audioService.isPlaying(), 10000);
            System.out.println("After a tap on the first track:\n" + describe(activity));

            File picture = savePicture(activity, new File("target/screen-" + station + ".png"));
            System.out.println("Picture of the screen: " + picture.getAbsolutePath());
            assertTrue("the first track plays", audioService.isPlaying());
        }
        finally
        {
            server.stop();
        }
    }
}
