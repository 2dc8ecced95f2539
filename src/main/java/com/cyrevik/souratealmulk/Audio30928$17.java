package com.cyrevik.souratealmulk;

final class Audio30928$17
    implements DialogCallback
{

    final com.cyrevik.souratealmulk.Audio30928 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
        // year empty. The shoutcast field is always cleared on this path.
        this$0.removeDialog(3);
        Audio30928.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio30928.access$4900(this$0);
        // The flag is set before showDialog(2) so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        Audio30928.access$5300(this$0);
        this$0.showDialog(2);
    }

    Audio30928$17(Audio30928 audio30928, AudioItem audioitem)
    {
        this$0 = audio30928;
        val$item = audioitem;
    }
}
