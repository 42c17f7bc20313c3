package com.weldania.lguintanchachaofln;

/**
 * Hears the outcome of a track-info lookup, on the UI thread; info is null when the track has no
 * metadata.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
