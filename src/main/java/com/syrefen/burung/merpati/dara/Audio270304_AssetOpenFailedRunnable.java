package com.syrefen.burung.merpati.dara;

/**
 * Shows track info for one AudioItem with no fetched metadata: keeps only the item's title and
 * description, leaves every other field empty, and opens dialog 2.
 */
final class Audio270304_AssetOpenFailedRunnable
  implements Runnable
{
  final Audio270304 activity;
  final AudioItem item;

  Audio270304_AssetOpenFailedRunnable(Audio270304 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.expandPlaylist();
// Unlike in Audio270304_TrackInfoCallback, expandPlaylist runs here before the fields are set.
activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription =  item.description;
    activity.refreshList();
   activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
