/*
 * A runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class Audio30923$19 implements Runnable
{
   final Audio30923 outer;

   Audio30923$19(final Audio30923 audio30923)
   {
      super();
      this.outer = audio30923;
   }

   @Override
   public final void run()
   {
	   outer.removeDialog(3);
	   Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
