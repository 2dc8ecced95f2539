/*
 * Closes the progress dialog and shows a long toast saying track info could not be got, with the
 * owner as the context.
 */
package com.cyrevik.souratealmulk;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio30931 owner;
	
	
	
	UnableToGetTrackInfoRunnable(final Audio30931 owner) {
		this.owner = owner;
	}
	
	
	
	@Override
	public final void run() {
		// 3: progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
