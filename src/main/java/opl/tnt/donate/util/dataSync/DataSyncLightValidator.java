/*
 * Checks that the set of route tags in the local database matches the route list fetched from the
 * network, and repairs differences in place. validateLightly reads both lists and hands them to
 * validateRoutes. On a match it stamps today as the last deltas-sync date. On a mismatch it
 * downloads and stores routes only the remote list has, purges routes only the database has,
 * broadcasts completion and reports failure. validateLightly then re-reads the database and
 * compares once more, so a repaired database passes on that second pass.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import opl.tnt.donate.model.Route;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.Util;

public class DataSyncLightValidator {

    private static final String TAG = "DataSyncLightValidator";

    private Context context;

    /**
     * Package-private, so it is built by classes in this package such as DataSyncProcessor.
     */
    DataSyncLightValidator(Context context) {
        this.context = context;
    }

    public boolean validateLightly() {
        ArrayList<String> routes;
        List<Route> internalRoutes;
        try {
            // Fetched once and reused for the retry below, so both comparisons use the same remote
            // list.
            routes = Util.getRoutesFromNet();
            if (routes == null || routes.isEmpty()) {
                CrashReporter.report(new IllegalStateException("During light validation, route list index was null or empty."));
                return false;
            }

            DataHelper.initIfRequired(context);
            internalRoutes = Util.dh.selectAllRoutes();
        } catch (Exception e) {
            // Any network or database error here counts as a failed validation, which lets the
            // caller fall back to heavy validation.
            return false;
        }

        if (internalRoutes == null || internalRoutes.isEmpty() || routes.isEmpty()) {
            return false;
        }

        // Runs outside the try, so an IllegalStateException thrown while persisting new routes
        // during the repair reaches the caller instead of returning false.
        boolean routesAreValid = validateRoutes(routes, internalRoutes);
        if(routesAreValid) {
            return true;
        } else {
            // Try again now routes have been made in sync again.

            try {
                // The first validateRoutes call may have added or purged routes, so the local list
                // is re-read before comparing again; a second mismatch repeats the repair and
                // returns false.
                DataHelper.initIfRequired(context);
                internalRoutes = Util.dh.selectAllRoutes();
                return validateRoutes(routes, internalRoutes);
            } catch (Exception e) {
                // Double failure.
                return false;
            }
        }
    }

    private boolean validateRoutes(ArrayList<String> routes, List<Route> internalRoutes) {
        Set<String> xmlRouteTags = createSetOfTags(routes);
        Set<String> dbRouteTags = createSetOfTagsFromDB(internalRoutes);

        // An empty database set never counts as valid, even when the remote set is also empty.
        if (xmlRouteTags.equals(dbRouteTags) && !dbRouteTags.isEmpty()) {
            Log.i(TAG, "Route tags for remote and local are the same.");
            // We're probably good.
            new DataSyncSettings(context).updateDateLastSyncedDeltas();
            return true;
        } else {
            boolean routesValidationSuccess;

            Log.i(TAG, "Route tags for remote and local are NOT the same.");

            // Difference between remote and local routes.
            Set<String> newRoutes = new HashSet<>(xmlRouteTags);
            newRoutes.removeAll(dbRouteTags);

            // Difference between local and remote routes.
            Set<String> oldRoutes = new HashSet<>(dbRouteTags);
            oldRoutes.removeAll(xmlRouteTags);

            // Both differences are empty only when the two sets are equal, which at this point
            // means both are empty.
            if (newRoutes.isEmpty() && oldRoutes.isEmpty()) {
                Log.w(TAG, "In an odd state where no new routes and no old routes but remote was equal to local set.");
                routesValidationSuccess = true;
                new DataSyncSettings(context).updateDateLastSyncedDeltas();
                return routesValidationSuccess;
            }
            routesValidationSuccess = false;

            ArrayList<String> filteredNewRoutes = new ArrayList<>();

            if (!newRoutes.isEmpty()) {
                for (String route : newRoutes) {
                    filteredNewRoutes.add(route);
                    Log.i(TAG, "Added new routes: " + route);
                }
            }

            // Add any new routes.
            DataSyncProcessor.persistNewOrUpdatedRoutes(filteredNewRoutes, context);

            // Delete any old routes.
            if (!oldRoutes.isEmpty()) {
                for (String oldRouteTag : oldRoutes) {
                    // Called before each purge so that Util.dh is set up before Util.purgeRoute
                    // runs.
                    DataHelper.initIfRequired(context);
                    Util.purgeRoute(oldRouteTag);
                    Log.i(TAG, "Removed old route: " + oldRouteTag);
                }
            }

            DataSyncProcessor.broadcastDataSyncComplete(context);
            // Always false after a repair, which makes validateLightly re-read the database and
            // compare again.
            return routesValidationSuccess;
        }
    }

    /**
     * Returns an empty set for null input; duplicate tags collapse into one entry.
     */
    private Set<String> createSetOfTagsFromDB(List<Route> routeObjects) {
        Set<String> tags = new HashSet<>();
        if (routeObjects == null) {
            return tags;
        }
        for (Route routeObj : routeObjects) {
            tags.add(routeObj.getTag());
        }
        return tags;
    }

    /**
     * Unlike the database helper, this returns null rather than an empty set for null input.
     */
    private Set<String> createSetOfTags(List<String> routeArray) {
        Set<String> tags = new HashSet<>();
        if (routeArray == null) {
            return null;
        }
        for (String routeTag : routeArray) {
            tags.add(routeTag);
        }
        return tags;
    }
}
