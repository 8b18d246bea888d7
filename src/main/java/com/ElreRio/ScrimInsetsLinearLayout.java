/*
 * A LinearLayout that paints a drawable over the edge strips covered by system window insets,
 * reading the same ScrimInsetsFrameLayout styleable as the frame variant. fitSystemWindows stores
 * the insets and enables drawing when a drawable exists, and draw fills the four strips over the
 * children.
 */
package com.ElreRio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect scrimBounds;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrimBounds = new Rect();
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Index 0 of the styleable holds the scrim drawable; drawing is off until fitSystemWindows
     * supplies insets.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);
        if (a == null) return;

        scrimDrawable = a.getDrawable(0);

        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting the canvas by the scroll offset pins the strips to the view's edges rather
            // than to its scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips run from the bottom of the top strip to the top of the bottom strip:
            // height 1920 with insets top 63 and bottom 126 gives y 63 to 1794, so corners are
            // painted once.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(
                    width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so the caller's Rect can change without affecting draw; returning true
        // consumes the insets, so children are not offset by them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as callback lets the drawable request redraws of this view; detaching clears
        // it so the drawable stops referring to the view.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
