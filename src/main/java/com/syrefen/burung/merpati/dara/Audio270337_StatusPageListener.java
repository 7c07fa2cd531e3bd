/*
 * Hands the result of one AudioItem's metadata load to its Audio270337 activity; a loaded result
 * goes to showTrackInfo with the item.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270337_StatusPageListener implements MetadataFetchTask.LoadListener {
    Audio270337 activity;
    final AudioItem item;
    
    Audio270337_StatusPageListener(Audio270337 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata trackInfo) {
        this.activity.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String lastHtml, int errorCode) {
        // Codes -1 and -3 keep the error text in lastBadHtml; no other code has a case, so it does
        // nothing.
        switch (errorCode) {
            case -3:
            case -1:
            {
                activity.lastBadHtml = lastHtml;
                break;
            }
        }
    }
}
