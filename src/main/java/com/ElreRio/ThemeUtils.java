package com.ElreRio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the toolbar colours from the theme that the toolbar_theme attribute names. */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id that the attribute holds in the context's theme, or 0. */
    public static int resolveAttribute(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of that style: the colour of the toolbar's icons and title, or -1
     * when it has none. Opaque white is returned without its alpha, so that it stays apart from -1.
     */
    public static int getThemeStyle(Context context, int styleResId)
    {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{ android.R.attr.textColorPrimary });
        try
        {
            int color = a.getColor(0, -1);
            return color == -1 && a.hasValue(0) ? 0x00FFFFFF : color;
        }
        finally
        {
            a.recycle();
        }
    }

    /** The icon colour for a style colour: the colour itself, fully opaque. */
    public static int getIconColor(int styleColor)
    {
        return styleColor | 0xFF000000;
    }

    /** The accent colour for a style colour: the style colour, or the fallback when it has none. */
    public static int getAccentColor(int styleColor, int fallback)
    {
        return styleColor != -1 ? styleColor | 0xFF000000 : fallback;
    }
}
