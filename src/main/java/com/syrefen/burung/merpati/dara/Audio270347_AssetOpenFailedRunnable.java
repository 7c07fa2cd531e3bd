package com.syrefen.burung.merpati.dara;

final class Audio270347_AssetOpenFailedRunnable
	implements Runnable
{
	final Audio270347 this$0;
	final AudioItem val$a;

	Audio270347_AssetOpenFailedRunnable(Audio270347 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description with blank metadata fields, the same result
		// as a null metadata callback.
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.expandPlaylist();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.refreshPlaylistView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
