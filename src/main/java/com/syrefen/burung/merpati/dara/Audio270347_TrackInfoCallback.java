package com.syrefen.burung.merpati.dara;

final class Audio270347_TrackInfoCallback
	implements MetadataCallback
{
	final Audio270347 this$0;
	final AudioItem val$a;

	Audio270347_TrackInfoCallback(Audio270347 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// The loading state is cleared first. Dialog 2 is then shown whether or not metadata
		// arrived.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.hideRefreshAction();
		if(trackmetadata != null)
		{
			this$0.trackInfoTitle = val$a.title;
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$a.description;
			this$0.refreshPlaylistView();
			this$0.showingTrackInfo = true;
			this$0.expandPlaylist();
			this$0.showDialog(2);
		} else
		{
			this$0.trackInfoTitle = val$a.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$a.description;
			this$0.refreshPlaylistView();
			this$0.showingTrackInfo = true;
			this$0.expandPlaylist();
			this$0.showDialog(2);
		}
	}
}
