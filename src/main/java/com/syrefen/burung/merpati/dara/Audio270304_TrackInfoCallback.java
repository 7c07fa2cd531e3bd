/*
 * Receives metadata for one AudioItem and shows it on Audio270304: clears trackInfoTask and
 * pendingTrackInfoItem, stops the refresh animation, sets the trackInfo fields, refreshes the list
 * and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270304_TrackInfoCallback
  implements MetadataCallback
{
  final Audio270304 activity;
  final AudioItem item;

  Audio270304_TrackInfoCallback(Audio270304 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.stopRefreshAnimation();
     activity.trackInfoTitle = item.title;
    // A null result still shows the item's title and description, with artist, album and year
    // emptied rather than left over from an earlier track.
    if (trackMetadata != null)
    {
       activity.trackInfoArtist = trackMetadata.artist;
       activity.trackInfoAlbum = trackMetadata.album;
       activity.trackInfoYear = trackMetadata.year;
    }
    else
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
}
