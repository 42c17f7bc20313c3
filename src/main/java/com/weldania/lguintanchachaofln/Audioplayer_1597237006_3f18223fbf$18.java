/*
 * Shows the details for one AudioItem with only its title and url, every other detail field blank.
 * It follows the same order as the track-info listener: remove dialog 3, set the fields, mark the
 * details loaded, show dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237006_3f18223fbf$18
    implements Runnable
{

    final Audioplayer_1597237006_3f18223fbf this$0;
    final AudioItem val$a;

    Audioplayer_1597237006_3f18223fbf$18(Audioplayer_1597237006_3f18223fbf activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1597237006_3f18223fbf.access$5300(this$0);
        this$0.detailTitle = val$a.title;
        this$0.detailArtist = "";
        this$0.detailAlbum = "";
        this$0.detailYear = "";
        this$0.detailGenre = "";
        this$0.detailUrl = val$a.url;
        Audioplayer_1597237006_3f18223fbf.access$5100(this$0);
        this$0.detailsLoaded = true;
        Audioplayer_1597237006_3f18223fbf.access$5500(this$0);
        this$0.showDialog(2);
    }
}
