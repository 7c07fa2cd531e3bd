package com.syrefen.burung.merpati.dara;

final class Audio270327$17
  implements MetadataCallback
{


	@Override
	public final void onInfoReceived(TrackMetadata info)
	{
		activity.removeDialog(3);
		Audio270327.access$5100(activity);
		activity.trackTitle = item.title;
		// Without metadata, artist, album and year are blanked so that values from a previous
		// track are not shown. trackInfoReady is set before showDialog(2).
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audio270327.access$4900(activity);
		activity.trackInfoReady = true;
		Audio270327.access$5300(activity);
		activity.showDialog(2);
	}
  
  
        final Audio270327 activity;
        final AudioItem item;
        
        Audio270327$17(Audio270327 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }


}
