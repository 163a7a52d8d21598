/*
 * Fills the activity's track-detail fields when track info arrives, then shows dialog 2. Dialog 3
 * is removed and the fields are reset first. The title and description come from the item, while
 * artist, album and genre come from trackInfo or become empty strings when it is null; the comment
 * is always cleared.
 */
package com.cyvinex.passengercollectionalbum;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio472459 activity;
    final AudioItem item;

    TrackInfoCallback(Audio472459 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackDetailDialog();
        activity.detailTitle = item.title;
        if (trackInfo != null) {
            activity.detailArtist = trackInfo.artist;
            activity.detailAlbum = trackInfo.album;
            activity.detailGenre  = trackInfo.genre;
        } else {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre  = "";
        }
        activity.detailComment  = "";
        activity.detailDescription  = item.description;
        // Every field is set before updateTrackDetail, and trackDetailShown is set before
        // updateAdVisibility, the reverse of the order in TrackInfoFallback.
        activity.updateTrackDetail();
        activity.trackDetailShown = true;
        activity.updateAdVisibility();
        activity.showDialog(2);
    }
}
