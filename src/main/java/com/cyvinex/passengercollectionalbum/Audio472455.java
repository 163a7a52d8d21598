package com.cyvinex.passengercollectionalbum;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * Album screen 472455. Tapping a track plays it and shows its artist, album and genre tags in
 * dialog 2. When the tags take too long, the track plays without them.
 */
public class Audio472455 extends AlbumActivity {

    /** How long a tag look-up may take before the fallback runs. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    /** Kept for a download that fails with code -1 or -3. */
    String errorMessage;

    String trackTitle;
    String artist;
    String album;
    String genre;
    String composer;
    String trackUrl;
    boolean ready;

    MediaPlayer player;
    private Runnable trackInfoFallback;

    @Override
    String managerPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new AudioTrackInfoListener(this, item);
    }

    /**
     * The fallback that showTrackInfo posted as the time-out for this item.
     */
    @Override
    Runnable trackInfoFallback(AudioItem item) {
        return this.trackInfoFallback;
    }

    @Override
    Runnable trackInfoFailure() {
        return new AudioTrackInfoErrorToast(this);
    }

    @Override
    Downloader.DownloadCallback downloadCallback(AudioItem item) {
        return new AudioDownloadCallback(this, item);
    }

    /**
     * Shows the progress indicator and posts the fallback as the look-up's time-out.
     */
    @Override
    void showTrackInfo(AudioItem item) {
        removeDialog(2);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        this.trackInfoFallback = new AudioTrackInfoFallback(this, item);
        this.handler.postDelayed(this.trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        super.showTrackInfo(item);
    }

    void cancelTrackInfoFallback() {
        this.handler.removeCallbacks(this.trackInfoFallback);
    }

    void stopRefreshing() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    void startPlayback() {
        if (this.player != null) {
            this.player.release();
        }
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            this.player.setDataSource(this.trackUrl);
            this.player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.w("Audio472455", "Cannot play " + this.trackUrl, e);
        }
    }

    /**
     * The download result of an item: its file, or the kept error message.
     */
    void setDownloadedFile(AudioItem item, DownloadResult result) {
        showDownload(item, result, this.errorMessage);
        this.errorMessage = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            fillInfoDialog(this.trackTitle, this.artist, this.album, this.genre, this.composer);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoFallback();
        if (this.player != null) {
            this.player.release();
        }
        super.onDestroy();
    }
}
