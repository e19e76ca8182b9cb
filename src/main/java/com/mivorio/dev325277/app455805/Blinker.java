package com.mivorio.dev325277.app455805;

import android.os.Handler;

/**
 * Runs a runnable every interval ms on the thread that made it. The owner starts it by posting
 * task to handler and setting running; it stops it by removing task and clearing running.
 */
final class Blinker {
    final Handler handler = new Handler();
    long interval = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
