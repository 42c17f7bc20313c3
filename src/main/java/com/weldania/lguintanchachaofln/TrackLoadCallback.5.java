package com.weldania.lguintanchachaofln;

/**
 * Hands a loaded track to the player and keeps the message of some load errors.
 */
final class TrackLoadCallback implements TrackLoader.LoadListener {
	private final Audioplayer_1597236398_037f1de628 owner;
	private final AudioItem item;
	
	TrackLoadCallback(Audioplayer_1597236398_037f1de628 owner,
							AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadedTrack loadedTrack) {
		Audioplayer_1597236398_037f1de628.access$3300(owner, item, loadedTrack);
	}
	
	@Override
	public final void onError(String violationMssg, int violation) {
		// Only codes -3 and -1 keep their message for the player; any other error is dropped here.
		if (violation == -3 ||
			violation == -1)
			owner.trackErrorMessage = violationMssg;
	}
}
