/*
 * Repeats a runnable on the main thread: task runs it, then posts itself again after
 * intervalMillis, so the chain goes on only while running stays true.
 */
package com.cyremex.newsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every intervalMillis on the main thread while running is set. */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked before each tick, so clearing running ends the chain at the next post.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
