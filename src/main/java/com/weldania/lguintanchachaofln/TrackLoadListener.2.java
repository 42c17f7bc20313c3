/*
 * Passes a loaded track, together with its item, to the owner's access$3300. On error it stores
 * the message in loadErrorMessage only for status codes -3 and -1, and drops other codes.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadListener implements TrackLoader.LoadListener {
    final AudioItem audioItem;
    final Audioplayer_1597233558_8277fb4e8b owner;

    TrackLoadListener(final Audioplayer_1597233558_8277fb4e8b audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(final LoadedTrack track) {
        Audioplayer_1597233558_8277fb4e8b.access$3300(this.owner, this.audioItem, track);
    }

    @Override
    public final void onError(final String error, final int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.owner.loadErrorMessage = error;
        }
    }
}
