package com.weldania.lguintanchachaofln;

final class Audioplayer_Activity$18
    implements Runnable
{

    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    /**
     * Sets the same fields as the null-trackinfo path of onTrackInfo, and as there access$5500 runs
     * after they are filled.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_Activity.access$5300(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_Activity.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_Activity.access$5500(outer);
        outer.showDialog(2);
    }
}
