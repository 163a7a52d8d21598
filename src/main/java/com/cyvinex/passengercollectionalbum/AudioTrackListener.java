/*
 * Download callback tied to one AudioItem: a result goes to the activity's reloadFile together
 * with that item, and an error only stores its message in lastDownloadMessage when the code is -3
 * or -1, while other codes are ignored.
 */
package com.cyvinex.passengercollectionalbum;

final class AudioTrackListener implements Downloader.DownloadCallback {
    final Audio472459 activity;
    final AudioItem item;

    AudioTrackListener(Audio472459 activity, AudioItem item) {
        this.activity = activity;
        this.item     = item;
    }
    @Override
    public final void onResult(DownloadResult result) {
        activity.reloadFile(item, result);
    }
    @Override
    public final void onError(String message, int code) {
        switch (code) {
        case -3:
        case -1:
            activity.lastDownloadMessage = message;
            break;
        }

    }
}
