/*
 * Runnable that removes dialog 3 from the Audio482337 activity and shows a long toast saying track
 * info could not be retrieved.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio482337 owner;
    
    TrackInfoErrorTask(Audio482337 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
            ).show();
    }
}
