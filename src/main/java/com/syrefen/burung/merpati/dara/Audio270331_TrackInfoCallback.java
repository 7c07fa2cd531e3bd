/*
 * Applies a metadata result for one AudioItem to Audio270331: clears trackInfoTask and
 * gettingTrackInfoItem, stops the refresh spin, fills the trackInfo fields, refreshes the list and
 * opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270331_TrackInfoCallback implements MetadataCallback {
	final Audio270331 activity;
	final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.stopRefreshSpin();
		activity.trackInfoTitle = item.title;
		// Null metadata empties artist, album and year so an earlier track's values are not kept;
		// shoutcast is emptied either way.
		if (trackmetadata != null)
		{
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else
		{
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

	Audio270331_TrackInfoCallback(Audio270331 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}
}
