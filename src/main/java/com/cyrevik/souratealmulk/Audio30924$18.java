/*
 * A runnable that shows the track-info dialog for the captured item when no details are available.
 * It fills in only the title and description, and blanks the artist, album, year and stream
 * fields. It prepares the dialog before setting the fields, then refreshes the views, sets the
 * showing flag and shows dialog 2.
 */
package com.cyrevik.souratealmulk;

final class Audio30924$18 implements Runnable
{
   final Audio30924 outer;

   final AudioItem val$item;

   Audio30924$18(final Audio30924 audio30924, final AudioItem audioitem)
   {
      super();
      this.outer 		= audio30924;
      this.val$item  = audioitem;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.resetTrackInfoDialog();
      outer.prepareTrackInfoDialog();

      outer.trackInfoTitle = val$item.title;
      outer.trackInfoArtist= "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear   = "";
      outer.trackInfoShoutcast= "";
      outer.trackInfoDescription= val$item.description;

      outer.updateTrackInfoViews();

      outer.showingTrackInfo = true;

      outer.showDialog(2);
   }
}
