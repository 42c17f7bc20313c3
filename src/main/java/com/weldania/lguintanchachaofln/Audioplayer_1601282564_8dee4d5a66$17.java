/*
 * Track-info callback for one AudioItem: it removes dialog 3, clears the pending track, fills the
 * activity's info fields and shows dialog 2. The file name and description always come from the
 * item; the title, artist and album come from the returned info, or are left blank when it is
 * null.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601282564_8dee4d5a66$17 implements TrackInfoListener
{
	final Audioplayer_1601282564_8dee4d5a66 outer;
	final AudioItem item;
	
	Audioplayer_1601282564_8dee4d5a66$17(Audioplayer_1601282564_8dee4d5a66 paramActivity, AudioItem paramTrackItem)
	{
		this.outer = paramActivity;
		this.item = paramTrackItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearPendingTrack();
		this.outer.infoFileName = item.fileName;
		if (paramTrackInfo != null)
		{
			this.outer.infoTitle = paramTrackInfo.title;
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
		}
		else
		{
			this.outer.infoTitle = "";
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.applyTrackDetails();
		// The ready flag is set after applyTrackDetails and before refreshTrackView and
		// showDialog.
		this.outer.infoReady = true;
		this.outer.refreshTrackView();
		this.outer.showDialog(2);
	}
}
