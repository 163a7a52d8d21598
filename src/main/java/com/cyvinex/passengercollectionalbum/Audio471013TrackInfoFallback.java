/*
 * Shows the owner's info dialog for one audio item using only the item's title and description,
 * with name, artist, album and notes blanked. The fields are set and applied before dialog 2 is
 * shown.
 */
package com.cyvinex.passengercollectionalbum;

final class Audio471013TrackInfoFallback implements Runnable
{
	final Audio471013 owner;

	final AudioItem audioItem;

	Audio471013TrackInfoFallback(Audio471013 theOwner, AudioItem audioItem)
	{
		owner = theOwner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio471013.resetInfoDialog(owner);
		Audio471013.prepareInfoDialog(owner);
		owner.infoItemTitle = audioItem.title;
		owner.infoName = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoNotes = "";
		owner.infoItemDescription = audioItem.description;
		Audio471013.applyInfo(owner);
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}
}
