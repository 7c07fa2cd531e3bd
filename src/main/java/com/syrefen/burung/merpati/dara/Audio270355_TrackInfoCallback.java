package com.syrefen.burung.merpati.dara;

final class Audio270355_TrackInfoCallback implements MetadataCallback {
  final Audio270355 outer;
  final AudioItem item;

  Audio270355_TrackInfoCallback(Audio270355 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  /**
   * Called with the loaded metadata, which may be null.
   */
  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    // Dialog 3 is removed before dialog 2 is shown. Audio270355_AssetOpenFailedRunnable and
    // Audio270355_NoTrackInfoRunnable use the same ids.
    outer.removeDialog(3);
    outer.trackInfoTaskRef = null;
    outer.pendingTrackInfoItem = null;
    outer.hideRefreshing();
    outer.trackInfoTitle = item.title;
    if (metadata != null) {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.setupRecyclerAdapter();
    outer.showingTrackInfo = true;
    outer.expandPlaylist();
    outer.showDialog(2);
  }
}
