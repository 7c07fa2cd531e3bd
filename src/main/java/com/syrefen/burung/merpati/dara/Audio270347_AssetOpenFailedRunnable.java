/*
 * Shows dialog 2 for one AudioItem without metadata. After dialog 3 is removed and the refresh
 * action hidden, the playlist is expanded; only the title and description are kept, and the rest
 * are emptied.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270347_AssetOpenFailedRunnable
	implements Runnable
{
	final Audio270347 activity;
	final AudioItem item;

	Audio270347_AssetOpenFailedRunnable(Audio270347 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.expandPlaylist();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
