package com.drasaren.Media.aghani.zaman;

import android.os.Handler;
import android.os.Looper;

/*
 * Runs a task on the main thread at once and then every half second until stopped; the screens
 * use it to blink the elapsed time while a track is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    // Starting again restarts the cycle rather than adding a second one.
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
