/*
 * Passes the outcome of a metadata load for one AudioItem back to its Audio270336 activity; a
 * loaded result goes to showTrackInfo together with that item.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270336_StatusPageListener implements MetadataFetchTask.LoadListener {
    final Audio270336 activity;
    final AudioItem item;

    @Override
    public final void onError(String msg, int code) {
        // Only codes -1 and -3 store the text in lastBadHtml; any other code leaves it unchanged.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = msg;
                return;
            default:
                return;
        }
    }

    Audio270336_StatusPageListener(Audio270336 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        this.activity.showTrackInfo(this.item, meta);
    }
}
