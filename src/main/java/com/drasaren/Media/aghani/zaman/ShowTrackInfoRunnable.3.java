/*
 * Fills the owner's track-info fields from an item's title and description, blanking the others,
 * then shows dialog 2 in place of dialog 3.
 */
package com.drasaren.Media.aghani.zaman;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio482388 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio482388 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		final Audio482388 owner = this.owner;
		// Dialog 3 is removed first, and every field is set before showDialog(2) so the dialog
		// reads the new values.
		owner.removeDialog(3);
		Audio482388.access$5300(owner);
		Audio482388.access$5500(owner);
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio482388.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
