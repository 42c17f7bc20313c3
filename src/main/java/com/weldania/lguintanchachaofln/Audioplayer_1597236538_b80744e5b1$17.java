/*
 * Fills the owner's information fields for one item from a track-info lookup, then shows the
 * information dialog after removing dialog 3 and refreshing the display.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236538_b80744e5b1$17 implements TrackInfoListener
{

	Audioplayer_1597236538_b80744e5b1$17(Audioplayer_1597236538_b80744e5b1 audioplayer_1597236538_b80744e5b, AudioItem audioitem)
	{
		owner = audioplayer_1597236538_b80744e5b;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audioplayer_1597236538_b80744e5b1.updateDisplay(owner);
		owner.infoTitle = item.title;
		// With null info, artist, album and year are blanked so values from an earlier item are
		// not left showing; title and description always come from the item.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1597236538_b80744e5b1.populateInformationBox(owner);
		owner.showingInfo = true;
		Audioplayer_1597236538_b80744e5b1.showPreviousButton(owner);
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audioplayer_1597236538_b80744e5b1 owner;
	
}
