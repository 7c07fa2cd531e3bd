/*
 * Forwards one AudioItem's MetadataFetchTask outcome to Audio270317: loaded metadata goes to
 * showTrackInfo, and error text to lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270317_StatusPageListener implements MetadataFetchTask.LoadListener {
  final Audio270317 activity;
  final AudioItem item;

  Audio270317_StatusPageListener(Audio270317 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    switch(code)
    {
    // Only -3 and -1 store the text; other codes return without changing lastBadHtml.
    case -3: 
    case -1: 
      activity.lastBadHtml = html;
      return;
    }
  }
  
  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    activity.showTrackInfo(this.item, metadata);
  }
}
