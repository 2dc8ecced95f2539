/*
 * Shows the track-info dialog for one item when there are no fetched details. Only the title and
 * description come from the item, and the artist, album, year and shoutcast fields are set to
 * empty strings.
 */
package com.cyrevik.souratealmulk;

final class Audio30927$18 implements Runnable {
   Audio30927$18(Audio30927 owner, AudioItem item) {
      super();
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.hideRefreshMenuItem();
      this.owner.refreshPlaylistAdapter();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // All fields are set before this call so the views show the new values.
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio30927 owner;
   final AudioItem item;
}
