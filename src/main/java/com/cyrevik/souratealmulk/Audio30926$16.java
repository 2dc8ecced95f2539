/*
 * Receives the result of a metadata fetch for one item on behalf of its owner: stream info is
 * passed on to be shown with that item, and some error codes keep the received response.
 */
package com.cyrevik.souratealmulk;

final class Audio30926$16 implements MetadataFetchTask.DownloadListener {
   Audio30926$16(Audio30926 owner, AudioItem item) {
      super();
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only these error codes keep the response that was received
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
         break;
      default:
         break;
      }

   }

   final Audio30926 owner;
   final AudioItem item;
}
