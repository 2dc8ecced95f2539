/*
 * Shows dialog 2 in place of dialog 3 with track info built only from the item's title and
 * description. Artist, album, year and Shoutcast fields are blank, and prepareTrackInfo runs
 * before the fields are set.
 */
package com.cyrevik.souratealmulk;

final class Audio30925$18 implements Runnable {
    final Audio30925 outer;
    final AudioItem item;
    
Audio30925$18(
	    Audio30925 outer,
	    AudioItem item
	    ) {
this.outer = outer;
this.item = item;
}

@Override
public final void run() {
outer.removeDialog(
	    3
	    );
outer.resetTrackInfo();
outer.prepareTrackInfo();
outer.trackInfoTitle = item.title;
outer.trackInfoArtist = "";
outer.trackInfoAlbum = "";
outer.trackInfoYear = "";
outer.trackInfoShoutcast = "";
outer.trackInfoDescription
    	= item.description;
outer.refreshTrackInfoFields();
outer.showingTrackInfo = true;
outer.showDialog(
	    2
	    );
}
}
