package com.cyrevik.souratealmulk;

import android.content.Context;

/**
 * The app's name, for the text the screens share when there is nothing else to name.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The app has one theme, index 0. */
    public static int getDefaultThemeIndex(Context context) {
        return 0;
    }

    /** The display name that goes with a theme: the app's label. */
    public static String getThemeName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
