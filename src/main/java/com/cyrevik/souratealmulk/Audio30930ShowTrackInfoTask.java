/*
 * Runnable that closes dialog 3, fills the owner's track-info fields from the AudioItem alone and
 * then shows dialog 2.
 */
package com.cyrevik.souratealmulk;

final class Audio30930ShowTrackInfoTask implements Runnable {
    final Audio30930 owner;
    final AudioItem item;

    Audio30930ShowTrackInfoTask( Audio30930 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );
        Audio30930.access$5100( this.owner );
        Audio30930.access$5300( this.owner );
        this.owner.infoTitle = this.item.title;
        // Only title and description come from the item, so artist, album, year and comment are
        // blanked; otherwise values from an earlier track would still show.
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audio30930.access$4900( this.owner );
        this.owner.trackInfoShown = true;
        this.owner.showDialog( 2 );
        return;
    }
}
