package com.cyvinex.passengercollectionalbum;

import android.content.Intent;

/**
 * Album screen 472461. Dialog 2 shows the track's title, artist and album tags and the item's
 * file.
 */
public class Audio472461 extends AlbumActivity {

    /** Kept for a download that fails with code -1 or -3. */
    String errorMessage;

    String itemTitle;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackNote;
    String itemPath;
    boolean detailsReady;

    @Override
    String managerPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new ItemDetailsRunnable(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new ItemFailureRunnable(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new ItemDownloadCallback(this, item);
    }

    /**
     * The download result of an item: its file, or the kept error message.
     */
    static void resolveDownload(Audio472461 audio, AudioItem item, DownloadResult result) {
        audio.showDownload(item, result, audio.errorMessage);
        audio.errorMessage = null;
    }

    static void clearDialogState(Audio472461 audio) {
        audio.clearInfoDialog();
    }

    /**
     * Puts the details fields into the dialog.
     */
    static void fillDetails(Audio472461 audio) {
        audio.fillInfoDialog(audio.itemTitle, audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackNote, audio.itemPath);
    }

    /**
     * Makes dialog 2 show the details fields.
     */
    static void resetDetails(Audio472461 audio) {
        audio.rebuildInfoDialog();
    }
}
