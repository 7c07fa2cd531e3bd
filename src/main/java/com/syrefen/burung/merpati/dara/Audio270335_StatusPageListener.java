/*
 * Forwards one AudioItem's MetadataFetchTask outcome to Audio270335: loaded metadata goes to
 * showTrackInfo, and error text to lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270335_StatusPageListener
        implements MetadataFetchTask.LoadListener {
    final Audio270335 activity;
    final AudioItem item;

    Audio270335_StatusPageListener(Audio270335 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            // Every code except -1 and -3 returns here; those two fall out of the switch to the
            // store below.
            default:
                return;
            case -1:
            case -3:
        }
        this.activity.lastBadHtml = html;
    }
}
