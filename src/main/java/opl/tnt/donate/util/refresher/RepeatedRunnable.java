/*
 * Runs one refresh pass and then reposts itself on the Refresher's handler at that Refresher's
 * current rate, which forms the repeating loop. Both targets are held weakly. If the Refreshable
 * has been collected, only the callback is skipped. If the Refresher has been collected, nothing
 * is reposted and the loop ends.
 */
package opl.tnt.donate.util.refresher;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Class responsible for calling {@link Refreshable#onRefresh()}
 * and schedule next refresh.
 */
public class RepeatedRunnable
        implements Runnable
{
    private final WeakReference<Refreshable>    refreshable;
    private final WeakReference<Refresher>      refresher;

    public RepeatedRunnable(Refresher refresher, Refreshable refreshable)
    {
        this.refresher      = new WeakReference<>(refresher);
        this.refreshable    = new WeakReference<>(refreshable);
    }

    @Override
    public void run()
    {
        // run refresh
        final Refreshable ref = refreshable.get();
        if (ref != null)
        {
            ref.onRefresh();
        }

        // schedule next
        final Refresher refresher = this.refresher.get();
        if (refresher != null)
        {
            final Handler h = refresher.getHandler();
            h.postDelayed(this, refresher.getRefreshRateInMs());
        }
    }
}
