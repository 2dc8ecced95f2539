/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class Audio30929ErrorToastTask implements Runnable {
    final Audio30929 owner;

    Audio30929ErrorToastTask( Audio30929 owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        return;
    }
}
