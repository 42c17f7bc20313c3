/*
 * Fills the activity's info fields for an item using only its title and file path, with artist,
 * album, genre and file type set to empty strings. It then rebuilds the dialog items, marks the
 * info dialog as showing and shows dialog id 2, after removing dialog id 3 and hiding the
 * keyboard.
 */
package com.weldania.lguintanchachaofln;

final class InfoDialogRunnable implements Runnable {

   final AudioplayerActivity outer;

   /**
    * The item whose info is shown
    */
   final AudioItem item;

   InfoDialogRunnable (final AudioplayerActivity outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);

      AudioplayerActivity.teardownInfoDialog(outer);
      AudioplayerActivity.hideKeyboard(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoFileType = "";
      outer.infoFilePath = item.filePath;
      AudioplayerActivity.createInfoDialogItems(outer);
      outer.infoDialogShowing = true;
      // Show the info dialog
      outer.showDialog(2);
   }
}
