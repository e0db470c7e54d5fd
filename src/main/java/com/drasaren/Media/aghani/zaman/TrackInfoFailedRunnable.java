/*
 * Removes dialog 3 and shows a long toast saying the track info could not be had. No track-info
 * fields are changed.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio481523 activity;

    TrackInfoFailedRunnable(Audio481523 paramAudio) {
        this.activity = paramAudio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
