/*
 * Wraps a runnable so that each run posts itself again on the handler 500 ms later while blinking
 * is true.
 */
package com.soldetro.kantalagadjdoll;

import android.os.Handler;

/** Runs a runnable every intervalMillis while blinking is set. */
public class BlinkHelper {

    boolean blinking;
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    final Runnable blinkRunnable;

    public BlinkHelper(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // This is checked after each run, so a callback already posted when blinking is
                // cleared still runs once more, then stops.
                if (blinking) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
