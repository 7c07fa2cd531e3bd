package com.syrefen.burung.merpati.dara;

final class Audio270348_StatusPageListener implements MetadataFetchTask.LoadListener {
  final Audio270348 owner;
  final AudioItem item;

  Audio270348_StatusPageListener(Audio270348 paramAudio270348, AudioItem paramAudioItem) {
      this.owner = paramAudio270348;
      this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata2) {
      this.owner.showTrackInfo(this.item, paramTrackMetadata2);
    }
  
  @Override
  public final void onError(String paramString, int paramInt) {
      // Codes -1 and -3 fall through deliberately, keeping the failing text in lastBadHtml. All
      // other codes are ignored.
      switch (paramInt) {
      case -1:
      case -3:
        this.owner.lastBadHtml = paramString;
      default:
        return;
      }
    }
}
