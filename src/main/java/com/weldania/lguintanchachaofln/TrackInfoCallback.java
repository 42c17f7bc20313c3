/*
 * Listener that removes dialog 3 and the activity indicators when track info arrives. It copies
 * the item's title and path onto the owner, plus artist, album and genre when a TrackInfo was
 * given, refreshes the album art and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1597227360_89cdc8f2c9 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audioplayer_1597227360_89cdc8f2c9 theOwner, AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {

        owner.removeDialog(3);
        owner.removeGetTrackInfoActivityIndicator();

        owner.trackInfoTitle = item.title;
        
        // A null TrackInfo still shows dialog 2, with artist, album and genre set empty rather
        // than left over from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoGenre = info.genre;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            }
        
        owner.trackInfoNotes = "";
        owner.trackInfoPath = item.path;
        owner.updateCurrentTrackAlbumArt();
        
        owner.trackInfoReady = true;
        owner.removeSearchActivityIndicator();

        owner.showDialog(2);
    }
}
