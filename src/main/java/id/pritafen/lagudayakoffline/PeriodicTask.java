/*
 * Drives a repeating callback on the main looper: start() posts tick, tick runs the task and
 * reposts itself, and stop() removes the pending tick.
 */
package id.pritafen.lagudayakoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop().
 */
public class PeriodicTask
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // Reposted after the task runs, so the 500 ms gap is measured from the end of one run
            // to the start of the next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public PeriodicTask(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // Keeps a second start() from beginning a second tick chain that would double the rate.
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
