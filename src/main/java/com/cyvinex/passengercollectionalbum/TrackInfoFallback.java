/*
 * Runnable that removes dialog 3 and shows the track-detail dialog 2 from the item alone: title
 * and description come from the item, and artist, album, genre and comment stay empty, the same
 * values TrackInfoCallback uses for null track info.
 */
package com.cyvinex.passengercollectionalbum;

final class TrackInfoFallback implements Runnable {
    final Audio472459 activity;
    final AudioItem  item;

    TrackInfoFallback(Audio472459 activity, AudioItem item) {
        this.activity  = activity;
        this.item      = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackDetailDialog();
        // updateAdVisibility runs here before trackDetailShown is set to true.
        activity.updateAdVisibility();
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre  = "";
        activity.detailComment  = "";
        activity.detailDescription  = item.description;
        activity.updateTrackDetail();
        activity.trackDetailShown = true;
        activity.showDialog(2);
    }
}
