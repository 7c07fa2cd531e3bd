/*
 * Shows Audio270330 track info for one AudioItem without fetched metadata: removes dialog 3, stops
 * the refresh animation, sets title and description from the item with other fields empty, then
 * opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270330_AssetOpenFailedRunnable implements Runnable {
    final Audio270330 activity;
    final AudioItem item;

    Audio270330_AssetOpenFailedRunnable(Audio270330 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        // The playlist is expanded before any field changes, whereas the metadata callbacks expand
        // it after.
        this.activity.expandPlaylist();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription
                = this.item.description;
        this.activity.setupTrackList();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
