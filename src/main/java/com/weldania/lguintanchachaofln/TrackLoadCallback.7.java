/*
 * Passes a loaded track, together with its AudioItem, to the owner, and on a failed load records
 * the filename on the owner for some error codes.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackLoader.LoadListener {

    private final AudioplayerActivity owner;
    private final AudioItem item;

    TrackLoadCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        AudioplayerActivity.access$3300(owner, item, track);
    }

    @Override
    public final void onLoadFailed(String filename, int errorCode) {
        // Only error codes -3 and -1 store the filename; any other code leaves failedTrackFilename
        // unchanged.
        if (errorCode == -3
                || errorCode == -1) {
            // remember the filename of the failed load
            owner.failedTrackFilename = filename;
        }
    }
}
