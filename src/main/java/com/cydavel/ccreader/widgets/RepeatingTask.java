/*
 * Runs a TickListener on the main looper at a fixed interval. start schedules the first run one
 * interval later, and each run posts itself again. cancel sets a flag and removes any pending run.
 */
package com.cydavel.ccreader.widgets;

import android.os.Handler;
import android.os.Looper;

/**
 * Utility class to run a task at a fixed interval.
 */
public class RepeatingTask implements Runnable {
    private boolean cancelled;
    /**
     * Overwritten by every call to start.
     */
    private long intervalMillis = 4000;
    private TickListener callback;
    private Handler handler;

    public RepeatingTask(TickListener callback) {
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void cancel() {
        this.cancelled = true;
        handler.removeCallbacks(this);
    }

    public void start(long intervalMillis) {
        // Removing any pending run first prevents two schedules when start is called again.
        handler.removeCallbacks(this);
        this.cancelled = false;
        this.intervalMillis = intervalMillis;
        handler.postDelayed(this, intervalMillis);
    }

    @Override
    public void run() {
        if (!cancelled) {
            if (callback != null) {
                callback.onTick();
            }
            // Checked again after onTick, so a cancel() made inside the callback stops the next
            // post.
            if (!cancelled) {
                handler.postDelayed(this, intervalMillis);
            }
        }
    }

    public interface TickListener {
        void onTick();
    }
}
