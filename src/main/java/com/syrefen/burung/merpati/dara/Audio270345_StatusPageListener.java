package com.syrefen.burung.merpati.dara;

final class Audio270345_StatusPageListener implements MetadataFetchTask.LoadListener {

    final Audio270345 this$0;
    final AudioItem val$item;

    Audio270345_StatusPageListener(Audio270345 audio270345, AudioItem audioitem) {
        this$0 = audio270345;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        // The item captured at construction is passed along with the fetched metadata.
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -1 and -3 record the url in lastBadHtml. Every other status is ignored.
        switch (status) {
            default:
                break;

            case -1:
            case -3:
                this$0.lastBadHtml = url;
                break;
        }
    }
}
