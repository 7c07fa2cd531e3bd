package com.syrefen.burung.merpati.dara;

final class Audio270335_StatusPageListener
        implements MetadataFetchTask.LoadListener {
    final Audio270335 this$0;
    final AudioItem val$item;

    Audio270335_StatusPageListener(Audio270335 paramAudio270335, AudioItem paramAudioItem) {
        this.this$0 = paramAudio270335;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata paramTrackMetadata2) {
        this.this$0.showTrackInfo(this.val$item, paramTrackMetadata2);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -1 and -3 fall through the switch to record the text. Every other code is
        // ignored.
        switch (paramInt) {
            default:
                return;
            case -1:
            case -3:
        }
        this.this$0.lastBadHtml = paramString;
    }
}
