package com.syrefen.burung.merpati.dara;

// Shows only the attributes known locally
final class Audio270306_AssetOpenFailedRunnable implements Runnable {

    final AudioItem item;
    final Audio270306 owner;
    
    Audio270306_AssetOpenFailedRunnable(Audio270306 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Same result as a null metadata callback, but expandPlaylist() runs before the fields
     * are set rather than after.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.expandPlaylist();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
