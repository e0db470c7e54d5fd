/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable 
{
  final Audio479588 owner;
  ToastErrorRunnable(Audio479588 audio)
  {
    owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
