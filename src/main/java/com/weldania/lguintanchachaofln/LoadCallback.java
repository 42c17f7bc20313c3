/*
 * Passes the result of loading one AudioItem back to its owning Audioplayer_1597237245_69d6013cd8:
 * a loaded track goes to access$3300 together with the item, and an error only records the
 * filename.
 */
package com.weldania.lguintanchachaofln;

final class LoadCallback implements TrackLoader.LoadListener {
	final Audioplayer_1597237245_69d6013cd8 owner;
	final AudioItem item;
	
	LoadCallback(Audioplayer_1597237245_69d6013cd8 thiz, AudioItem item) {
		this.owner = thiz;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadedTrack lt) {
		Audioplayer_1597237245_69d6013cd8.access$3300(owner, item, lt);
	}
	
	@Override
	public final void onError(String filename, int errorCode) {
		// Error codes other than -3 and -1 leave failedFilename unchanged.
		if (errorCode == -3
			|| errorCode == -1)
			owner.failedFilename = filename;
	}
}
