/*
 * Load listener that passes the owner, item and loaded track to onTrackLoaded, and keeps the error
 * message in the owner's trackError only for codes -3 and -1.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601279956_145f8c6f87$16
implements TrackLoader.LoadListener
{
final Audioplayer_1601279956_145f8c6f87 owner;
final AudioItem item;
Audioplayer_1601279956_145f8c6f87$16(Audioplayer_1601279956_145f8c6f87 owner, AudioItem item)
{
this.owner = owner;
this.item = item;
}
@Override
public final void onTrackResult(LoadedTrack result)
{
Audioplayer_1601279956_145f8c6f87.onTrackLoaded(owner, item, result);
}
@Override
public final void onTrackError(String errorMessage, int error)
{
// Any other error code is ignored, and trackError keeps its earlier value.
switch (error)
{
case -3:	// fall through
case -1:
owner.trackError = errorMessage;
break;
}
}
}
