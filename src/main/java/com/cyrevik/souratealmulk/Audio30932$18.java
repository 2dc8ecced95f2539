/*
 * Runnable that opens dialog 2 for one audio item using only what the item itself holds. It
 * removes dialog 3, takes the title and description from the item, clears the artist, album, year
 * and Shoutcast fields to empty strings and sets showingTrackInfo before showing the dialog.
 */
package com.cyrevik.souratealmulk;

final class Audio30932$18 implements java.lang.Runnable {
    final AudioItem val$a;
    final Audio30932 this$0;

    Audio30932$18(Audio30932 audio30932, AudioItem audioItem) {
        this.this$0 = audio30932;
        this.val$a = audioItem;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Audio30932.access$5100(this.this$0);
        Audio30932.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio30932.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
