/*
 * Loads track info for an item into the activity's info fields. Title and file path come from the
 * item; artist, album and genre come from trackInfo, or are empty strings when it is null; file
 * type is always cleared. It then rebuilds the dialog items, marks the info dialog as showing,
 * hides the keyboard and shows dialog id 2, after removing dialog id 3.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoDialogCallback implements InfoCallback {

   final AudioplayerActivity outer;

   /**
    * The item whose info is shown
    */
   final AudioItem item;

   TrackInfoDialogCallback (final AudioplayerActivity outer, AudioItem item) {
      
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      outer.removeDialog(3);

      AudioplayerActivity.teardownInfoDialog(outer);
      outer.infoTitle = item.title;

      if (trackInfo != null) {
         outer.infoArtist = trackInfo.artist;
         outer.infoAlbum = trackInfo.album;
         outer.infoGenre = trackInfo.genre;
      
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }
      
      outer.infoFileType = "";
      
      outer.infoFilePath = item.filePath;

      AudioplayerActivity.createInfoDialogItems(outer);
      outer.infoDialogShowing = true;
      AudioplayerActivity.hideKeyboard(outer);
      // Show the info dialog
      outer.showDialog(2);
   }
}
