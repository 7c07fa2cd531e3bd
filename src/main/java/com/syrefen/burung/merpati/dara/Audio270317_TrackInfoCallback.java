/*
 * Applies a metadata result for one AudioItem to Audio270317: clears trackInfoTask and
 * gettingTrackInfoItem, stops the refresh animation, fills the trackInfo fields, rebuilds the
 * track list and opens dialog 2.
 */
package com.syrefen.burung.merpati.dara;

final class Audio270317_TrackInfoCallback implements MetadataCallback {
  final Audio270317 activity;
  final AudioItem item;

  Audio270317_TrackInfoCallback(Audio270317 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.gettingTrackInfoItem = null;
    activity.stopRefreshAnimation();
    activity.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year are emptied, replacing any earlier track's
    // values; shoutcast is emptied either way.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.setupTrackList();
    activity.showingTrackInfo = true;
    activity.expandPlaylist();
    activity.showDialog(2);
  }
}
