/*
 * Gates the per-route data check. run asks isAllowedToRun, and if the check is allowed it starts a
 * CheckDataTask with agency key "ttc" and the route tag. That task records the run time through
 * saveRuntimePref. The timestamp is kept in a private SharedPreferences file under a key that
 * combines a fixed prefix with the route tag, so each route has its own daily window.
 */
package opl.tnt.donate.util.ttcchecker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import opl.tnt.donate.Find;
import opl.tnt.donate.util.Util;

/**
 * Limits the per-route data check to once a day per route unless forced, and only while online.
 */
public class CheckDataRoutine
{
    private static final boolean DEBUG = false;
    private static final String SHARED_PREF_KEY_CUSTOM = "revmob";
    private static final String PREFKEY_DATE_CHECK_RAN = "dateCheckRan";
    private static final String TAG = "CheckDataRoutine";

    public static void run(Find ctx, String routeTag, boolean force)
    {
        try
        {
            if (isAllowedToRun(ctx, routeTag, force))
            {
                Util.executeAsyncTask(new CheckDataTask(ctx), "ttc", routeTag);
                Log.w(TAG, "DataChecker ran for " + routeTag);
            } else
            {
                Log.w(TAG, "DataChecker did NOT run because it wasnt 1 day yet for " + routeTag);
            }
        } catch (Exception e)
        {
            // Any exception from the gate or from starting the task is caught here and shown as a
            // toast instead of propagating.
            Util.doToast("There was an issue running Route Validator, please notify author.",ctx);
        }
    }

    public static void saveRuntimePref(Activity ctx, String routeTag)
    {
        // remember when the check last ran for this route
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                SHARED_PREF_KEY_CUSTOM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(getPrefKey(routeTag), System.currentTimeMillis());
        editor.apply();
    }

    private static String getPrefKey(String routeTag)
    {
        // For example, route tag "504" gives the key "dateCheckRan,504".
        return PREFKEY_DATE_CHECK_RAN + "," + routeTag;
    }

    public static boolean isAllowedToRun(Activity ctx, String routeTag, boolean force)
    {
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                SHARED_PREF_KEY_CUSTOM, Context.MODE_PRIVATE);
        // A route that was never checked reads 0, so its elapsed time is far above Util.ONE_DAY_MS
        // and the check is allowed.
        long dateChecked = sharedPrefs.getLong(getPrefKey(routeTag),0);
        // Being offline blocks the run even when force is true, because the online test is applied
        // after the time-or-force test.
        return (force || System.currentTimeMillis() - dateChecked >= Util.ONE_DAY_MS) && Util.isOnline(ctx);
    }

}
