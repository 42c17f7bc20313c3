/*
 * Fills the activity's detail fields for one AudioItem once its track info arrives, then shows
 * dialog 2. Dialog 3 is removed first. Title and url come from the item; artist, album and year
 * come from the track info; genre is always blank.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237006_3f18223fbf$17
    implements TrackInfoListener
{

    final Audioplayer_1597237006_3f18223fbf this$0;
    final AudioItem val$a;

    Audioplayer_1597237006_3f18223fbf$17(Audioplayer_1597237006_3f18223fbf activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1597237006_3f18223fbf.access$5300(this$0);
        this$0.detailTitle = val$a.title;
        // A null result still shows the details, with artist, album and year blank.
        if (trackinfo != null)
        {
            this$0.detailArtist = trackinfo.artist;
            this$0.detailAlbum = trackinfo.album;
            this$0.detailYear = trackinfo.year;
        } else
        {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailYear = "";
        }
        this$0.detailGenre = "";
        this$0.detailUrl = val$a.url;
        Audioplayer_1597237006_3f18223fbf.access$5100(this$0);
        // Set only after every detail field is written, just before dialog 2 is shown.
        this$0.detailsLoaded = true;
        Audioplayer_1597237006_3f18223fbf.access$5500(this$0);
        this$0.showDialog(2);
    }
}
