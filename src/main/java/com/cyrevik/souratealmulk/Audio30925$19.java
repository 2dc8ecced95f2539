/*
 * Removes dialog 3 and shows a long toast reporting that the track info could not be fetched.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class Audio30925$19 implements Runnable {
    final Audio30925 outer;
    
Audio30925$19(
	    Audio30925 outer
	    ) {
this.outer = outer;
}

@Override
public final void run() {
outer.removeDialog(
	    3
	    );
Toast.makeText(outer, R
	    .string
	    .unable_to_get_track_info,
	    Toast.LENGTH_LONG
	    ).show();
}
}
