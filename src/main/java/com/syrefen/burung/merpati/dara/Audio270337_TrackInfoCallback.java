/*
 * Fills the Audio270337 activity's track-info fields from one AudioItem and its metadata answer.
 * It also clears infoTask and pendingItem and hides the refresh spinner, then refreshes and
 * expands the playlist and shows dialog 2 in place of dialog 3.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270337_TrackInfoCallback implements MetadataCallback {
    Audio270337 activity;
	final AudioItem item;
    
    Audio270337_TrackInfoCallback(Audio270337 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata info) {
    	activity.removeDialog(3);
    	activity.infoTask = null;
    	activity.pendingItem = null;
        activity.hideRefreshSpinner();
        activity.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings; the shoutcast field is
        // emptied in both cases.
        if (info != null) {
        	activity.trackInfoArtist = info.artist;
        	activity.trackInfoAlbum = info.album;
        	activity.trackInfoYear = info.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistList();
        activity.showingTrackInfo = true;
        activity.expandPlaylist();
        activity.showDialog(2);
    }
}
