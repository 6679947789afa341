/*
 * Repeats a tick on the main thread every 500 ms; running must be set true before posting
 * blinkRunnable, or the first run does nothing.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval while running; the owner starts it by posting blinkRunnable.
 */
final class ProgressBlinker {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable blinkRunnable;

    ProgressBlinker(final Runnable tick) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // Checking running before rescheduling makes clearing it enough to end the loop.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(blinkRunnable);
        running = false;
    }
}
