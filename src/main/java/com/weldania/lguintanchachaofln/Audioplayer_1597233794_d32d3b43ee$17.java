/*
 * Track-info callback that closes dialog 3 and runs access$5300. It then fills the player's info
 * fields from the audio item and the returned track info, runs access$5100, marks
 * showingTrackInfo, runs access$5500 and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233794_d32d3b43ee$17 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
      this$0.removeDialog(3);
      Audioplayer_1597233794_d32d3b43ee.access$5300(this$0);
      this$0.infoTitle = audioItem.title;
      // With no track info, artist, album and year are set to empty strings, so the dialog still
      // shows the title and description.
      if (trackinfo != null) {
        this$0.infoArtist = trackinfo.artist;
        this$0.infoAlbum = trackinfo.album;
        this$0.infoYear = trackinfo.year;
      } else {
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
      }
      this$0.infoComment = "";
      this$0.infoDescription = audioItem.description;
      Audioplayer_1597233794_d32d3b43ee.access$5100(this$0);
      this$0.showingTrackInfo = true;
      Audioplayer_1597233794_d32d3b43ee.access$5500(this$0);
      this$0.showDialog(2);
    }

    final AudioItem audioItem;
    final Audioplayer_1597233794_d32d3b43ee this$0;

    Audioplayer_1597233794_d32d3b43ee$17(Audioplayer_1597233794_d32d3b43ee activity, AudioItem audioitem) {
      this$0 = activity;
      audioItem = audioitem;
    }
}
