/*
 * Runnable that follows the same steps as the TrackInfo callback but has no track info to use.
 * Only the title and path come from the AudioItem; all other metadata is set to empty.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233207_3f4e76acb3$18
    implements Runnable
{
    final Audioplayer_1597233207_3f4e76acb3 outer;

    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1597233207_3f4e76acb3.access$5300(outer);
        outer.trackTitle = item.title;
        // With no info at hand, artist, album, genre and comment are blanked so that old values do
        // not show.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audioplayer_1597233207_3f4e76acb3.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1597233207_3f4e76acb3.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1597233207_3f4e76acb3$18(Audioplayer_1597233207_3f4e76acb3 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
