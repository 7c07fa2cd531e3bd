package com.syrefen.burung.merpati.dara;

final class Audio270317$17 implements MetadataCallback {
  final Audio270317 activity;
  final AudioItem item;

  Audio270317$17(Audio270317 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
    // removeDialog() drops the dialog's saved state, so it is built again the next time it is
    // shown.
    activity.removeDialog(3);
    Audio270317.access$5100(activity);
    activity.trackInfoTitle = this.item.title;
    if (paramTrackMetadata != null)
    {
      activity.trackInfoArtist = paramTrackMetadata.artist;
      activity.trackInfoAlbum = paramTrackMetadata.album;
      activity.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      // Cleared when there is no metadata, so values from an earlier track are not shown.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared on this path, even when metadata is present.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    Audio270317.access$4900(activity);
    activity.showingTrackInfo = true;
    Audio270317.access$5300(activity);
    activity.showDialog(2);
  }
}
