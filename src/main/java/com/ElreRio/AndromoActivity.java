package com.ElreRio;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every station screen. It sets the content view before the screen's own onCreate
 * body runs, sets up the action bar of the AppCompat theme, and tells the screen its toolbar
 * colours once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether a screen's parent can be reached from it. */
    public static class ParentReachabilityChecker
    {
        public ParentReachabilityChecker() { }

        /** True only for a screen that names at least one parent activity. */
        public boolean isReachable(Context context, String style)
        {
            if (!(context instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screens look their views up right after super.onCreate returns.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // Up is offered only when the screen has a parent to go to.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate has inflated its controls by now. -1 for both colours keeps the
        // layout's own background and lets the screen take its icon colour from the theme.
        onToolbarSwatchReady(-1, -1);
    }

    /** Called once the toolbar colours are known; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) { }

    /** Called when an ad may be loaded again. */
    public void onDelayedAdLoad() { }

    /** Sets the screen's layout; called from onCreate. */
    protected void setContentView() { setContentView(R.layout.audio_main); }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu: the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
