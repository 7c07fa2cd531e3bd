package com.syrefen.burung.merpati.dara;

// Shows only the attributes known locally
final class TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;
    final Audio270306 owner;
    
    TrackInfoFallbackRunnable(Audio270306 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Same result as a null metadata callback, but resetTrackInfoState() runs before the fields
     * are set rather than after.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
