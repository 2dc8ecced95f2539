/*
 * Callback that fills the enclosing activity's track-info fields for one audio item when a
 * TrackInfo arrives, then swaps dialog 3 for dialog 2. Title and description always come from the
 * item; artist, album and year come from the TrackInfo.
 */
package com.cyrevik.souratealmulk;

final class Audio30932$17 implements DialogCallback {
    final AudioItem val$a;
    final Audio30932 this$0;

    Audio30932$17(Audio30932 audio30932, AudioItem audioItem) {
        this.this$0 = audio30932;
        this.val$a = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio30932.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio30932.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio30932.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
