/*
 * Receives the result of fetching one AudioItem for an Audioplayer_1597234065_2fcbf15b59. A loaded
 * track is passed, together with the item, to the owner's access$3300, and some load errors are
 * recorded on the owner.
 */
package com.weldania.lguintanchachaofln;

final class AudioItemCallback implements TrackFetcher.FetchCallback
{

    AudioItemCallback(Audioplayer_1597234065_2fcbf15b59 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 store the message in the owner's lastErrorMessage; any other code
        // is ignored.
        if(i == -3 || i == -1)
            owner.lastErrorMessage = s;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        Audioplayer_1597234065_2fcbf15b59.access$3300(owner, audioItem, loadedtrack);
    }

    final Audioplayer_1597234065_2fcbf15b59 owner;
    final AudioItem audioItem;
}
