/*
 * Handles the result of a track-info lookup for a local item: it clears the owner's pending task
 * and item, fills the owner's track-info fields from the result or with empty strings, and shows
 * dialog 2. Every other callback here does nothing.
 */
package com.cyrevik.souratealmulk;

final class LocalTrackInfoCallback
    implements AdvancedLoadHandler
{

    final com.cyrevik.souratealmulk.Audio30928 this$0;
    final AudioItem val$item;

    @Override
    public final void onReceived(Object result, String url)
    {
        // The result is cast without a check, so a non-null value that is not a TrackInfo throws
        // ClassCastException here, before any owner state is touched.
        TrackInfo trackinfo = (TrackInfo) result;
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still leads to the dialog being shown, with artist, album and year blanked
        // so values from an earlier item do not linger.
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
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    public final void onCommitted() {}
    public final void onContent(String url) {}
    public final void onContent(String url, boolean canHandle) {}
    public final void onDownloadStart() {}
    public final void onDownloadEnd() {}
    public final void onReceived(ShoutcastInfo result, String url) {}

    LocalTrackInfoCallback(Audio30928 audio30928, AudioItem audioitem)
    {
        this$0 = audio30928;
        val$item = audioitem;
    }
}
