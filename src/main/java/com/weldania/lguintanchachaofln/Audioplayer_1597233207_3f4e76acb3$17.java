/*
 * Callback that fills the activity's track fields from the AudioItem and the received TrackInfo.
 * It first removes dialog 3 and calls access$5300. After the fields are set it calls access$5100,
 * sets showTrackInfo, calls access$5500 and finally shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233207_3f4e76acb3$17 implements TrackInfoListener
{
    final Audioplayer_1597233207_3f4e76acb3 outer;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1597233207_3f4e76acb3.access$5300(outer);
        outer.trackTitle = item.title;
        // With null info, artist, album and genre are set to empty strings instead of keeping
        // values from an earlier track.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment is cleared in both cases, since TrackInfo supplies none here.
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1597233207_3f4e76acb3.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1597233207_3f4e76acb3.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1597233207_3f4e76acb3$17(Audioplayer_1597233207_3f4e76acb3 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
