/*
 * Passes track-loading callbacks for one audio item to its owner, so the loaded track reaches the
 * owner's static handler paired with the item it was requested for.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236538_b80744e5b1$16 implements TrackLoader.LoadListener
{

	Audioplayer_1597236538_b80744e5b1$16(Audioplayer_1597236538_b80744e5b1 audioplayer_1597236538_b80744e5b, AudioItem audioitem)
	{
		owner =  audioplayer_1597236538_b80744e5b;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		Audioplayer_1597236538_b80744e5b1.handleTrackLoaded(owner, item, track);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 replace the owner's status message; every other code is
		// ignored.
		if (i == -3 || i == -1)
		{
			owner.statusMessage = s;
		}
	}

	final AudioItem item;
	final Audioplayer_1597236538_b80744e5b1 owner;
}
