/*
 * Listener for loading one AudioItem. On success it passes the item and the loaded track to an
 * outer-activity accessor; on error codes -3 and -1 it stores the message.
 */
package com.weldania.lguintanchachaofln;

final class AudioplayerActivity$16 implements TrackLoader.LoadListener
{
    final AudioplayerActivity outer;
    final AudioItem item;


    AudioplayerActivity$16(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onLoaded(LoadedTrack lt)
    {
        AudioplayerActivity.access$3300(outer, item, lt);
    }


    @Override
    public final void onError(String msg, int errorCode)
    {
        // Any other error code is ignored, and errorMessage keeps its earlier value.
        if( errorCode == -3 || errorCode == -1 ) {
            outer.errorMessage = msg;
        }
    }
}
