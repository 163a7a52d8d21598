/*
 * Passes a download's outcome to its owning screen. Results go with the audio item to the owner's
 * static handler. Only errors with response code -3 or -1 store their message on the owner; others
 * are ignored.
 */
package com.cyvinex.passengercollectionalbum;

final class Audio471013DownloadCallback
	implements Downloader.DownloadCallback
{
	final Audio471013 owner;
	final AudioItem audioItem;

	Audio471013DownloadCallback(Audio471013 theOwner, AudioItem audioItem)
	{
		owner = theOwner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audio471013.onDownloadResult(owner, audioItem, result);
	}

	@Override
	public final void onError(String errorMessage, int httpResponseCode)
	{
		if ((httpResponseCode == -3) || (httpResponseCode == -1))
		{
			owner.downloadErrorMessage = errorMessage;
		}
	}
}
