package com.syrefen.burung.merpati.dara;

/**
 * Codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
 */
final class Audio270336_StatusPageListener implements MetadataFetchTask.LoadListener {
    final Audio270336 this$0;
    final AudioItem val$a;

    @Override
    public final void onError(String msg, int code) {
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = msg;
                return;
            default:
                return;
        }
    }

    Audio270336_StatusPageListener(Audio270336 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        // Hands the loaded metadata and the item it was requested for back to the activity.
        this.this$0.showTrackInfo(this.val$a, meta);
    }
}
