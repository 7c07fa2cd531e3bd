/*
 * Takes the result of one metadata lookup for an AudioItem and fills the Audio270347 activity's
 * track info fields before showing dialog 2. Both branches make the same calls in the same order.
 * Title and description always come from the item, while artist, album and year come from the
 * metadata only when it is non-null.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270347_TrackInfoCallback
	implements MetadataCallback
{
	final Audio270347 activity;
	final AudioItem item;

	Audio270347_TrackInfoCallback(Audio270347 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		// The loading state is cleared first. Dialog 2 is then shown whether or not metadata
		// arrived.
		activity.removeDialog(3);
		// The task and pending item references are dropped before any field is written.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.hideRefreshAction();
		if(trackmetadata != null)
		{
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshPlaylistView();
			activity.showingTrackInfo = true;
			activity.expandPlaylist();
			activity.showDialog(2);
		} else
		{
			activity.trackInfoTitle = item.title;
			// Empty strings replace any artist, album or year left from an earlier track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshPlaylistView();
			activity.showingTrackInfo = true;
			activity.expandPlaylist();
			activity.showDialog(2);
		}
	}
}
