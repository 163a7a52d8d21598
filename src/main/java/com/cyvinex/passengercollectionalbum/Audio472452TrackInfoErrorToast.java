package com.cyvinex.passengercollectionalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio472452TrackInfoErrorToast implements Runnable
{
	final Audio472452 owner;

	Audio472452TrackInfoErrorToast(Audio472452 theOwner)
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
