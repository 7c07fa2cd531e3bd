package com.syrefen.burung.merpati.dara;

/**
 * Turns a finished metadata lookup for one item into the track info shown by the Audio270348
 * owner. It drops the owner's task and item references and hides the refresh icon. It then writes
 * all six trackInfo fields, rebuilds the playlist adapter and expands the playlist before calling
 * showDialog(2).
 */
final class Audio270348_TrackInfoCallback implements MetadataCallback {
  final Audio270348 owner;
  final AudioItem item;

  Audio270348_TrackInfoCallback(Audio270348 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
  }
  
  @Override
  public final void onMetadata(final TrackMetadata trackMetadata) {
      // Dialog 3 is removed before dialog 2 is shown. Every field is set, so values from an
      // earlier track never remain.
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.hideRefreshIcon();
      // The title comes from the item, so it is set even when the metadata is null.
      this.owner.trackInfoTitle = this.item.title;
      if (trackMetadata != null) {
        this.owner.trackInfoArtist = trackMetadata.artist;
        this.owner.trackInfoAlbum = trackMetadata.album;
        this.owner.trackInfoYear = trackMetadata.year;
      } else {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }
      // The shoutcast field is cleared whether or not metadata arrived.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshPlaylistAdapter();
      this.owner.showingTrackInfo = true;
      this.owner.expandPlaylist();
      this.owner.showDialog(2);
    }
}
