/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a toast.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio482393$19 implements Runnable {
	final Audio482393 activity;
	
	Audio482393$19(Audio482393 activity) {
	   this.activity = activity;
	}
	
    @Override
    public final void run() {
		// 3: getting track info dialog
		activity.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();  
    }
}
