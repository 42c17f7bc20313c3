/*
 * Listener bound to one activity and one AudioItem. A loaded track is passed on to access$3300
 * together with that item. Status messages are stored on the activity only for certain codes.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233207_3f4e76acb3$16 implements TrackLoader.LoadListener
{
    final Audioplayer_1597233207_3f4e76acb3 outer;

    final AudioItem item;

    @Override
    public final void onLoaded(LoadedTrack loadedtrack)
    {
        Audioplayer_1597233207_3f4e76acb3.access$3300(outer, item, loadedtrack);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 update loadStatusMessage; any other code is dropped.
        if(i == -3 || i == -1)
        {
            outer.loadStatusMessage = s;
        }
    }

    Audioplayer_1597233207_3f4e76acb3$16(Audioplayer_1597233207_3f4e76acb3 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
