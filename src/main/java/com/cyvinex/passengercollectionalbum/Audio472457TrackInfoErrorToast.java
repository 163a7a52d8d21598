/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. It runs as a
 * Runnable.
 */
package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

final class Audio472457TrackInfoErrorToast implements Runnable {
    final Audio472457 audio;

    Audio472457TrackInfoErrorToast(Audio472457 audio472457) {
        this.audio = audio472457;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
