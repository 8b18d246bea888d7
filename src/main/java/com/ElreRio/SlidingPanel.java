/*
 * A LinearLayout that fades out instead of disappearing at once when it is hidden. Calling
 * setVisibility(GONE) on a visible panel starts a fade animation loaded from a resource. The
 * fade's length comes from a styleable attribute, with 300 ms as the default. When the fade ends,
 * the listener calls setVisibility(GONE) again, and the animating flag sends that second call down
 * the direct path. SavedState carries a single int through a Parcel.
 */
package com.ElreRio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout 
{
    /**
     * Fade length in milliseconds; the constructor replaces it with index 0 of the SlidingPanel
     * styleable, if that attribute is set.
     */
    private int duration = 300;
    /**
     * True only while a hide fade is running. It tells the listener to finish the hide and keeps a
     * repeated GONE call from restarting the fade.
     */
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet set) {
        super(context, set);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.SlidingPanel, 0, 0);
        duration = obtainStyledAttributes.getInt(0, 300);
        obtainStyledAttributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The attribute duration is applied after loading, so it overrides any duration set in the
        // animation resource.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Hiding a shown panel fades it out first; the animation listener hides it when the fade ends.
     * Any other change stops a running fade.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.GONE && getVisibility() == View.VISIBLE && !animating) {
            animating = true;
            startAnimation(fadeAnimation);
            return;
        }
        // The flag is cleared before clearAnimation, so an end callback that comes after this
        // point does not hide the panel.
        animating = false;
        clearAnimation();
        super.setVisibility(visibility);
    }

    /**
     * Sets the panel to GONE when its fade ends, so it stops taking layout space; a fade stopped
     * by another change leaves the panel as that change set it.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            if (animating)
                SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {
        /**
         * Written after the base state and read back in the same order by the Parcel constructor;
         * the two orders must match.
         */
        int a;

        private SavedState(final Parcel parcel) {
            super(parcel);
            a = parcel.readInt();
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int n) {
            super.writeToParcel(parcel, n);
            parcel.writeInt(a);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
		
    }
}
