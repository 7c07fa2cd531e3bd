package com.syrefen.burung.merpati.dara;

final class Audio270327_StatusPageListener
  implements MetadataFetchTask.LoadListener
{


	/**
	 * Only codes -3 and -1 store their message in lastBadHtml. Any other code is ignored and
	 * leaves the earlier message in place.
	 */
	@Override
	public final void onError(String message, int code)
	{
		// Only error codes -3 and -1 keep their message.
		switch (code) {
			case -3:
			case -1:
				{
					activity.lastBadHtml = message;
					break;
				}
			default:
				break;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata details)
	{
		activity.showTrackInfo(item, details);
	}
  
  
        final Audio270327 activity;
        final AudioItem item;
        
        Audio270327_StatusPageListener(Audio270327 activity, AudioItem item)
        {
            super();
            this.activity = activity;
            this.item = item;
        }


}
