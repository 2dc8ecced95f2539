/*
 * Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying the track info could
 * not be fetched.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class Audio30927$19 implements Runnable {
   Audio30927$19(Audio30927 owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio30927 owner;
}
