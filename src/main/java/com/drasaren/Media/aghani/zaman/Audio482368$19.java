/*
 * Removes dialog 3 from Audio482368 and shows a toast with the unable_to_get_track_info string.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio482368 this$0;

   TrackInfoErrorRunnable(Audio482368 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
