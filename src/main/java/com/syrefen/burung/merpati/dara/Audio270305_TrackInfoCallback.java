/*
 * Applies a metadata result for one AudioItem to Audio270305: clears metadataTask and pendingItem,
 * hides the refresh item, fills the trackInfo fields, refreshes the adapter and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270305_TrackInfoCallback implements MetadataCallback {
  private final Audio270305 activity;
  private final AudioItem item;

  Audio270305_TrackInfoCallback(Audio270305 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.metadataTask = null;
    this.activity.pendingItem = null;
    this.activity.hideRefreshItem();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata gives empty artist, album and year; title and description come from the item
    // in both cases, and shoutcast is emptied in both cases too.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshAdapter();
    // Set before the playlist expansion is started and the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.expandPlaylist();
    this.activity.showDialog(2);
  }
}
