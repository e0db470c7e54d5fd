package com.drasaren.Media.aghani.zaman;

final class Audio482343$17 implements TrackInfoListener {
	final Audio482343 outer;
	final AudioItem item;
	
	Audio482343$17(Audio482343 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. Every field is set below so nothing from
		// an earlier track stays visible.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (null != info) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// Without track info the fields are set to empty strings, not left null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank on this path, even when info is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoState();
		outer.showDialog(2);
	}
}
