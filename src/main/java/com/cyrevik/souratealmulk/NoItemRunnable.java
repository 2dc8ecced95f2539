/*
 * Runs on the Audio30928 screen: it removes that screen's dialog 3 and shows a toast that the
 * track info could not be got.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class NoItemRunnable
    implements Runnable
{

    final com.cyrevik.souratealmulk.Audio30928 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    NoItemRunnable(Audio30928 audio30928)
    {
        this$0 = audio30928;
    }
}
