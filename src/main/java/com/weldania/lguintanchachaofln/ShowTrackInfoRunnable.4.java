/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, genre and
 * comment, then removes dialog 3 and shows dialog 2 with autoplay set.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackInfoRunnable implements Runnable {

    private final AudioplayerActivity owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);

        // Only title and description come from the item; the other fields are cleared so values
        // from an earlier track do not carry over.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerActivity.access$5100(owner);

        owner.autoplay = true;
        // As in TrackInfoCallback, access$5500 runs after the fields and autoplay are set.
        AudioplayerActivity.access$5500(owner);
        owner.showDialog(2);
    }

}
