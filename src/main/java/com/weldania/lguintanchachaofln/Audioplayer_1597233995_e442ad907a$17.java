/*
 * Receives track info for one AudioItem and fills the activity's info fields with it. It then
 * marks the info ready and opens dialog 2. The title and description always come from the item,
 * and the artist, album and year come from the TrackInfo when one is given.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233995_e442ad907a$17
  implements TrackInfoListener
{
  final Audioplayer_1597233995_e442ad907a this$0;
  final AudioItem val$item;
  
  Audioplayer_1597233995_e442ad907a$17(Audioplayer_1597233995_e442ad907a activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before the fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1597233995_e442ad907a.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoYear = trackInfo.year;
    }
    else
    {
      // A null TrackInfo blanks these fields instead of leaving values from an earlier item.
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1597233995_e442ad907a.access$5100(this$0);
    // infoReady is set only after every info field is assigned and before dialog 2 is shown.
    this$0.infoReady = true;
    Audioplayer_1597233995_e442ad907a.access$5500(this$0);
    this$0.showDialog(2);
  }
}
