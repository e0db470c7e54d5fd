/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio479525$19
 implements Runnable
{
	final  Audio479525 audio;
	
	Audio479525$19(
		 Audio479525 audio
	) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
             audio, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG
		).show();
    }
}
