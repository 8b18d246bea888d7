package com.ElreRio;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** The base of every station screen. CONTRACT STUB: to be completed. */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether a screen's parent can be reached from it. */
    public static class ParentReachabilityChecker
    {
        public ParentReachabilityChecker() { }
        public boolean isReachable(Context context, String style) { return false; }
    }

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) { }
    public void onDelayedAdLoad() { }
    protected void setContentView() { setContentView(R.layout.audio_main); }
    protected void setToolbarTitle(int titleResId) { }
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) { return true; }
}
