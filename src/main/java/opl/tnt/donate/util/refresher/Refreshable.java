package opl.tnt.donate.util.refresher;

/**
 * Defines a contract that all classes have to implement if they want to be notified when
 * its time to refresh.
 */
public interface Refreshable
{

    /**
     * Called once per refresh pass, on the looper thread that created the Refresher.
     */
    void onRefresh();
}
