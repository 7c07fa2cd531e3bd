package com.syrefen.burung.merpati.dara;

final class Audio270327_TrackInfoCallback
  implements MetadataCallback
{


	@Override
	public final void onMetadata(TrackMetadata info)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.hideRefreshIndicator();
		activity.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so that values from a previous
		// track are not shown. showingTrackInfo is set before showDialog(2).
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.expandPlaylist();
		activity.showDialog(2);
	}
  
  
        final Audio270327 activity;
        final AudioItem item;
        
        Audio270327_TrackInfoCallback(Audio270327 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }


}
