/*
 * Repeats a task on the main looper at a fixed delay until stopped: start posts a tick that runs
 * the task and re-posts itself, and stop clears the flag and removes the pending tick.
 */
package com.dalvitix.dev26.sinach;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread while started; start() again does nothing. */
public class BlinkController
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Guards start so that a second call cannot post a second tick chain.
     */
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // Re-posting only after the task has run makes the gap between runs 500 ms plus the
            // task's own time.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
