/*
 * Runs when track info can't be obtained: closes the owner's dialog 3 and shows a long toast
 * reporting the failure.
 */
package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

final class Audio471013TrackInfoErrorToast implements Runnable
{
	final Audio471013 owner;

	Audio471013TrackInfoErrorToast(Audio471013 theOwner)
	{
		owner = theOwner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
