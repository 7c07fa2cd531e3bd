/*
 * Builds the Audio270336 track-info display from the AudioItem alone, with no metadata. It closes
 * dialog 3, hides the refresh item and expands the playlist before any field is set. It then
 * blanks artist, album, year and Shoutcast, refreshes the list, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.syrefen.burung.merpati.dara;

/**
 * Same display as the metadata callback, but with only the title and description filled in.
 */
final class Audio270336_AssetOpenFailedRunnable implements Runnable {
    final Audio270336 activity;
    final AudioItem item;

    Audio270336_AssetOpenFailedRunnable(Audio270336 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshItem();
        this.activity.expandPlaylist();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
