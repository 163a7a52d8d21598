/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio472459 activity;

    TrackInfoErrorNotifier(Audio472459 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
