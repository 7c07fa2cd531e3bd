/*
 * Shows the Audio270335 track-info dialog from the AudioItem alone. It closes dialog 3, stops the
 * refresh animation and expands the playlist, fills the fields, refreshes the playlist view and
 * opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270335_AssetOpenFailedRunnable
        implements Runnable {

    final Audio270335 activity;
    final AudioItem item;

    Audio270335_AssetOpenFailedRunnable(Audio270335 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        this.activity.expandPlaylist();
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings rather than null, so values left over from a previous track are replaced.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
