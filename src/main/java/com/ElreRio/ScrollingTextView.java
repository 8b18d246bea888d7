/*
 * A TextView that always claims focus and ignores focus loss, so behaviour tied to focus, such as
 * a marquee, keeps running.
 */
package com.ElreRio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @see android.view.View#isFocused
     */
    @Override
    public boolean isFocused() {
        // Answering true at all times makes TextView act as focused even when another view holds
        // focus.
        return true;
    }

    /**
     * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Loss of focus never reaches TextView, so nothing tied to focus is stopped; gains pass
        // through as usual.
        if(focused) {
            super.onFocusChanged(focused,direction,previouslyFocusedRect);
        }
    }

    /**
     * @see android.view.View#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus is treated the same way: only gains reach the superclass.
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
