package com.mivorio.dev459376.app683979;

import android.os.Handler;

/**
 * A repeating timer: once its task is posted it runs every delay ms while running is set.
 */
final class DelayedRunner {

    boolean running;
    final Handler handler = new Handler();
    final long delay = 500;
    final Runnable task;

    DelayedRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
