package com.syrefen.burung.merpati.dara;

/**
 * Passes a metadata fetch's outcome for one track to the Audio270354 owner. A load goes to
 * showTrackInfo, and an error stores its html only for codes -3 and -1.
 */
final class Audio270354_StatusPageListener implements MetadataFetchTask.LoadListener {
    final Audio270354 owner;
    final AudioItem track;

    Audio270354_StatusPageListener(final Audio270354 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        // The metadata is forwarded as received, with no null check here.
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the returned html on the owner. Other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
