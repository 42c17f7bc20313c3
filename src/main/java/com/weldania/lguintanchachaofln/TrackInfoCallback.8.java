/*
 * Receives track info for an AudioItem and copies it into the owner's info fields, with title and
 * description from the item and artist, album and genre from the TrackInfo, then removes dialog 3
 * and shows dialog 2 with autoplay set.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener {

    private final AudioplayerActivity owner;
    private final AudioItem item;

    TrackInfoCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.infoTitle = item.title;

        // without track info, the info fields are left empty
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        // The comment field is cleared even when track info arrived, since only artist, album and
        // genre are copied from it.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerActivity.access$5100(owner);

        owner.autoplay = true;
        AudioplayerActivity.access$5500(owner);

        owner.showDialog(2);

    }

}
