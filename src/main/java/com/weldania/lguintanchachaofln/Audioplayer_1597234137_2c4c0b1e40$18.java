package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234137_2c4c0b1e40$18
  implements Runnable
{
  final Audioplayer_1597234137_2c4c0b1e40 this$0;
  final AudioItem val$item;

  Audioplayer_1597234137_2c4c0b1e40$18(Audioplayer_1597234137_2c4c0b1e40 player, AudioItem item)
  {
    this$0 = player;
    val$item = item;
  }

  /**
   * Fallback for when no track info is available. It fills the fields as if the info were null.
   * As in the listener, the second player call runs after the fields are set.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1597234137_2c4c0b1e40.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1597234137_2c4c0b1e40.access$5100(this$0);
    this$0.trackInfoReady = true;
    Audioplayer_1597234137_2c4c0b1e40.access$5500(this$0);
    this$0.showDialog(2);
  }
}
