/*
 * Load listener bound to one activity and AudioItem: a finished load goes to the activity's
 * handleLoadedTrack with that item, and status messages are screened for errors.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597227424_390ab34151$16
        implements TrackLoader.LoadListener
{
    final Audioplayer_1597227424_390ab34151 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadedTrack loadedtrack)
    {
        activity.handleLoadedTrack(item, loadedtrack);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message, each new one replacing the last; other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            activity.lastErrorMessage = s;
        }
    }

    Audioplayer_1597227424_390ab34151$16(Audioplayer_1597227424_390ab34151 audiomanager, AudioItem audioitem)
    {
        activity = audiomanager;
        item = audioitem;
    }
}
