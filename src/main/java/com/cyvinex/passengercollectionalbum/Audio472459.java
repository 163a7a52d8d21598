package com.cyvinex.passengercollectionalbum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Album screen 472459. Dialog 2 shows the track's artist, album and genre tags and the item's
 * description. A stand-in ad view shows while no track detail does.
 */
public class Audio472459 extends AlbumActivity {

    /** Kept for a download that fails with code -1 or -3. */
    String lastDownloadMessage;

    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailGenre;
    String detailComment;
    String detailDescription;
    boolean trackDetailShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateAdVisibility();
    }

    @Override
    String managerPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new TrackInfoErrorNotifier(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new AudioTrackListener(this, item);
    }

    /**
     * The download result of an item: its file, or the kept error message.
     */
    void reloadFile(AudioItem item, DownloadResult result) {
        showDownload(item, result, this.lastDownloadMessage);
        this.lastDownloadMessage = null;
    }

    /**
     * Resets the track detail dialog: no detail is shown, and dialog 2 is built again.
     */
    void resetTrackDetailDialog() {
        this.trackDetailShown = false;
        clearInfoDialog();
        rebuildInfoDialog();
    }

    /**
     * Puts the detail fields into the dialog.
     */
    void updateTrackDetail() {
        fillInfoDialog(this.detailTitle, this.detailArtist, this.detailAlbum, this.detailGenre, this.detailComment, this.detailDescription);
    }

    void updateAdVisibility() {
        findViewById(R.id.ad).setVisibility(this.trackDetailShown ? View.GONE : View.VISIBLE);
    }

    /**
     * Closing dialog 2 shows the ad again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    Audio472459.this.trackDetailShown = false;
                    updateAdVisibility();
                }
            });
        }
        return dialog;
    }
}
