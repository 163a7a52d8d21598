/*
 * Passes each download result for one AudioItem to Audio472457.onTrackResolved, and keeps only
 * some error messages on the activity.
 */
package com.cyvinex.passengercollectionalbum;

final class Audio472457DownloadCallback implements Downloader.DownloadCallback {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457DownloadCallback(Audio472457 audio472457, AudioItem audioItem) {
        this.audio = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio472457.onTrackResolved(this.audio, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only the messages of error codes -3 and -1 are kept
        switch (code) {
            case -3:
            case -1:
                // Replaces any earlier message stored on the activity.
                this.audio.trackErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
