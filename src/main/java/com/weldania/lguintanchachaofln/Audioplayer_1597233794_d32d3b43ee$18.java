/*
 * Same sequence as the track-info callback but with no track info: closes dialog 3, clears artist,
 * album, year and comment, takes the title and description from the audio item, marks
 * showingTrackInfo and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233794_d32d3b43ee$18 implements Runnable {
    @Override
    public final void run() {
      this$0.removeDialog(3);
      Audioplayer_1597233794_d32d3b43ee.access$5300(this$0);
      this$0.infoTitle = audioItem.title;
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
      this$0.infoComment = "";
      this$0.infoDescription = audioItem.description;
      Audioplayer_1597233794_d32d3b43ee.access$5100(this$0);
      this$0.showingTrackInfo = true;
      Audioplayer_1597233794_d32d3b43ee.access$5500(this$0);
      this$0.showDialog(2);
    }

    final AudioItem audioItem;
    final Audioplayer_1597233794_d32d3b43ee this$0;

    Audioplayer_1597233794_d32d3b43ee$18(Audioplayer_1597233794_d32d3b43ee activity, AudioItem audioitem) {
      this$0 = activity;
      audioItem = audioitem;
    }
}
