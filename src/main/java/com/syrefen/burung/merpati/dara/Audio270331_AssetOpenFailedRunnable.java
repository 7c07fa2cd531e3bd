package com.syrefen.burung.merpati.dara;

final class Audio270331_AssetOpenFailedRunnable
	implements Runnable
{

	final Audio270331 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Shows the title and description with empty artist, album and year.
		this$0.removeDialog(3);
		this$0.stopRefreshSpin();
		this$0.expandPlaylist();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio270331_AssetOpenFailedRunnable(Audio270331 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}
}
