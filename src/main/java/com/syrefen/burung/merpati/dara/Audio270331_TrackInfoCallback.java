package com.syrefen.burung.merpati.dara;

final class Audio270331_TrackInfoCallback implements MetadataCallback {
	final Audio270331 this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// Closes dialog 3 and then opens dialog 2. With null metadata, only the title and
		// description are shown, and artist, album and year are empty.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfoItem = null;
		this$0.stopRefreshSpin();
		this$0.trackInfoTitle = val$item.title;
		if (trackmetadata != null)
		{
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.expandPlaylist();
		this$0.showDialog(2);
	}

	Audio270331_TrackInfoCallback(Audio270331 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}
}
