package com.weldania.lguintanchachaofln;

final class Audioplayer_1601282564_8dee4d5a66$18
  implements Runnable
{
  final Audioplayer_1601282564_8dee4d5a66 outer;
  final AudioItem item;

  Audioplayer_1601282564_8dee4d5a66$18(Audioplayer_1601282564_8dee4d5a66 paramMainActivity, AudioItem paramTrackItem)
  {
    this.outer = paramMainActivity;
    this.item = paramTrackItem;
  }

  /**
   * Shows dialog 2 with only the file name and description. As in the track-info callback, the
   * view is refreshed after the fields and the ready flag are set.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrack();
    this.outer.infoFileName = this.item.fileName;
    this.outer.infoTitle = "";
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.applyTrackDetails();
    this.outer.infoReady = true;
    this.outer.refreshTrackView();
    this.outer.showDialog(2);
  }
}
