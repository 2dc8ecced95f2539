package com.cyrevik.souratealmulk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style resource a theme attribute points to, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context themed with that style. */
    public static Context getThemeStyle(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The style's primary text and icon colour. */
    public static int getStyleColor(Context style) {
        return getThemeColor(style, android.R.attr.textColorPrimary);
    }

    /** The style's secondary (inactive) text colour, or the fallback when it has none. */
    public static int mixColor(Context style, int fallback) {
        TypedArray array = style.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    /** A colour attribute of the context's theme (0 when the theme has none). */
    public static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
