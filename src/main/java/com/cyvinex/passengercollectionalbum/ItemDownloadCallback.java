/*
 * Download callback for one item: a result is passed to Audio472461.resolveDownload, and an error
 * message is stored on the activity only for codes -3 and -1.
 */
package com.cyvinex.passengercollectionalbum;

final class ItemDownloadCallback implements Downloader.DownloadCallback {

    final Audio472461 audio;
    final AudioItem item;

    ItemDownloadCallback(Audio472461 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio472461.resolveDownload(audio, item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Any other error code is dropped and leaves errorMessage as it was.
        switch (code) {
            case -3:
            case -1:
                audio.errorMessage = error;
                break;

            default:
                break;
        }
    }
}
