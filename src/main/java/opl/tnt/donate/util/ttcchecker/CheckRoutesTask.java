package opl.tnt.donate.util.ttcchecker;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import opl.tnt.donate.Find;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.Util;

/**
 * Checks that the local database holds the full set of routes, and when it doesn't, asks the
 * activity to show its corrupt-data alert. doInBackground returns false when the local count is
 * below the configured minimum or differs from the remote count, and true when the counts match.
 * It returns null when the answer can't be known: offline, an implausible remote count, or a
 * failed fetch or other error. onPostExecute acts only on false; null and true are just logged.
 * The activity is held weakly, and both phases stop early if it has been collected.
 */
public class CheckRoutesTask
        extends AsyncTask<Object, Void, Boolean>
{

    private static final String TAG = "CheckRoutesTask";

    /**
     * Weak reference so the task does not keep the activity alive.
     */
    private WeakReference<Find> findActivity;
    /**
     * This static cache of the remote route count is shared by all instances for the life of the
     * process, so later runs compare against it without fetching again.
     */
    private static Integer NUMBER_OF_ROUTES_IN_ONLINE;
    /**
     * The constructor overwrites this from remote config, so the most recently constructed task's
     * value applies to every instance.
     */
    private static int MIN_NUM_ROUTES_REQUIRED = 182;

    public CheckRoutesTask(Find findActivity, RemoteAppConfig rac)
    {
        this.findActivity = new WeakReference<>(findActivity);
        MIN_NUM_ROUTES_REQUIRED = rac.getMinNumRoutesRequired();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object... params)
    {
        Find activity = findActivity.get();
        if (activity == null)
            return null;

        try
        {
            int numOfRoutes = Util.dh.getNumRoutes();
            // For example, with a minimum of 182 and 150 local routes, the result is false and no
            // network call is made.
            if (numOfRoutes < MIN_NUM_ROUTES_REQUIRED)
            {
                CrashReporter.log(
                        String.format("There are %s routes in the db which is less than %s",
                                numOfRoutes, MIN_NUM_ROUTES_REQUIRED));
                return false;
            } else if (!Util.isOnline(activity))
            {
                // enough routes locally, but no way to compare with the remote count
                CrashReporter.log("User is offline, cannot determine if local num of routes is equal to remote.");
                return null;
            } else
            {
                // if they're online, validate their route is correct
                if (null != NUMBER_OF_ROUTES_IN_ONLINE) // cached from an earlier fetch
                {
                    return numOfRoutes == NUMBER_OF_ROUTES_IN_ONLINE;
                } else
                {
                    // validate current data with network results
                    NextbusDataChecker dataChecker = new NextbusDataChecker(true);
                    // params[0] is the agency key used in the route list request.
                    String ttcKey = (String) params[0];
                    try
                    {
                        int numOfRoutesNetwork = dataChecker.getNumRoutesLegacy(ttcKey);
                        // getNumRoutesLegacy returns -1 when no stream could be opened, so this
                        // test also catches connection failures. A count this low is never cached.
                        if (numOfRoutesNetwork < 10)
                        {
                            CrashReporter.log("Number of routes from remote source is less than 10, very odd.");
                            return null;
                        }
                        // The count is cached only after it passes the sanity check.
                        NUMBER_OF_ROUTES_IN_ONLINE = numOfRoutesNetwork;
                    } catch (Exception e)
                    {
                        CrashReporter.log("Failed to fetch num of routes from remote.");
                        CrashReporter.report(e);
                        return null;
                    }
                    return numOfRoutes == NUMBER_OF_ROUTES_IN_ONLINE;
                }
            }
        } catch (Exception e)
        {
            CrashReporter.log("Unknown error occurred during route number validation.");
            CrashReporter.report(e);
        }
        // This is reached only after an unexpected exception above.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean routesSynced)
    {
        Find activity = findActivity.get();
        if (activity == null)
            return;

        if (null == routesSynced)
        {
            CrashReporter.log("Unable to determine if num of routes is synced with remote.");
            return;
        }

        if (!routesSynced)
        {
            CrashReporter.log("Num of routes is NOT synced with remote.");
            activity.buildAlertMessageRouteDataCorrupt(activity);
        } else
        {
            Log.i(TAG, "User DB has all routes, all good!");
        }
    }
}
