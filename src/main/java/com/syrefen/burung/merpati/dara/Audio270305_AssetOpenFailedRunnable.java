/*
 * Fallback that hides the refresh item and replaces dialog 3 with dialog 2, building the track
 * info from the item alone. The fields end the same as after a null result in
 * Audio270305_TrackInfoCallback.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270305_AssetOpenFailedRunnable implements Runnable {
  private final Audio270305 activity;
  private final AudioItem item;

  Audio270305_AssetOpenFailedRunnable(Audio270305 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description; every metadata field is blanked.
    this.activity.removeDialog(3);
    this.activity.hideRefreshItem();
    // Here the playlist is expanded before the fields are set, while the callback expands it
    // after.
    this.activity.expandPlaylist();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
