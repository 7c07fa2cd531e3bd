package com.syrefen.burung.merpati.dara;

/**
 * Shows dialog 2 for an item using only its title and description. It removes dialog 3, hides the
 * refreshing state, expands the playlist and blanks the remaining fields, then rebuilds the
 * recycler adapter.
 */
final class Audio270355_AssetOpenFailedRunnable implements Runnable {
  final Audio270355 outer;
  final AudioItem item;

  Audio270355_AssetOpenFailedRunnable(Audio270355 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.hideRefreshing();
    outer.expandPlaylist();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.setupRecyclerAdapter();
    // The flag is set before showDialog(2) is called.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
