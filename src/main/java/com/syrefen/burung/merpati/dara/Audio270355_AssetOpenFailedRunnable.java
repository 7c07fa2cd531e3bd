package com.syrefen.burung.merpati.dara;

final class Audio270355_AssetOpenFailedRunnable implements Runnable {
  final /* synthetic */ Audio270355 outer;
  final /* synthetic */ AudioItem val$item;

  Audio270355_AssetOpenFailedRunnable(Audio270355 activity, AudioItem item) {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.hideRefreshing();
    outer.expandPlaylist();
    outer.trackInfoTitle = val$item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$item.description;
    outer.setupRecyclerAdapter();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
