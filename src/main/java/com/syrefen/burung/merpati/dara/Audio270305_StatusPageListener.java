/*
 * Listener tied to one item. A load passes that item and the metadata to showTrackInfo, and an
 * error at most updates lastMetadataHtml, never the display.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270305_StatusPageListener implements MetadataFetchTask.LoadListener {
  private final Audio270305 activity;
  private final AudioItem item;

  Audio270305_StatusPageListener(Audio270305 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata track)
  {
    this.activity.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String response, int result)
  {
    // Only result codes -3 and -1 keep the response text; all other codes are ignored.
    switch (result)
    {
    case -3:
    case -1:
      // A later -3 or -1 error replaces the stored text.
      this.activity.lastMetadataHtml = response;
      break;
    default:
      break;
    }
  }
}
