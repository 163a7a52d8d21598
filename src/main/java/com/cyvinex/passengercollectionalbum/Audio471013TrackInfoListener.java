/*
 * Receives looked-up track info for one audio item. It closes dialog 3, fills the owner's info
 * fields and applies them, then shows dialog 2.
 */
package com.cyvinex.passengercollectionalbum;

final class Audio471013TrackInfoListener
	implements TrackInfoListener
{
	final Audio471013 owner;

	final AudioItem audioItem;

	Audio471013TrackInfoListener(Audio471013 theOwner, AudioItem audioItem)
	{
		owner = theOwner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio471013.resetInfoDialog(owner);
		owner.infoItemTitle = audioItem.title;
		// A null result blanks name, artist and album instead of failing, so the dialog still
		// opens with the item's title and description.
		if (trackInfo != null)
		{
			owner.infoName = trackInfo.title;
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
		}
		else
		{
			owner.infoName = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoNotes = "";
		owner.infoItemDescription = audioItem.description;
		Audio471013.applyInfo(owner);
		owner.infoDialogRequested = true;
		Audio471013.prepareInfoDialog(owner);
		owner.showDialog(2);
	}
}
