/*
 * Receives looked-up track details for one AudioItem, closes dialog 3, stores the details in the
 * activity's track-info fields and opens dialog 2.
 */
package com.cyvinex.passengercollectionalbum;

final class Audio472457TrackInfoListener implements TrackInfoListener {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457TrackInfoListener(Audio472457 audio472457, AudioItem audioItem) {
        this.audio = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        this.audio.removeDialog(3);
        Audio472457.resetTrackInfo(this.audio);
        // The title and path always come from the item, never from the details.
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings. The comment is always
        // empty.
        if (trackDetails != null) {
            this.audio.trackInfoArtist = trackDetails.artist;
            this.audio.trackInfoAlbum = trackDetails.album;
            this.audio.trackInfoYear = trackDetails.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoPath = this.item.path;
        Audio472457.applyTrackInfo(this.audio);
        this.audio.trackInfoRequested = true;
        // Unlike the fallback path, the dialog is prepared after applyTrackInfo and after the
        // requested flag is set.
        Audio472457.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
