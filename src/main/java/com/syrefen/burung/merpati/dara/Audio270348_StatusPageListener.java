/*
 * Forwards the result of one AudioItem's metadata load to Audio270348, whose showTrackInfo
 * receives the loaded metadata.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270348_StatusPageListener implements MetadataFetchTask.LoadListener {
  final Audio270348 owner;
  final AudioItem item;

  Audio270348_StatusPageListener(Audio270348 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
    }
  
  @Override
  public final void onError(String html, int code) {
      // After saving html in lastBadHtml, -1 and -3 fall through to the default return; other
      // codes return at once.
      switch (code) {
      case -1:
      case -3:
        this.owner.lastBadHtml = html;
      default:
        return;
      }
    }
}
