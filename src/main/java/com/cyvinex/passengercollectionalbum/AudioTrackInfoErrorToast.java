/*
 * Removes the owner's dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

final class AudioTrackInfoErrorToast implements Runnable {

    final Audio472455 owner;

    AudioTrackInfoErrorToast(Audio472455 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
