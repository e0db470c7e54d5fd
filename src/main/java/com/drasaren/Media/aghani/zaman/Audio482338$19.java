/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio482338$19 implements Runnable
{
    final Audio482338 activity;

    Audio482338$19(final Audio482338 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The 1 passed to makeText equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
