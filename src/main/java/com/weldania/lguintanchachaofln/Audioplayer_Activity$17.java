/*
 * Fills the activity's track-info fields from a fetched TrackInfo and the AudioItem, then shows
 * dialog 2 in place of dialog 3.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_Activity$17
    implements TrackInfoListener
{

    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_Activity.access$5300(outer);
        // Title and path always come from the AudioItem, never from the TrackInfo.
        outer.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings instead.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_Activity.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_Activity.access$5500(outer);
        outer.showDialog(2);
    }
}
