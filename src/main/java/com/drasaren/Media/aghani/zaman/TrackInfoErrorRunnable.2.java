/*
 * Closes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio482388 owner;
	
	TrackInfoErrorRunnable(final Audio482388 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		final Audio482388 owner = this.owner;
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
