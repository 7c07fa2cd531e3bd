/*
 * Builds the Audio270331 track-info display from the AudioItem alone. The fields come out the same
 * as the metadata callback given null metadata, but this path leaves trackInfoTask and
 * gettingTrackInfoItem untouched.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270331_AssetOpenFailedRunnable
	implements Runnable
{

	final Audio270331 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Shows the title and description with empty artist, album and year.
		activity.removeDialog(3);
		activity.stopRefreshSpin();
		activity.expandPlaylist();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio270331_AssetOpenFailedRunnable(Audio270331 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
