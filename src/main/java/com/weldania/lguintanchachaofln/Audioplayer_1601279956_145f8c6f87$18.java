/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing details, summary, notes and extra; these are the same steps the info listener follows
 * for a null result.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601279956_145f8c6f87$18
implements Runnable
{
final Audioplayer_1601279956_145f8c6f87 owner;
final AudioItem item;
Audioplayer_1601279956_145f8c6f87$18(Audioplayer_1601279956_145f8c6f87 owner, AudioItem item)
{
this.owner = owner;
this.item = item;
}
@Override
public final void run()
{
owner.removeDialog(3);
Audioplayer_1601279956_145f8c6f87.finishInfoRequest(owner);
owner.infoTitle = item.title;
owner.infoDetails = "";
owner.infoSummary = "";
owner.infoNotes = "";
owner.infoExtra = "";
owner.infoDescription = item.description;
Audioplayer_1601279956_145f8c6f87.updateTrackInfo(owner);
owner.infoLoaded = true;
Audioplayer_1601279956_145f8c6f87.updateControls(owner);
owner.showDialog(2);
}
}
