package com.syrefen.burung.merpati.dara;

/**
 * Same as the metadata callback but with no metadata at all: only title and description come from
 * the item.
 */
final class Audio270346$18 implements Runnable {
	final Audio270346 audio;

	final AudioItem item;

	Audio270346$18(final Audio270346 packet, final AudioItem audioItem) {
		this.audio = packet;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio270346.access$5100(this.audio);
		Audio270346.access$5300(this.audio);
		// The fields are set after access$5300 here, unlike the metadata callback, which sets them
		// before it.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio270346.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
