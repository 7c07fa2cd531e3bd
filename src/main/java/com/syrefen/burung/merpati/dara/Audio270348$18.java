package com.syrefen.burung.merpati.dara;

final class Audio270348$18 implements Runnable {
  final Audio270348 owner;
  final AudioItem item;

  Audio270348$18(Audio270348 paramAudio270348, AudioItem paramAudioItem) {
      this.owner = paramAudio270348;
      this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
      this.owner.removeDialog(3);
      Audio270348.resetTrackInfo(this.owner);
      // The layout is updated before the fields are set. Only title and description are shown, and
      // the other fields are cleared.
      Audio270348.updateTrackInfoLayout(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio270348.updateTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
}
