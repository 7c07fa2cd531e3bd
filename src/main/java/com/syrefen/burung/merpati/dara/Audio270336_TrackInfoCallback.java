/*
 * Turns the metadata answer for one AudioItem into the Audio270336 activity's track-info fields,
 * then shows dialog 2 in place of dialog 3. Before the fields are written it clears trackInfoTask
 * and pendingTrackInfoItem and hides the refresh item.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270336_TrackInfoCallback implements MetadataCallback {
    final Audio270336 activity;
    final AudioItem item;

    Audio270336_TrackInfoCallback(Audio270336 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMeta) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.hideRefreshItem();
        this.activity.trackInfoTitle = this.item.title;
        // A null answer sets artist, album and year to empty strings rather than null; title and
        // description always come from the item itself.
        if (trackMeta != null) {
            this.activity.trackInfoArtist = trackMeta.artist;
            this.activity.trackInfoAlbum = trackMeta.album;
            this.activity.trackInfoYear = trackMeta.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        this.activity.expandPlaylist();
        this.activity.showDialog(2);
    }
}
