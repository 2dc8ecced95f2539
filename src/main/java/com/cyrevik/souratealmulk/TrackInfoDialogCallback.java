/*
 * When track info has loaded, this callback closes the progress dialog and fills the owner's
 * track-info fields from the item and the result, then shows the track info dialog. Every field,
 * including the adjustment and fit calls, is set before showDialog runs.
 */
package com.cyrevik.souratealmulk;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio30931 owner;
	final AudioItem item;
	
	
	
	TrackInfoDialogCallback(final Audio30931 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) {
		// 3: progress dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			// A null result still opens the dialog, with empty artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.adjustTrackInfo();
		owner.showingTrackInfo = true;
		owner.fitTrackInfo();
		owner.showDialog(2);
	}
	
}
