/*
 * When track info arrives for one AudioItem, closes dialog 3, clears the pending request, fills
 * the activity's info fields from the item and the result, and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597227424_390ab34151$17
        implements TrackInfoListener
{
    final Audioplayer_1597227424_390ab34151 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null result leaves artist, album and genre empty; title and description always come
        // from the item, and the comment is always cleared.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // The fields are all set before applyTrackInfo and prepareTrackInfoDialog run, and both
        // run before dialog 2 is shown.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1597227424_390ab34151$17(Audioplayer_1597227424_390ab34151 audiomanager, AudioItem audioitem)
    {
        activity = audiomanager;
        item = audioitem;
    }
}
