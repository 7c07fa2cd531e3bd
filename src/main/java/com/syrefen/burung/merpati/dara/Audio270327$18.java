package com.syrefen.burung.merpati.dara;

final class Audio270327$18 implements Runnable {


	@Override
	public final void run()
	{
		// This ends in the same fields as a metadata result with no info: title and path from the
		// item, every other field empty, then dialog 2.
		activity.removeDialog(3);
		Audio270327.access$5100(activity);
		Audio270327.access$5300(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audio270327.access$4900(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

        final Audio270327 activity;
        final AudioItem item;
        
        Audio270327$18(Audio270327 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }
}
