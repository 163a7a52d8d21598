package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

/**
 * Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
 */
final class Audio472457TrackInfoErrorToast implements Runnable {
    final Audio472457 audio;

    Audio472457TrackInfoErrorToast(Audio472457 audio472457) {
        this.audio = audio472457;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
