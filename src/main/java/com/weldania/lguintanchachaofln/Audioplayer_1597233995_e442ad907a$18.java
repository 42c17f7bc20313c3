/*
 * Fills the activity's info fields from an AudioItem alone, with no track info. The title and
 * description come from the item, and the artist, album, year and comment are blank. It uses the
 * same step order as the TrackInfo listener: close dialog 3, fill the fields, set infoReady, then
 * show dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233995_e442ad907a$18
  implements Runnable
{
  final Audioplayer_1597233995_e442ad907a this$0;
  final AudioItem val$item;
  
  Audioplayer_1597233995_e442ad907a$18(Audioplayer_1597233995_e442ad907a activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1597233995_e442ad907a.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // These fields are cleared so that no values from an earlier item remain.
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1597233995_e442ad907a.access$5100(this$0);
    this$0.infoReady = true;
    Audioplayer_1597233995_e442ad907a.access$5500(this$0);
    this$0.showDialog(2);
  }
}
