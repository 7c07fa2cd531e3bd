package com.syrefen.burung.merpati.dara;

final class Audio270348_AssetOpenFailedRunnable implements Runnable {
  final Audio270348 owner;
  final AudioItem item;

  Audio270348_AssetOpenFailedRunnable(Audio270348 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
  }
  
  @Override
  public final void run() {
      this.owner.removeDialog(3);
      this.owner.hideRefreshIcon();
      // The expand is requested before the fields are set. Only title and description are shown, and
      // the other fields are cleared.
      this.owner.expandPlaylist();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshPlaylistAdapter();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
}
