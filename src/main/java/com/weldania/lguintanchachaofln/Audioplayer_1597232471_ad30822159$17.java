/*
 * Fills the owning player's track-info fields for one audio item and then swaps dialog 3 for
 * dialog 2. Title and URL always come from the item. Artist, album and year come from the incoming
 * info, or are blanked when it is null.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232471_ad30822159$17 implements TrackInfoListener {
  final Audioplayer_1597232471_ad30822159 this$0;
  final AudioItem item;

  Audioplayer_1597232471_ad30822159$17(Audioplayer_1597232471_ad30822159 this$0, AudioItem paramAudioItem)  {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo incomingInfo) {
    this$0.removeDialog(3);
    Audioplayer_1597232471_ad30822159.access$5300(this$0);
    this$0.infoTitle = item.title;
    if (incomingInfo != null) {
      this$0.infoArtist = incomingInfo.artist;
      this$0.infoAlbum = incomingInfo.album;
      this$0.infoYear = incomingInfo.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // The comment is always cleared, because the incoming info is not used for it.
    this$0.infoComment = "";
    this$0.infoUrl = item.url;
    Audioplayer_1597232471_ad30822159.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audioplayer_1597232471_ad30822159.access$5500(this$0);
    this$0.showDialog(2);
  }

}
