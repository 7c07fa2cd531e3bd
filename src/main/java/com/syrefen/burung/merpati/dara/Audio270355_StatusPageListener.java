package com.syrefen.burung.merpati.dara;

/**
 * Routes a metadata fetch's result for one item to the Audio270355 activity. onLoaded hands the
 * item and metadata to showTrackInfo.
 */
final class Audio270355_StatusPageListener implements MetadataFetchTask.LoadListener {
  final Audio270355 outer;
  final AudioItem item;

  Audio270355_StatusPageListener(Audio270355 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackMetadata trackMetadata) {
    this.outer.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(final String message, final int errCode) {
    switch (errCode) {
    // Codes -3 and -1 store the message in lastBadHtml. All other codes are ignored.
    case -3:
    case -1:
      outer.lastBadHtml = message;
      break;

    default:
      // Here lastBadHtml keeps whatever value it had before.
      break;
    }
  }
}
