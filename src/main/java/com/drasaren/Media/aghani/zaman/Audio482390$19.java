/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio482390$19 implements Runnable
{
	Audio482390$19(Audio482390 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio482390 this$0;
}
