/*
 * A callback that replaces the open dialog 3 with the track-info dialog 2 for the captured item.
 * It clears the old dialog state and takes the title and description from the item. Artist, album
 * and year come from the loaded details, or are left blank when the details are null. It blanks
 * the stream field, refreshes the views, sets the showing flag, prepares the dialog and shows it.
 */
package com.cyrevik.souratealmulk;

final class Audio30923$17 implements DialogCallback
{
   final  Audio30923  outer;

   final  AudioItem 	val$item;

   Audio30923$17(final Audio30923 audio30923, final AudioItem audioitem)
   {
      super();

      this.outer 	   = audio30923;
      this.val$item = audioitem;
   }

   @Override
   public final void onInfoLoaded(final TrackInfo songDetails)
   {
	   outer.removeDialog(3);
	   outer.resetTrackInfoDialog();

	   outer.trackInfoTitle = val$item.title;

      if (songDetails != null)
      {
    	  outer.trackInfoArtist = songDetails.artist;
    	  outer.trackInfoAlbum  = songDetails.album;
    	  outer.trackInfoYear   = songDetails.year;
      }
      else
      {
    	  outer.trackInfoArtist = "";
    	  outer.trackInfoAlbum  = "";
    	  outer.trackInfoYear   = "";
      }

      outer.trackInfoShoutcast  = "";
      outer.trackInfoDescription= val$item.description;

      outer.updateTrackInfoViews();

      outer.showingTrackInfo = true;

      // The dialog is prepared only after every field and view has been set, so it opens already
      // showing the new values.
      outer.prepareTrackInfoDialog();

      outer.showDialog(2);
   }
}
