/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, with the outer
 * Audio482334 as the context.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio482334$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio482334 outer;

	Audio482334$19(Audio482334 audio482334)
	{
		outer = audio482334;
	}
}
