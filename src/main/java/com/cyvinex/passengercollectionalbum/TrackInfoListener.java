package com.cyvinex.passengercollectionalbum;

/**
 * Gets the tags read from a track's file, on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo the tags, or null when the file has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
