package com.cyvinex.passengercollectionalbum;

/**
 * Download callback tied to one audio item. It passes the loaded track to the owner.
 */
final class Audio472452DownloadCallback
	implements Downloader.DownloadCallback
{
	final Audio472452 owner;
	final AudioItem audioItem;

	Audio472452DownloadCallback(Audio472452 theOwner, AudioItem audioItem)
	{
		owner = theOwner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audio472452.onDownloadResult(owner, audioItem, result);
	}

	@Override
	public final void onError(String errorMessage, int httpResponseCode)
	{
		// Only codes -3 and -1 store the message on the owner. Other errors are ignored here.
		if ((httpResponseCode == -3) || (httpResponseCode == -1))
		{
			owner.downloadErrorMessage = errorMessage;
		}
	}
}
