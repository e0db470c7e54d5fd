/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio479172$19 implements Runnable {
   final Audio479172 activity;
   
   Audio479172$19(Audio479172 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);

      Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
