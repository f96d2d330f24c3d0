/*
 * Static helpers that resolve colour and style attributes, either from a context's theme or from a
 * Theme built by themeFor. themeRes finds the style an attribute names, and themeFor turns that
 * style into a Theme. primaryOf and tintedWith then read colours from that Theme.
 */
package com.sydetia.DJsodasweet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour an attribute of the context's theme resolves to; 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // With references followed, a literal colour arrives in data; otherwise the resolved value
        // names a resource, such as a colour state list, which is read through ContextCompat.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The theme (style) resource an attribute refers to; 0 when unset. */
    public static int themeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so data holds the style's resource id itself rather
        // than the style's contents.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    public static Resources.Theme themeFor(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    public static int primaryOf(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour halfway to the theme's primary text colour, so an idle icon stands apart from the
     * same icon in that colour.
     */
    public static int tintedWith(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int text;
        try {
            text = a.getColor(0, color);
        } finally {
            a.recycle();
        }
        // Each channel is averaged with integer division, so blue 0xFF0000FF with white text gives
        // (255,127,127,255). When the theme lacks textColorPrimary, the colour itself is the
        // fallback and comes back unchanged.
        return Color.argb((Color.alpha(color) + Color.alpha(text)) / 2,
                (Color.red(color) + Color.red(text)) / 2,
                (Color.green(color) + Color.green(text)) / 2,
                (Color.blue(color) + Color.blue(text)) / 2);
    }
}
