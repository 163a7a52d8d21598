package com.cyvinex.passengercollectionalbum;

import android.content.Intent;

/**
 * Album screen 471013. Dialog 2 shows the track's title, artist and album tags and the item's
 * description.
 */
public class Audio471013 extends AlbumActivity {

    /** Kept for a download that fails with code -1 or -3. */
    String downloadErrorMessage;

    String infoItemTitle;
    String infoName;
    String infoArtist;
    String infoAlbum;
    String infoNotes;
    String infoItemDescription;
    boolean infoDialogRequested;

    @Override
    String managerPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio471013TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio471013TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audio471013TrackInfoErrorToast(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio471013DownloadCallback(this, item);
    }

    /**
     * The download result of an item: its file, or the kept error message.
     */
    static void onDownloadResult(Audio471013 owner, AudioItem item, DownloadResult result) {
        owner.showDownload(item, result, owner.downloadErrorMessage);
        owner.downloadErrorMessage = null;
    }

    /**
     * Resets the info dialog's state.
     */
    static void resetInfoDialog(Audio471013 owner) {
        owner.clearInfoDialog();
    }

    /**
     * Puts the info fields into the dialog.
     */
    static void applyInfo(Audio471013 owner) {
        owner.fillInfoDialog(owner.infoItemTitle, owner.infoName, owner.infoArtist, owner.infoAlbum, owner.infoNotes, owner.infoItemDescription);
    }

    /**
     * Makes dialog 2 show the info fields.
     */
    static void prepareInfoDialog(Audio471013 owner) {
        owner.rebuildInfoDialog();
    }
}
