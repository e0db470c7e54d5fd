/*
 * Callback tied to one item: a metadata result goes to the outer screen to show track info, while
 * an error only stores its message on the outer object, and only for codes -3 and -1.
 */
package com.drasaren.Media.aghani.zaman;

final class Audio482343$16 implements MetadataCallback {
	Audio482343$16(Audio482343 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audio482343 outer;
	final AudioItem item;
	
	@Override
	public final void onResult(StreamMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		int problem = code;
		// Only error codes -3 and -1 keep their message.
		if (problem == -3 || problem == -1) {
			outer.lastBadHtml = message;
		}
	}
}
