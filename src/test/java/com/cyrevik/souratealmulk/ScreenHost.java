package com.cyrevik.souratealmulk;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Robolectric leaves to the tests: starts a screen from the launcher intent
 * as Android does.
 */
final class ScreenHost {

    private ScreenHost() {
    }

    static <T extends Activity> T launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
