/*
 * Shows the same information dialog as the track-info callback but without lookup data, using only
 * the item's title and description and blanking the other fields.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236538_b80744e5b1$18 implements Runnable
{

	Audioplayer_1597236538_b80744e5b1$18(Audioplayer_1597236538_b80744e5b1 audioplayer_1597236538_b80744e5b, AudioItem audioitem)
	{
		owner = audioplayer_1597236538_b80744e5b;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same order as the track-info path: drop dialog 3, refresh, fill fields, then show dialog
		// 2.
		owner.removeDialog(3);
		Audioplayer_1597236538_b80744e5b1.updateDisplay(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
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
