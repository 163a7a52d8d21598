/*
 * Receives a download outcome for one audio item: a result is handed to the owner together with
 * the item, error codes -3 and -1 store the message in owner.errorMessage, and every other code is
 * ignored.
 */
package com.cyvinex.passengercollectionalbum;

/**
 * Updates an audio item with a downloaded file.
 */
final class AudioDownloadCallback implements Downloader.DownloadCallback {

    final Audio472455 owner;
    final AudioItem item;

    AudioDownloadCallback(Audio472455 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        //Set new downloaded file(result)
        owner.setDownloadedFile(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // -3 and -1 fall through to one shared case, so both record the message.
        switch(errorCode) {
            case -3:
            case -1: {
                owner.errorMessage = message;
                return;
            }
        }
    }
}
