/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, on the outer
 * screen it was built for.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio482343$19 implements Runnable {

	Audio482343$19(Audio482343 outer) {
		this.outer = outer;
	}
	
	final Audio482343 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
