/*
 * This Runnable closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    final Audio482326 activity;
    UnableToGetInfoToast(Audio482326 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
