/*
 * Fills the player's track-info fields for the captured item from the received info, marks the
 * info as ready, then swaps dialog 3 for dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234137_2c4c0b1e40$17
  implements TrackInfoListener
{
  final Audioplayer_1597234137_2c4c0b1e40 this$0;
  final AudioItem val$item;

  Audioplayer_1597234137_2c4c0b1e40$17(Audioplayer_1597234137_2c4c0b1e40 player, AudioItem item)
  {
    this$0 = player;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1597234137_2c4c0b1e40.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // A null info sets artist, album and year to empty strings so nothing from an earlier track
    // remains; the comment is cleared in every case.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoYear = trackInfo.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1597234137_2c4c0b1e40.access$5100(this$0);
    this$0.trackInfoReady = true;
    Audioplayer_1597234137_2c4c0b1e40.access$5500(this$0);
    this$0.showDialog(2);
  }
}
