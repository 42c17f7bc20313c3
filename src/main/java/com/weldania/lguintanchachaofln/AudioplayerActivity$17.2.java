/*
 * Callback that shows the info dialog for one AudioItem once its TrackInfo arrives. It removes
 * dialog 3, fills the activity's info fields from the item and the TrackInfo, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class AudioplayerActivity$17 implements TrackInfoListener
{
    final AudioplayerActivity outer;
    final AudioItem item;


	AudioplayerActivity$17(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.removeDialog(3);
		
        AudioplayerActivity.access$5300(outer);
		
        outer.infoTitle = item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings, the same values the
        // Runnable in $18 uses.
        if( ti != null )
        {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoGenre = ti.genre;
        } else
        {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
        outer.infoComment = "";
        outer.infoLocation = item.location;

		AudioplayerActivity.access$5100(outer);
		
        outer.showingTrackInfo = true;
		
        AudioplayerActivity.access$5500(outer);
		
        outer.showDialog(2);
    }
}
