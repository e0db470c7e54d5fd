/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio479165$19 implements Runnable
{
	final Audio479165 audio;

	Audio479165$19(final Audio479165 outer)
	{
		audio = outer;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
