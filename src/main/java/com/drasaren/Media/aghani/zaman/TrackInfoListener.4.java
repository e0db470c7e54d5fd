/*
 * Receives track info for one item, fills the owner's track-info fields and shows dialog 2 in
 * place of dialog 3.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackInfoListener implements InfoListener {
	final Audio482388 owner;
	final AudioItem item;

	TrackInfoListener(final Audio482388 audio482388, final AudioItem item) {
		this.owner = audio482388;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		final Audio482388 owner = this.owner;
		owner.removeDialog(3);
		Audio482388.access$5300(owner);
		owner.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year so that values from a previous track are not
		// shown. Title and description always come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio482388.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio482388.access$5500(owner);
		owner.showDialog(2);
	}
}
