/*
 * Forwards one AudioItem's MetadataFetchTask outcome to Audio270331: loaded metadata goes to
 * showTrackInfo, and error text to lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270331_StatusPageListener implements MetadataFetchTask.LoadListener {
	final Audio270331 activity;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		// Only -3 and -1 store the text; other codes leave lastBadHtml unchanged.
		case -3: 
		case -1: 
			activity.lastBadHtml = s;
			break;
		default:
			break;
		}
	}

	Audio270331_StatusPageListener(Audio270331 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
