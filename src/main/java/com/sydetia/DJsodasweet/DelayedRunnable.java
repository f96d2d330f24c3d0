/*
 * Wraps a task in a runnable that reposts itself on the main looper's handler; making the first
 * post and stopping the repeat are left to the caller.
 */
package com.sydetia.DJsodasweet;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating task on the main thread. Whoever posts runnable sets posted; while posted stays
 * true, each run of the task posts it again after delay, so the task repeats until
 * handler.removeCallbacks(runnable) and posted = false stop it.
 */
public class DelayedRunnable {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long delay = 500;
    public boolean posted;

    public DelayedRunnable(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // posted and delay are read after the task has run, so a task that clears posted
                // ends the repeat, and a new delay applies from the next post.
                if (posted)
                    handler.postDelayed(this, delay);
            }
        };
    }
}
