/*
 * Runnable that swaps dialog 3 for dialog 2 on an Audio472461, filling the details from the item's
 * title and path only; the track title, artist, album and note are left empty.
 */
package com.cyvinex.passengercollectionalbum;

final class ItemDetailsRunnable implements Runnable {

    final Audio472461 audio;
    final AudioItem item;

    ItemDetailsRunnable(Audio472461 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472461.clearDialogState(audio);
        Audio472461.resetDetails(audio);
        audio.itemTitle = item.title;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackNote = "";
        audio.itemPath = item.path;
        Audio472461.fillDetails(audio);
        audio.detailsReady = true;
        audio.showDialog(2);
    }
}
