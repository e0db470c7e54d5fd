/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio479579$19
  implements Runnable
{
	final Audio479579 outer;

	Audio479579$19(final Audio479579 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
