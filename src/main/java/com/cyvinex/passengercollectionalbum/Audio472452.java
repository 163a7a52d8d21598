package com.cyvinex.passengercollectionalbum;

import android.content.Intent;

/**
 * Album screen 472452. Dialog 2 shows the track's title, artist and album tags and the item's
 * description.
 */
public class Audio472452 extends AlbumActivity {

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
        return Audio472452_PlaylistManager.actionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472452TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472452TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audio472452TrackInfoErrorToast(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472452DownloadCallback(this, item);
    }

    /**
     * The download result of an item: its file, or the kept error message.
     */
    static void onDownloadResult(Audio472452 owner, AudioItem item, DownloadResult result) {
        owner.showDownload(item, result, owner.downloadErrorMessage);
        owner.downloadErrorMessage = null;
    }

    /**
     * Resets the info dialog's state.
     */
    static void resetInfoDialog(Audio472452 owner) {
        owner.clearInfoDialog();
    }

    /**
     * Puts the info fields into the dialog.
     */
    static void applyInfo(Audio472452 owner) {
        owner.fillInfoDialog(owner.infoItemTitle, owner.infoName, owner.infoArtist, owner.infoAlbum, owner.infoNotes, owner.infoItemDescription);
    }

    /**
     * Makes dialog 2 show the info fields.
     */
    static void prepareInfoDialog(Audio472452 owner) {
        owner.rebuildInfoDialog();
    }
}
