/*
 * Runs the failure path of a track-info lookup. It clears the owner's pending task and item, keeps
 * only the item's own title and description with every other track-info field blank, and then
 * shows dialog 2.
 */
package com.cyrevik.souratealmulk;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final com.cyrevik.souratealmulk.Audio30928 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    TrackInfoErrorRunnable(Audio30928 audio30928, AudioItem audioitem)
    {
        this$0 = audio30928;
        val$item = audioitem;
    }
}
