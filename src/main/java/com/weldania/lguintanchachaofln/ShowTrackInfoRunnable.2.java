/*
 * Runnable that sets the owner's track-info title and path from the audio item and leaves artist,
 * album, genre and notes empty. It removes dialog 3 and both activity indicators, refreshes the
 * album art, and then shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackInfoRunnable implements Runnable {
    
    final Audioplayer_1597227360_89cdc8f2c9 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audioplayer_1597227360_89cdc8f2c9 theOwner, 
            AudioItem audioItem) {
        owner = theOwner;
        item = audioItem;
    }
    
    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.removeGetTrackInfoActivityIndicator();
        owner.removeSearchActivityIndicator();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoNotes = "";
        owner.trackInfoPath = item.path;
        owner.updateCurrentTrackAlbumArt();
        
        // The ready flag is set before showDialog(2) is called.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
