package com.ElreRio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no banner and shows no ad; the
 * ad layout stays empty.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /** Would load a banner into the layout; shows none. */
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.removeAllViews();
    }

    /** Would reload ads when a screen restarts; there are none. */
    public static void onActivityRestart()
    {
    }
}
