/*
 * Shows the track info dialog for the item without fetched details: the progress dialog is closed,
 * the title and description come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.cyrevik.souratealmulk;

final class TrackInfoRunnable implements Runnable {
	final Audio30931 owner;
	final AudioItem item;
	
	
	
	TrackInfoRunnable(final Audio30931 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	
	@Override
	public final void run() {
		// 3: progress dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.hideProgress();
		// Here fitTrackInfo runs before the fields are filled and before adjustTrackInfo.
		owner.fitTrackInfo();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.adjustTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
