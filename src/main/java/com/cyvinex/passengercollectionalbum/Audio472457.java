package com.cyvinex.passengercollectionalbum;

import android.content.Intent;

/**
 * Album screen 472457. Dialog 2 shows the track's artist, album and year tags and the item's
 * file.
 */
public class Audio472457 extends AlbumActivity {

    /** Kept for a download that fails with code -1 or -3. */
    String trackErrorMessage;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoPath;
    boolean trackInfoRequested;

    @Override
    String managerPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472457TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new Audio472457TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audio472457TrackInfoErrorToast(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new Audio472457DownloadCallback(this, item);
    }

    /**
     * The download result of an item: its file, or the kept error message.
     */
    static void onTrackResolved(Audio472457 audio, AudioItem item, DownloadResult result) {
        audio.showDownload(item, result, audio.trackErrorMessage);
        audio.trackErrorMessage = null;
    }

    static void resetTrackInfo(Audio472457 audio) {
        audio.clearInfoDialog();
    }

    /**
     * Puts the track info fields into the dialog.
     */
    static void applyTrackInfo(Audio472457 audio) {
        audio.fillInfoDialog(audio.trackInfoTitle, audio.trackInfoArtist, audio.trackInfoAlbum, audio.trackInfoYear, audio.trackInfoComment, audio.trackInfoPath);
    }

    /**
     * Makes dialog 2 show the track info fields.
     */
    static void prepareTrackInfoDialog(Audio472457 audio) {
        audio.rebuildInfoDialog();
    }
}
