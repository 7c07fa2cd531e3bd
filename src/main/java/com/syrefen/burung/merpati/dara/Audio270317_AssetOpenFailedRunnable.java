/*
 * Shows Audio270317 track info for one AudioItem without fetched metadata: only its title and
 * description, other fields empty, then setupTrackList and dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270317_AssetOpenFailedRunnable
  implements Runnable
{
  final Audio270317 activity;
  final AudioItem item;

  Audio270317_AssetOpenFailedRunnable(Audio270317 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    // expandPlaylist runs here before the fields are set, unlike in Audio270317_TrackInfoCallback.
    activity.expandPlaylist();
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.setupTrackList();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
