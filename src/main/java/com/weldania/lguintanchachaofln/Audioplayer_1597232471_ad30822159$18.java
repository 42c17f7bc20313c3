/*
 * Fills the owning player's track-info fields for one audio item using only its title and URL,
 * blanking artist, album, year and comment. It then runs the same dialog and flag steps as the
 * listener that receives track info.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232471_ad30822159$18 implements Runnable {
  final Audioplayer_1597232471_ad30822159 this$0;
  final AudioItem item;

  Audioplayer_1597232471_ad30822159$18(Audioplayer_1597232471_ad30822159 this$0, AudioItem paramAudioItem)  {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1597232471_ad30822159.access$5300(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoUrl = item.url;
    Audioplayer_1597232471_ad30822159.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audioplayer_1597232471_ad30822159.access$5500(this$0);
    this$0.showDialog(2);
  }

}
