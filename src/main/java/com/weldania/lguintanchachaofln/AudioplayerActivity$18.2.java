/*
 * Runnable that shows the info dialog for an AudioItem without any TrackInfo. It removes dialog 3,
 * takes title and location from the item, blanks the other info fields, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class AudioplayerActivity$18 implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;


	AudioplayerActivity$18(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void run()
    {
        outer.removeDialog(3);
		
        AudioplayerActivity.access$5300(outer);
		
        outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;

		AudioplayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        // As in $17, this runs after the info fields are set.
        AudioplayerActivity.access$5500(outer);
		
        outer.showDialog(2);
    }
}
