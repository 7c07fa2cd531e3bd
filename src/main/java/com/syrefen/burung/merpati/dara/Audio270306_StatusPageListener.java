/*
 * Forwards one AudioItem's MetadataFetchTask outcome to Audio270306: loaded metadata goes to
 * showTrackInfo, and error pages go to lastBadHtml.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270306_StatusPageListener implements MetadataFetchTask.LoadListener {
    
    final AudioItem item;
    final Audio270306 owner;

    Audio270306_StatusPageListener(Audio270306 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String htmlPage, int errorCode) {
        switch (errorCode) {
            // Keep the page for these error codes
            case -3:
            case -1:
                owner.lastBadHtml = htmlPage;
                break;
            // Other codes, -2 for example, change nothing, so lastBadHtml keeps the page from the
            // last -3 or -1 error.
            default:
                break;
        }
    }
}
