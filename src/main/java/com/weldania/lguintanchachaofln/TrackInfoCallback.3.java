/*
 * Handles a track-info result for one AudioItem by copying the title and fileName into the owner's
 * info fields. Artist, album and genre come from the TrackInfo, and then the owner's dialogs are
 * switched.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener
{

    TrackInfoCallback(Audioplayer_1597234065_2fcbf15b59 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1597234065_2fcbf15b59.access$5300(owner);
        owner.infoTitle = audioItem.title;
        // A null result blanks artist, album and genre; comment is blanked in every case.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoFileName = audioItem.fileName;
        Audioplayer_1597234065_2fcbf15b59.access$5100(owner);
        // trackInfoShown is set between access$5100 and access$5500, and dialog 2 is shown last.
        owner.trackInfoShown = true;
        Audioplayer_1597234065_2fcbf15b59.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1597234065_2fcbf15b59 owner;
    final AudioItem audioItem;
}
