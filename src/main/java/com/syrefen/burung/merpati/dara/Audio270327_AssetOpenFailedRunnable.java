package com.syrefen.burung.merpati.dara;

final class Audio270327_AssetOpenFailedRunnable implements Runnable {


	@Override
	public final void run()
	{
		// This ends in the same fields as a metadata result with no info: title and description from the
		// item, every other field empty, then dialog 2.
		activity.removeDialog(3);
		activity.hideRefreshIndicator();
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

        final Audio270327 activity;
        final AudioItem item;
        
        Audio270327_AssetOpenFailedRunnable(Audio270327 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }
}
