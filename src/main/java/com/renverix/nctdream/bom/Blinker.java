package com.renverix.nctdream.bom;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(); the player screens use it
 * to blink the current time while playback is paused.
 */
final class Blinker implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    Blinker(Runnable task) {
        this.task = task;
    }

    /** A second start while running keeps the one schedule. */
    void start() {
        if (!running) {
            running = true;
            // The first run comes after 500 ms, not at once.
            handler.postDelayed(this, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        // The flag also stops a run already taken off the queue.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            // Each run schedules the next while the blinker is still running.
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
