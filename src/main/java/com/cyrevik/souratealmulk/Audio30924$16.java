/*
 * A listener for one captured item. It passes a fetched stream metadata result to the activity's
 * showTrackInfo. On error code -3 or -1 it stores the message in the activity's lastBadHtml, and
 * it ignores every other code.
 */
package com.cyrevik.souratealmulk;

final class Audio30924$16 implements MetadataFetchTask.DownloadListener
{
   final  Audio30924 outer;

   final AudioItem val$item;

   Audio30924$16(final Audio30924 audio30924, final AudioItem audioitem)
   {
      super();
      this.outer = audio30924;
      this.val$item = audioitem;
   }

   @Override
   public final void onResult(final ShoutcastInfo info)
   {
      outer.showTrackInfo(val$item, info);
   }

   @Override
   public final void onError(final String msg, final int code)
   {
      switch (code)
      {
         case -3:
         case -1:
            outer.lastBadHtml = msg;
            break;
      }
   }
}
