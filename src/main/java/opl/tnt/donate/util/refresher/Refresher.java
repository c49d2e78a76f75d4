/*
 * Drives periodic refreshes on an Android Handler. resumeRefresher clears anything already queued
 * and posts the runnable after the refresh rate, and the RepeatedRunnable reposts itself after
 * each pass, so the cycle keeps going until pauseRefresher removes the pending callbacks.
 * setRunnable must be called before either resume method, because both use the runnable directly.
 */
package opl.tnt.donate.util.refresher;

import android.os.Handler;
import android.util.Log;

/**
 * Schedules a {@link RepeatedRunnable} on a handler at a fixed refresh rate.
 */
public class Refresher
{
    private static final String TAG = Refresher.class.getSimpleName();

    private final String refresherName;
    private long refreshRateInMs;

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the Refresher.
     */
    private final Handler handler = new Handler();
    private RepeatedRunnable runnable;

    public Refresher(final String refresherName, final long refreshRateInMs) {
        this.refresherName = refresherName;
        this.refreshRateInMs = refreshRateInMs;
    }

    public void setRunnable(RepeatedRunnable runnable)
    {
        this.runnable = runnable;
    }

    //
    // Handler's handling
    //

    public void pauseRefresher()
    {
        Log.d(refresherName, "Pause refresher");
        // Passing null removes every callback and message on this handler, which is what breaks
        // the self-reposting loop.
        handler.removeCallbacksAndMessages(null);
    }

    public void resumeAndRunRefresher()
    {
        // run now
        Log.i(TAG, "calling runnable for refresher");
        runnable.run();

        // start refreshing
        resumeRefresher();
    }

    public void resumeRefresher()
    {
        // protect against double calls
        pauseRefresher();

        // register next pass
        Log.d(refresherName, "Resume refresh");
        handler.postDelayed(runnable, refreshRateInMs);
    }

    Handler getHandler()
    {
        return handler;
    }

    //
    //  Getters & setters.
    //

    long getRefreshRateInMs()
    {
        return refreshRateInMs;
    }

    /**
     * The new rate takes effect at the next repost, because RepeatedRunnable reads it on each
     * pass.
     */
    public void setRefreshRateInMs(long refreshRateInMs)
    {
        this.refreshRateInMs = refreshRateInMs;
    }
}
