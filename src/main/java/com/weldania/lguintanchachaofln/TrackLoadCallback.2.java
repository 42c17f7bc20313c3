/*
 * Load listener that passes each loaded track, together with the item it was created for, to the
 * owner's handleLoadedTrack, and records the message of certain load statuses.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackLoader.LoadListener {

    final Audioplayer_1597227360_89cdc8f2c9 owner;
    final AudioItem item;
    
    TrackLoadCallback(Audioplayer_1597227360_89cdc8f2c9 theOwner, AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    
    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        owner.handleLoadedTrack(item, loadedTrack);
    }
    
    @Override
    public final void onLoadStatus(final String message, final int loadType) {
        
        // Only the codes -3 and -1 keep their message
        switch (loadType) {
        // Any other code is ignored, so lastErrorMessage keeps its previous value.
        case -3:
        case -1: {
        	owner.lastErrorMessage = message;
        } break;
        }
    }
}
