/*
 * Receives TrackDetails for one AudioItem and fills the owner's info fields before showing dialog
 * 2 in place of dialog 3. Title and description always come from the item; artist, album and year
 * come from the details.
 */
package com.cyrevik.souratealmulk;

final class Audio30930TrackDetailsCallback implements TrackDetailsListener {
    final Audio30930 owner;
    final AudioItem item;

    Audio30930TrackDetailsCallback( Audio30930 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails( TrackDetails trackDetails ) {
        this.owner.removeDialog( 3 );
        Audio30930.access$5100( this.owner );
        this.owner.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year shown empty.
        if ( trackDetails != null ) {
            this.owner.infoArtist = trackDetails.artist;
            this.owner.infoAlbum = trackDetails.album;
            this.owner.infoYear = trackDetails.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audio30930.access$4900( this.owner );
        this.owner.trackInfoShown = true;
        // Here access$5300 runs after the fields are filled and after access$4900, while
        // Audio30930ShowTrackInfoTask calls it before both.
        Audio30930.access$5300( this.owner );
        this.owner.showDialog( 2 );
        return;
    }
}
