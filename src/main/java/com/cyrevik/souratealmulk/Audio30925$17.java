/*
 * When a track-info lookup returns, removes dialog 3, fills the outer activity's track-info fields
 * from the item and the metadata, refreshes and prepares them, then shows dialog 2.
 */
package com.cyrevik.souratealmulk;

final class Audio30925$17 implements DialogCallback {
    final Audio30925 outer;
    final AudioItem item;
    
Audio30925$17(
	    Audio30925 outer,
	    AudioItem item
	    ) {
this.outer = outer;
this.item = item;
}

/** {@inheritDoc} */
@Override
public final void onResult(TrackInfo meta) {
outer.removeDialog(
	    3
	    );
outer.resetTrackInfo();
outer.trackInfoTitle = item.title;
if (meta
	!= null) {
	outer.trackInfoArtist
	    	= meta
	    	.artist;
	outer.trackInfoAlbum
	    	= meta
	    	.album;
	outer.trackInfoYear
	    	= meta
	    	.year;
	}
else {
	outer.trackInfoArtist
	    	= "";
	outer.trackInfoAlbum
	    	= "";
	outer.trackInfoYear
	    	= "";
	}
outer.trackInfoShoutcast
    	= "";
outer.trackInfoDescription
    	= item.description;
outer.refreshTrackInfoFields();
outer.showingTrackInfo
    	= true;
outer.prepareTrackInfo();
outer.showDialog(
	    2
	    );
}
}
