/*
 * Shows a track's details once a TrackInfo arrives: it removes dialog 3, fills the player's info
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackDetailsCallback
  implements TrackInfoListener
{
  final Audioplayer_1597227228_9df7a26e5f player;
  final AudioItem item;

  TrackDetailsCallback(Audioplayer_1597227228_9df7a26e5f paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer_1597227228_9df7a26e5f.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year blank as in
    // ShowTrackInfoRunnable; comment is blank either way.
    if (paramTrackInfo != null)
    {
      this.player.infoArtist = paramTrackInfo.artist;
      this.player.infoAlbum = paramTrackInfo.album;
      this.player.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1597227228_9df7a26e5f.access$5100(this.player);
    this.player.showingTrackInfo = true;
    Audioplayer_1597227228_9df7a26e5f.access$5500(this.player);
    this.player.showDialog(2);
  }
}
