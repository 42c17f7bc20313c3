/*
 * Load listener bound to one activity and one AudioItem: a loaded track goes to handleTrackLoaded
 * with that item, and error text is stored as loadError.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601282564_8dee4d5a66$16 implements TrackLoader.LoadListener
{
	final Audioplayer_1601282564_8dee4d5a66 outer;
	final AudioItem item;
	
	Audioplayer_1601282564_8dee4d5a66$16(Audioplayer_1601282564_8dee4d5a66 paramActivity, AudioItem paramTrackItem)
	{
		this.outer = paramActivity;
		this.item = paramTrackItem;
	}
	
	@Override
	public final void onTrackLoaded(LoadedTrack paramLoadedTrack)
	{
		this.outer.handleTrackLoaded(this.item, paramLoadedTrack);
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 are recorded; any other code leaves loadError as it was.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.outer.loadError = paramString;
		}
	}
}
