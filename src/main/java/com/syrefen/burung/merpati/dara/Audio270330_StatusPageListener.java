/*
 * Forwards one AudioItem's MetadataFetchTask outcome to Audio270330: loaded metadata goes to
 * showTrackInfoDialog, and the error string goes to lastTrackInfoUrl.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270330_StatusPageListener implements MetadataFetchTask.LoadListener {
    final Audio270330 activity;
    final AudioItem item;

    Audio270330_StatusPageListener(Audio270330 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        switch (status) {
            // Only -3 and -1 store the string; any other status leaves lastTrackInfoUrl as it was.
            case -3:
            case -1:
                this.activity.lastTrackInfoUrl = url;
                break;
            default:
                break;
        }
    }
}
