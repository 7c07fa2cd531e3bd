/*
 * Shows dialog 2 on the Audio270354 owner for one AudioItem without metadata. Dialog 3 is removed
 * and the refresh action hidden, and the track-info fields get the item's title and description
 * while the other fields stay empty.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270354_AssetOpenFailedRunnable implements Runnable {
    final Audio270354 owner;
    final AudioItem track;

    Audio270354_AssetOpenFailedRunnable(final Audio270354 owner, final AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.refreshPlaylistView();
        {
            // The inner block only gives track a local name.
            final AudioItem info = track;
            owner.trackInfoTitle = info.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = info.description;
            owner.refreshPlaylistView();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
}
