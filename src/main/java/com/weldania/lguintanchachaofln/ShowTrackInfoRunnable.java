/*
 * Fills the player's track-info fields from the AudioItem alone, taking title and description from
 * the item and leaving artist, album, year and comment blank, then sets showingTrackInfo and shows
 * dialog 2 after removing dialog 3.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1597227228_9df7a26e5f player;
  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1597227228_9df7a26e5f paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1597227228_9df7a26e5f.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    Audioplayer_1597227228_9df7a26e5f.access$5100(this.player);
    this.player.showingTrackInfo = true;
    Audioplayer_1597227228_9df7a26e5f.access$5500(this.player);
    this.player.showDialog(2);
  }
}
