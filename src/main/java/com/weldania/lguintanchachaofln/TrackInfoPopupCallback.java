package com.weldania.lguintanchachaofln;

/**
 * Passes TrackInfoLoader results for one item to the activity's popup.
 */
final class TrackInfoPopupCallback implements TrackInfoLoader.FetchCallback {

   final AudioplayerActivity outer;

   /**
    * The item whose info is shown
    */
   final AudioItem item;

   TrackInfoPopupCallback (final AudioplayerActivity outer, AudioItem item) {
     
	  	this.outer = outer;
	  	this.item = item;
   }

   /**
    * Track information was successfully loaded
    */
   @Override
   public final void onTrackLoaded(TrackInfo2 trackInfo) {
      AudioplayerActivity.updatePopup(outer, item, trackInfo);
   }

   /**
    * There was an error retrieving the track info
    * 
    * @param message the error message
    * @param code    the error code
    */
   @Override
   public final void onError(String message, int code) {
      
      // Only codes -3 and -1 store the message. Other codes leave trackInfoError unchanged.
      if ((code == -3) || (code == -1)) {
         outer.trackInfoError = message;
      }
   }
}
