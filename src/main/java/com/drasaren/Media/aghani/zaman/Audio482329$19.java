/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.drasaren.Media.aghani.zaman;

import android.widget.Toast;

final class Audio482329$19 implements Runnable {
    private final Audio482329 owner;

    Audio482329$19(Audio482329 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
