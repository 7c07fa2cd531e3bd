package com.syrefen.burung.merpati.dara;

final class Audio270335_StatusPageListener
        implements MetadataFetchTask.LoadListener {
    final Audio270335 activity;
    final AudioItem item;

    Audio270335_StatusPageListener(Audio270335 paramAudio270335, AudioItem paramAudioItem) {
        this.activity = paramAudio270335;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata paramTrackMetadata2) {
        this.activity.showTrackInfo(this.item, paramTrackMetadata2);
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
        this.activity.lastBadHtml = paramString;
    }
}
