package com.weldania.lguintanchachaofln;

/**
 * Receives the info of a track and shows it in the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	private final Audioplayer_1597236398_037f1de628 owner;
	private final AudioItem item;
	
	TrackInfoCallback(Audioplayer_1597236398_037f1de628 owner,
							 AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes the waiting dialog and shows the track info dialog.
	 * 
	 * @param trackInfo The received info, or null to show only the item's own data.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and
		// trackInfoReady is set.
		owner.removeDialog(3);
		
		Audioplayer_1597236398_037f1de628.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// Null info leaves artist, album and genre as empty strings, never null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// The comment is always cleared, even when info is received.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		
		Audioplayer_1597236398_037f1de628.access$5100(owner);
		
		owner.trackInfoReady = true;
		Audioplayer_1597236398_037f1de628.access$5500(owner);
		owner.showDialog(2);
	}
}
