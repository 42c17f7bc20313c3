/*
 * Shows the track info dialog for one AudioItem with only its title and description, in the same
 * steps that Audioplayer_1597227424_390ab34151$17 takes when no track info comes back.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597227424_390ab34151$18
        implements Runnable
{
    final Audioplayer_1597227424_390ab34151 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.infoTitle = item.title;
        // Artist, album, genre and comment are cleared so values from an earlier item don't show.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1597227424_390ab34151$18(Audioplayer_1597227424_390ab34151 audiomanager, AudioItem audioitem)
    {
        activity = audiomanager;
        item = audioitem;
    }
}
