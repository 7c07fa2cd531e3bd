/*
 * Listener tied to the item it was built with. A successful load hands that item and the metadata
 * to the activity's showTrackInfo, while an error only touches lastStatusHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270304_StatusPageListener
  implements MetadataFetchTask.LoadListener
{
  final Audio270304 activity;
  final AudioItem item;

  Audio270304_StatusPageListener(Audio270304 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata trackMetadata)
  {
    activity.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String errorHtml, int statusCode)
  {
    // Only status codes -3 and -1 keep the error text. All other codes drop it.
    switch (statusCode)
    {
    case -3:
    case -1:
      // A later -3 or -1 error overwrites the stored text.
      activity.lastStatusHtml = errorHtml;
      break;
    default:
      break;
    }
  }
}
