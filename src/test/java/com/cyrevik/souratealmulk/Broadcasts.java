/*
 * Test helper that registers itself in its constructor for the given actions and keeps every
 * matching intent in arrival order. last scans them for the latest intent with a given action.
 */
package com.cyrevik.souratealmulk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {

    /**
     * A copy-on-write list lets last iterate while onReceive appends and tests clear it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category of an intent must appear in the filter, so without this line intents sent
        // with CATEGORY_DEFAULT would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of that action, or null. */
    Intent last(String action) {
        // Keeps overwriting found, so the result is the latest match, or null when there is none.
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
