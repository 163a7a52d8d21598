/*
 * Fills the track-info fields with only the item's title and path, blanks the other fields, and
 * opens dialog 2 after closing dialog 3.
 */
package com.cyvinex.passengercollectionalbum;

final class Audio472457TrackInfoFallback implements Runnable {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457TrackInfoFallback(Audio472457 audio472457, AudioItem audioItem) {
        this.audio = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The reset and the dialog preparation come before the fields are set, so applyTrackInfo
        // works with these values.
        Audio472457.resetTrackInfo(this.audio);
        Audio472457.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoPath = this.item.path;
        Audio472457.applyTrackInfo(this.audio);
        this.audio.trackInfoRequested = true;
        this.audio.showDialog(2);
    }
}
