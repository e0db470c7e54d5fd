/*
 * Forwards fetched stream metadata, together with its item, to the owner, and keeps the returned
 * HTML for certain error codes.
 */
package com.drasaren.Media.aghani.zaman;

final class TrackRequestListener implements StreamMetadataFetcher.ItemCallback {
	final Audio482388 owner;
	final AudioItem item;
	
	TrackRequestListener(final Audio482388 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata result) {
		Audio482388.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onError(final java.lang.String badHtml, final int code) {
		// Only codes -3 and -1 store the HTML on the owner as lastBadHtml; any other code is
		// ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
