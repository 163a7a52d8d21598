/*
 * Starts playback of an item without track info: it removes dialog 3, cancels the fallback, stops
 * refreshing, sets the title and URL from the item, clears artist, album, genre and composer,
 * starts playback, marks the owner ready and shows dialog 2.
 */
package com.cyvinex.passengercollectionalbum;

final class AudioTrackInfoFallback implements Runnable {

    final Audio472455 owner;
    final AudioItem item;

    AudioTrackInfoFallback(Audio472455 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoFallback();
        owner.stopRefreshing();

        //Set album, title, artist of currently playing audio track
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.composer = "";
        owner.trackUrl = item.url;

        //Start Playback of current item(track)
        owner.startPlayback();

        // ready is set only after startPlayback has been called.
        owner.ready = true;

        owner.showDialog(2);
    }
}
