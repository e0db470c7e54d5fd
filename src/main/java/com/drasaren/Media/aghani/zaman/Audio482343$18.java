package com.drasaren.Media.aghani.zaman;

/**
 * Same as the callback path with no info, except the pending item is cleared before the fields
 * are filled.
 */
final class Audio482343$18 implements Runnable {
	final Audio482343 outer;
	final AudioItem item;

	Audio482343$18(Audio482343 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.updateTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
