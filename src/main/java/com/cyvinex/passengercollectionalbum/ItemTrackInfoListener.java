/*
 * Listener that receives the TrackInfo for one item, removes dialog 3 and shows dialog 2 with the
 * item's title and path plus the track's title, artist and album.
 */
package com.cyvinex.passengercollectionalbum;

final class ItemTrackInfoListener implements TrackInfoListener {

    final Audio472461 audio;
    final AudioItem item;

    ItemTrackInfoListener(Audio472461 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio472461.clearDialogState(audio);
        audio.itemTitle = item.title;
        // A null TrackInfo gives empty track fields rather than nulls.
        if (info != null) {
            audio.trackTitle = info.title;
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackNote = "";
        audio.itemPath = item.path;
        Audio472461.fillDetails(audio);
        audio.detailsReady = true;
        // Unlike ItemDetailsRunnable, resetDetails runs here after fillDetails and after
        // detailsReady is set.
        Audio472461.resetDetails(audio);
        audio.showDialog(2);
    }
}
