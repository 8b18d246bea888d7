/*
 * Checks the app's custom views by laying them out, drawing them and driving them inside a bare
 * Activity. Native graphics mode is on, so drawing produces real pixels. The scrim layouts are
 * drawn into a bitmap with 10 px insets, and their edge and centre pixels are sampled. The sliding
 * panel's fade is timed by idling the main looper. The divider decoration's offsets are read from
 * a three-row RecyclerView whose Holder asks for dividers.
 */
package com.ElreRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest
{
    /**
     * setup takes the activity to resumed, so views placed in it get attached and laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet attrs(int attr, String value)
    {
        // A one-attribute set, for example insetForeground set to a colour string.
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /** Lays the view out at 100x100, hands it 10 px insets on every side and draws it. */
    private Bitmap drawWithInsets(ViewGroup view)
    {
        // Exactly 100 by 100, so the insets take up the outer 10 px band on each side.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        view.setFitsSystemWindows(true);
        // 10 px on every side, with the system window insets set through the builder.
        view.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 10, 10, 10)).build());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsPaintTheInsetForegroundOverTheInsetsOnly()
    {
        // Opaque red, so sampled pixels compare equal to Color.RED.
        AttributeSet red = attrs(R.attr.insetForeground, "#ffff0000");
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(activity, red),
                new ScrimInsetsLinearLayout(activity, red),
                new ScrimInsetsRelativeLayout(activity, red) };
        for (ViewGroup layout : layouts)
        {
            Bitmap bitmap = drawWithInsets(layout);
            // Each sample lies 5 px in from one edge, inside the 10 px inset band; the centre
            // pixel (50, 50) is outside every band and must not be red.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(5, 50));
            assertEquals(Color.RED, bitmap.getPixel(95, 50));
            assertEquals(Color.RED, bitmap.getPixel(50, 95));
            assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee()
    {
        ScrollingTextView view = new ScrollingTextView(activity);
        // Losing window focus must not take focus from the view; the marquee needs it.
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    @Test
    public void slidingPanelFadesOutOverItsDurationThenHidesUnlessShownAgain()
    {
        // Shown again halfway through its fade, a panel stays shown.
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.slidingPanelDuration, "200"));
        activity.setContentView(panel, new ViewGroup.LayoutParams(100, 100));
        // Hiding starts the fade; the panel stays VISIBLE until it ends.
        panel.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(200, panel.getAnimation().getDuration());
        // At 100 ms, halfway through the 200 ms fade, the panel is shown again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> panel.setVisibility(View.VISIBLE), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Being shown again also stops the fade, so no animation is left.
        assertNull("the fade stopped", panel.getAnimation());

        panel.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 500 ms exceeds the 200 ms fade, so the panel ends up GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void dividerDecorationOffsetsSkipTheHeaderAndPadTheEdges()
    {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new Holder(new View(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                // Three rows: row 0 is taken as the header, row 2 as the last.
                return 3;
            }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        // 300 px high holds all three 50 px rows, so children 0 to 2 are rows 0 to 2.
        activity.setContentView(list, new ViewGroup.LayoutParams(100, 300));
        // Idling runs the pending layout, so the children exist.
        shadowOf(Looper.getMainLooper()).idle();

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect header = new Rect();
        Rect first = new Rect();
        Rect last = new Rect();
        decoration.getItemOffsets(header, list.getChildAt(0), list, null);
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        // The header row gets no offset at all.
        assertEquals(new Rect(), header);
        // The first row below the header gets a top offset of at least twice the padding.
        assertTrue(first.top > 2 * padding - 1);
        // The last row is padded by exactly one padding at the bottom.
        assertEquals(padding, last.bottom);
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware
    {
        Holder(View view)
        {
            super(view);
            // 100 by 50 layout params, giving rows of fixed height.
            view.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
        }

        @Override
        public boolean shouldDivide()
        {
            // Every holder asks for a divider, so only the row's position decides its offsets.
            return true;
        }
    }
}
