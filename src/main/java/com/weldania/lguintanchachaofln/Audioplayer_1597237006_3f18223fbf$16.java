/*
 * Load listener bound to one activity and one AudioItem. A loaded track is passed, together with
 * that item, to the activity's access$3300. Status messages are stored in loadStatusMessage only
 * for codes -1 and -3.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237006_3f18223fbf$16
    implements TrackLoader.LoadListener
{

    final Audioplayer_1597237006_3f18223fbf this$0;
    final AudioItem val$a;

    Audioplayer_1597237006_3f18223fbf$16(Audioplayer_1597237006_3f18223fbf activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        Audioplayer_1597237006_3f18223fbf.access$3300(this$0, val$a, loadedtrack);
    }

    @Override
    public final void onLoadStatus(String s, int i)
    {
        // Any other code is ignored and leaves loadStatusMessage as it was.
        switch (i) {
        case -1: 
        case -3: 
            this$0.loadStatusMessage = s;
            break;
        }
    }
}
