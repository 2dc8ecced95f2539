/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * fetched.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class Audio30932$19 implements java.lang.Runnable {
    final Audio30932 this$0;

    Audio30932$19(Audio30932 audio30932) {
        this.this$0 = audio30932;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
