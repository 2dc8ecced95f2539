/*
 * Handles a track-info result for one item. It closes dialog 3, hides the refresh icon, fills the
 * owner's track-info fields from the item and the result, redraws the views and the list, and then
 * opens dialog 2.
 */
package com.cyrevik.souratealmulk;

final class Audio30926$17 implements DialogCallback {
   Audio30926$17(Audio30926 owner, AudioItem item) {
      super();
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.hideRefreshIcon();
      this.owner.trackInfoTitle = this.item.title;
      // A null result sets artist, album and year to empty strings, so none of these fields is
      // null when the views are updated.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.refreshAdapter();
      this.owner.showDialog(2);
   }

   final Audio30926 owner;
   final AudioItem item;
}
