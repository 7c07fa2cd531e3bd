package com.syrefen.burung.merpati.dara;

/**
 * Same display as the metadata callback, but with only the title and description filled in.
 */
final class Audio270336_AssetOpenFailedRunnable implements Runnable {
    final Audio270336 this$0;
    final AudioItem val$a;

    Audio270336_AssetOpenFailedRunnable(Audio270336 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshItem();
        this.this$0.expandPlaylist();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
