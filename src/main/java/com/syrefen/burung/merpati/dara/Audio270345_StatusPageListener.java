/*
 * Forwards the outcome of a metadata load for one AudioItem to its Audio270345 activity, where a
 * loaded result is shown with showTrackInfo.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270345_StatusPageListener implements MetadataFetchTask.LoadListener {

    final Audio270345 activity;
    final AudioItem item;

    Audio270345_StatusPageListener(Audio270345 audio270345, AudioItem audioitem) {
        activity = audio270345;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // The error string is stored in lastBadHtml only for -1 and -3; default is listed first,
        // but any other code still just breaks.
        switch (status) {
            default:
                break;

            case -1:
            case -3:
                activity.lastBadHtml = url;
                break;
        }
    }
}
