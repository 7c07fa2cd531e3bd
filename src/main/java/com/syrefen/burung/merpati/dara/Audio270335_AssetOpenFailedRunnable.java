package com.syrefen.burung.merpati.dara;

final class Audio270335_AssetOpenFailedRunnable
        implements Runnable {

    final Audio270335 this$0;
    final AudioItem val$item;

    Audio270335_AssetOpenFailedRunnable(Audio270335 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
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
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
