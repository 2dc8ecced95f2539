package com.cyrevik.souratealmulk;

final class Audio30928$16
    implements ShoutcastInfoLoader.DownloadListener
{

    final com.cyrevik.souratealmulk.Audio30928 this$0;
    final AudioItem val$item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // Hands the item and its received info to the enclosing activity.
        Audio30928.access$3100(this$0, val$item, shoutcastinfo);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 record the text as lastBadHtml. Other failure codes are ignored.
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

    Audio30928$16(Audio30928 audio30928, AudioItem audioitem)
    {
        this$0 = audio30928;
        val$item = audioitem;
    }
}
