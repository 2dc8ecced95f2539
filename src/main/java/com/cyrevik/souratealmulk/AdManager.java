package com.cyrevik.souratealmulk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad space
 * of a screen hidden, so the screens run without it.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
