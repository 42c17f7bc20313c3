/*
 * Info listener that removes dialog 3, ends the owner's info request, copies the result into the
 * owner's info fields, and then refreshes the track info and the controls before it shows dialog
 * 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601279956_145f8c6f87$17
implements TrackInfoListener
{
final Audioplayer_1601279956_145f8c6f87 owner;
final AudioItem item;
Audioplayer_1601279956_145f8c6f87$17(Audioplayer_1601279956_145f8c6f87 owner, AudioItem item)
{
this.owner = owner;
this.item = item;
}
@Override
public final void onInfoLoaded(TrackInfo result)
{
owner.removeDialog(3);
Audioplayer_1601279956_145f8c6f87.finishInfoRequest(owner);
owner.infoTitle = item.title;
// A null result still leads to dialog 2, with details, summary and notes set to empty strings.
if (result != null) {
owner.infoDetails = result.details;
owner.infoSummary = result.summary;
owner.infoNotes = result.notes;
} else {
owner.infoDetails = "";
owner.infoSummary = "";
owner.infoNotes = "";
}
owner.infoExtra = "";
owner.infoDescription = item.description;
Audioplayer_1601279956_145f8c6f87.updateTrackInfo(owner);
owner.infoLoaded = true;
Audioplayer_1601279956_145f8c6f87.updateControls(owner);
owner.showDialog(2);
}
}
