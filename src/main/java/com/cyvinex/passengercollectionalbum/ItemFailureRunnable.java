/*
 * Runnable that removes dialog 3 and shows a long toast saying the track information could not be
 * found.
 */
package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

final class ItemFailureRunnable implements Runnable {

    final Audio472461 audio;

    ItemFailureRunnable(Audio472461 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
