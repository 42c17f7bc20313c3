/*
 * Fills the owner's track-info fields from the AudioItem alone, using its title and fileName and
 * blanking artist, album, genre and comment. It removes dialog 3 and shows dialog 2, with calls to
 * access$5300 before the fields are set and to access$5100 and access$5500 after.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoApplyRunnable implements Runnable
{

    TrackInfoApplyRunnable(Audioplayer_1597234065_2fcbf15b59 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1597234065_2fcbf15b59.access$5300(owner);
        // Does the same as TrackInfoCallback does when it receives a null TrackInfo.
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoFileName = audioItem.fileName;
        Audioplayer_1597234065_2fcbf15b59.access$5100(owner);
        owner.trackInfoShown = true;
        Audioplayer_1597234065_2fcbf15b59.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1597234065_2fcbf15b59 owner;
    final AudioItem audioItem;
}
