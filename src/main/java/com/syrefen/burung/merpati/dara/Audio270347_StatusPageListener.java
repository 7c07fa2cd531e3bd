/*
 * Sends the result of the metadata load for one AudioItem to Audio270347's showTrackInfo.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270347_StatusPageListener
	implements MetadataFetchTask.LoadListener
{
	final Audio270347 activity;
	final AudioItem item;

	Audio270347_StatusPageListener(Audio270347 audio, AudioItem audioitem)
	{
	  activity = audio;
	  item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
		return;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -1 and -3 save s in lastBadHtml; every other code is ignored.
		switch(i)
		{
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		default:
			break;
		}
	}
}
