/*
 * Handles the track info result for one item: it removes dialog 3, cancels the fallback, sets the
 * owner's title and URL from the item and artist, album and genre from the track info, starts
 * playback, marks the owner ready, stops refreshing and shows dialog 2. The steps match
 * AudioTrackInfoFallback except that the metadata comes from the result and refreshing stops after
 * playback starts.
 */
package com.cyvinex.passengercollectionalbum;

final class AudioTrackInfoListener implements TrackInfoListener {

    final Audio472455 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio472455 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.cancelTrackInfoFallback();

        //Set album, title, artist of currently playing audio track
        owner.trackTitle = item.title;
        // A null trackInfo gives the same empty artist, album and genre as the fallback. Composer
        // is always set to an empty string, even when track info exists.
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.genre = trackInfo.genre;

        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.composer = "";
        owner.trackUrl = item.url;

        //Start Playback of current item(track)
        owner.startPlayback();

        owner.ready = true;

        owner.stopRefreshing();

        owner.showDialog(2);
    }
}
