/*
 * Receives web track-info results for an item and hands them to the owner's showTrackInfo.
 * Failures with code -1 or -3 store the given url string in the owner's lastBadHtml, and other
 * codes are ignored.
 */
package com.cyrevik.souratealmulk;

final class WebTrackInfoCallback
    implements AdvancedLoadHandler
{

    final com.cyrevik.souratealmulk.Audio30928 this$0;
    final AudioItem val$item;

    @Override
    public final void onReceived(ShoutcastInfo shoutcastinfo, String url)
    {
        // This compares by reference against ShoutcastInfo.empty(). A match only records the url
        // through onFailure; execution then falls through, so showTrackInfo still receives the
        // empty info.
        if (shoutcastinfo == ShoutcastInfo.empty())
        {
            onFailure(url, -1);
        }
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    public final void onCommitted() {}
    public final void onContent(String url) {}
    public final void onContent(String url, boolean canHandle) {}
    public final void onDownloadStart() {}
    public final void onDownloadEnd() {}
    public final void onReceived(Object result, String url) {}

    public final void onFailure(String s, int i)
    {
        switch (i)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        default:
            break;
        }
    }

    WebTrackInfoCallback(Audio30928 audio30928, AudioItem audioitem)
    {
        this$0 = audio30928;
        val$item = audioitem;
    }
}
