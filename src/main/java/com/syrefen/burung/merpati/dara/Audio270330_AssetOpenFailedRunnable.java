package com.syrefen.burung.merpati.dara;

/**
 * Shows track info with only the item's title and description. Artist, album, year and Shoutcast
 * are cleared so earlier values are not shown.
 */
final class Audio270330_AssetOpenFailedRunnable implements Runnable {
    final Audio270330 this$0;
    final AudioItem val$item;

    Audio270330_AssetOpenFailedRunnable(Audio270330 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.expandPlaylist();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription
                = this.val$item.description;
        this.this$0.setupTrackList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
