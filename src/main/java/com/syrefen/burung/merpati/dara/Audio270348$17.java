package com.syrefen.burung.merpati.dara;

final class Audio270348$17 implements MetadataCallback {
  final Audio270348 owner;
  final AudioItem item;

  Audio270348$17(Audio270348 paramAudio270348, AudioItem paramAudioItem) {
      this.owner = paramAudio270348;
      this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(final TrackMetadata trackMetadata) {
      // Dialog 3 is removed before dialog 2 is shown. The reset comes first so values from an
      // earlier track never remain.
      this.owner.removeDialog(3);
      Audio270348.resetTrackInfo(this.owner);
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
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio270348.updateTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      Audio270348.updateTrackInfoLayout(this.owner);
      this.owner.showDialog(2);
    }
}
