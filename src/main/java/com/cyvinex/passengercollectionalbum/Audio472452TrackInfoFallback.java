package com.cyvinex.passengercollectionalbum;

/**
 * Shows the info dialog with only the item's title and description. Every track field is blank.
 */
final class Audio472452TrackInfoFallback implements Runnable
{
	final Audio472452 owner;

	final AudioItem audioItem;

	Audio472452TrackInfoFallback(Audio472452 theOwner, AudioItem audioItem)
	{
		owner = theOwner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio472452.resetInfoDialog(owner);
		Audio472452.prepareInfoDialog(owner);
		owner.infoItemTitle = audioItem.title;
		owner.infoName = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoNotes = "";
		owner.infoItemDescription = audioItem.description;
		Audio472452.applyInfo(owner);
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}
}
