/*
 * Decides which kind of route-data sync to run and carries it out. sync chooses among heavy
 * validation (delete and re-download the whole database, keeping favourites), light validation
 * through DataSyncLightValidator, or skipping, based on force flags, remote config and
 * DataSyncSettings timing. syncWithDeltas takes a day-by-day list of route changes, compacts it to
 * one delta per route, purges deleted routes, re-downloads added or updated routes through
 * persistNewOrUpdatedRoutes, and then stamps the last deltas-sync date. persistNewOrUpdatedRoutes
 * replaces the static Util.dh and toggles the static DataHelper.USE_OLD_DB_METHOD flag, so it
 * touches state shared with the rest of the app.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.RouteConfigValue;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.models.NextbusDelta;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;

public class DataSyncProcessor {

    private final static String TAG = "DataSyncProcessor";
    /**
     * Limit on the number of compacted deltas; one more than this makes syncWithDeltas throw
     * TooManyDeltasException.
     */
    private final static int MAX_DELTAS_BEFORE_EXCEPTION = 300;
    private final DataSyncLightValidator dataSyncLightValidator;
    private final Context context;
    private final DataSyncSettings dataSyncSettings;

    DataSyncProcessor(DataSyncSettings dataSyncSettings, Context context) {
        this.dataSyncSettings = dataSyncSettings;
        this.context = context;

        dataSyncLightValidator = new DataSyncLightValidator(context);
    }

    void sync(boolean forceValidation, boolean forceHeavyValidation) {
        // When remote config turns heavy sync off, heavy validation runs only if
        // forceHeavyValidation is passed, and a failed light validation never falls back to it.
        boolean heavySyncAllowed = new RemoteAppConfig().isHeavySyncEnabled();
        final boolean isHeavyValidationDue = dataSyncSettings.isHeavyValidationDue() && heavySyncAllowed;
        // Automatic checks need the network, at least 20 hours since the last heavy validation,
        // and the app not marked active.
        final boolean systemOkayToPerformCheck = dataSyncSettings.isOnlineAndEnoughTimePassed()
                && !TextTCApp.active;
        // Favourites are saved before any validation, because heavy validation rebuilds the
        // database.
        FavouritePreferencesManager.saveFavs(context);

        Log.d(TAG, "forceValidation: " + forceValidation);
        Log.d(TAG, "forceHeavyValidation: " + forceHeavyValidation);
        Log.d(TAG, "systemOkayToPerformCheck: " + systemOkayToPerformCheck);
        Log.d(TAG, "isHeavyValidationDue: " + isHeavyValidationDue);
        Log.d(TAG, "heavySyncEnabled: " + heavySyncAllowed);

        // Example: forceValidation=false, online and idle, heavy validation due → heavy. Same but
        // not due → light, and heavy only if light fails and heavy sync is allowed.
        if ((forceValidation || systemOkayToPerformCheck) && (forceHeavyValidation || isHeavyValidationDue)) {
            validateHeavily();
        } else if (forceValidation || systemOkayToPerformCheck) {
            boolean lightValidationSuccess = validateLightly();
            if (!lightValidationSuccess && heavySyncAllowed) {
                validateHeavily();
            }
        } else {
            String debugText = "";

            // The skip message lists each condition that blocked the sync; both reasons can appear
            // together.
            if (!dataSyncSettings.isOnlineAndEnoughTimePassed()) {
                debugText += "Not online or not enough time has passed.";
            }
            if (TextTCApp.active) {
                debugText += "App is not in background state.";
            }

            DebuggerTools.showGenericNotification("Cannot perform data sync.", debugText, context);
            GoogleAnalyticsHelper.trackEvent("sync_regular_skipped");
            Log.w(TAG, "Skipped checking data");
        }
    }

    /**
     * Wraps the validator only to report the outcome through debug notifications and analytics
     * events.
     */
    private boolean validateLightly() {
        boolean lightValidationSuccess = dataSyncLightValidator.validateLightly();

        if (lightValidationSuccess) {
            DebuggerTools.showGenericNotification("SUCCESS: Validated all routes (light)", context);
            GoogleAnalyticsHelper.trackEvent("sync_reg_light_success");
        } else {
            DebuggerTools.showGenericNotification("FAILED: Failed route validation (light)", "FAILED: Failed route validation (light)", context);
            GoogleAnalyticsHelper.trackEvent("sync_reg_light_fail");
        }

        return lightValidationSuccess;
    }

    /**
     * Throws the checked exceptions on empty, oversized, incomplete or malformed delta lists and
     * leaves the database and the last-synced date unchanged in those cases.
     */
    void syncWithDeltas(NextbusDeltaList nextbusDeltaList, boolean skipForceRefreshOldRoutes)
            throws NoDeltasException, TooManyDeltasException, UndefinedOperationException, IncompleteDeltasException {
        List<NextbusDelta> deltas = nextbusDeltaList.getNextbusDeltas();
        if (deltas == null || deltas.isEmpty()) {
            throw new NoDeltasException("There are no deltas");
        }
        // The allowed number of missing days comes from remote config through DataSyncSettings.
        Set<NextbusDelta> compactedDeltas = compactDeltas(nextbusDeltaList, dataSyncSettings.getMaxMissingDeltaDays());
        if (compactedDeltas.size() > MAX_DELTAS_BEFORE_EXCEPTION)
            throw new TooManyDeltasException("There are too many deltas: " + deltas.size());

        String message = String.format("Performing sync with %s/%s deltas (un/compacted)", deltas.size(), compactedDeltas.size());
        Log.i(TAG, message);
        DebuggerTools.showGenericNotification(message, context);

        // The last-synced date is still stamped below when compaction leaves nothing, for example
        // when every delta has operation NONE.
        if (compactedDeltas.isEmpty()) {
            Log.i(TAG, "There were no deltas to sync");
            DebuggerTools.showGenericNotification("There were no deltas to sync", context);
        } else {
            ArrayList<String> routesToUpdate = new ArrayList<>();
            boolean notifyDataChanged = false;
            for (NextbusDelta delta : compactedDeltas) {
                String tag = delta.getTag();
                NextbusDelta.Operation op = delta.getOperation();

                // Added and updated routes are collected into one batch for a single download,
                // while deletions are applied right away.
                if (op == NextbusDelta.Operation.ADD) {
                    routesToUpdate.add(tag);
                } else if (op == NextbusDelta.Operation.UPDATE) {
                    // Sometimes we may get updates that
                    // can't easily be applied to the db.
                    if (skipForceRefreshOldRoutes || delta.hasDeltas()) {
                        routesToUpdate.add(tag);
                    } else {
                        CrashReporter.log(tag + " had an update that was ignored because it had no deltas.");
                    }
                } else if (op == NextbusDelta.Operation.DELETE) {
                    deleteRoute(tag);
                }

                // Only ADD and DELETE change the set of routes, so only they trigger the follow-up
                // light check and the completion broadcast.
                if (op == NextbusDelta.Operation.ADD || op == NextbusDelta.Operation.DELETE) {
                    notifyDataChanged = true;
                }
            }

            // An IllegalStateException from here propagates and skips the date stamp below, so the
            // same deltas can be tried again.
            persistNewOrUpdatedRoutes(routesToUpdate, context);

            if (notifyDataChanged) {
                try {
                    // A light check after adding or removing routes catches a mismatch between the
                    // remote route list and the database, and repairs it.
                    validateLightly();
                } catch (Exception e) {
                    // Ignore validation failures here.
                }
                broadcastDataSyncComplete(context);
            }
        }

        GoogleAnalyticsHelper.trackEvent("sync_deltas_success");

        // Reached only when no exception was thrown above.
        dataSyncSettings.updateDateLastSyncedDeltas();
    }

    @SuppressWarnings("unused")
    private void addFakeDeltasForDebugging(Set<NextbusDelta> compactedDeltas) {
        DebuggerTools.showGenericNotification("Adding fake deltas", context);

        String[] fakeUpdateTags = {"7", "32", "501", "504", "505", "506", "510"};
        for (String tag : fakeUpdateTags) {
            NextbusDelta delta = new NextbusDelta();
            delta.date = 20190306;
            delta.op = "UPDATE";
            delta.tag = tag;
            compactedDeltas.add(delta);
        }

        NextbusDelta delta = new NextbusDelta();
        delta.date = 20190301;
        delta.op = "DELETE";
        delta.tag = "5";
        NextbusDelta delta1 = new NextbusDelta();
        delta1.date = 20190301;
        delta1.op = "DELETE";
        delta1.tag = "6";
        NextbusDelta delta2 = new NextbusDelta();
        delta2.date = 20190302;
        delta2.op = "ADD";
        delta2.tag = "8";
        NextbusDelta delta3 = new NextbusDelta();
        delta3.date = 20190302;
        delta3.op = "UPDATE";
        delta3.tag = "509";
        delta3.deltaStops = 1;
        delta3.deltaDirections = 0;

        compactedDeltas.add(delta);
        compactedDeltas.add(delta1);
        compactedDeltas.add(delta2);
        compactedDeltas.add(delta3);
    }

    /**
     * Broadcast with no extras that tells receivers route data changed.
     */
    public static void broadcastDataSyncComplete(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.opl.transitnow.DATA_SYNC_COMPLETE");
        context.sendBroadcast(intent);
    }

    private void deleteRoute(String tag) {
        DataHelper.initIfRequired(context);
        Util.purgeRoute(tag);
    }

    /**
     * Fetches route configs for all tags in one call and requires exactly one config per requested
     * tag with a non-blank tag before touching the database. Example: asking for 3 tags and
     * receiving 2 configs throws, and nothing is purged.
     */
    static void persistNewOrUpdatedRoutes(ArrayList<String> routesToUpdate, Context context) {
        if (routesToUpdate == null || routesToUpdate.isEmpty()) {
            return;
        }

        RouteConfigValue routeConfigArray = Util.getRoutesFromXML(routesToUpdate);
        if (routeConfigArray == null) {
            throw new IllegalStateException("Route config could not be parsed for persisting new/update routes.");
        }
        ArrayList<Route> routeConfig = routeConfigArray.getRouteConfigs();
        if (routeConfig == null || routeConfig.size() != routesToUpdate.size()) {
            throw new IllegalStateException("Route config was null or size does not match predefined order.");
        }

        if (!routesAreLegit(routeConfig)) {
            throw new IllegalStateException("Route config was corrupt.");
        }

        // Update the database with xml information.
        DataHelper.USE_OLD_DB_METHOD = true;
        // Replaces the shared Util.dh with a new helper built while the old-DB flag is set.
        Util.dh = new DataHelper(context);

        // Existing rows for each tag are removed before the transaction begins, so updated routes
        // are reinserted rather than merged.
        for (String tag : routesToUpdate) {
            Util.purgeRoute(tag);
        }

        // Locking is off only for the bulk insert and is turned back on after the transaction
        // ends, also when an insert throws.
        DataHelper.db.setLockingEnabled(false);
        // Directions and routes are written in one transaction; if an insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the writes back.
        DataHelper.db.beginTransaction();
        try {
            for (Direction direction : routeConfigArray.getDirections()) {
                Util.dh.insertDirection(direction);
            }

            Util.updateDBWithRoutes(routeConfig, context, false);

            DataHelper.db.setTransactionSuccessful();
        } finally {
            DataHelper.db.endTransaction();

            DataHelper.db.setLockingEnabled(true);
            // Reset in the finally block so later database access does not keep using the old-DB
            // path after a failure.
            DataHelper.USE_OLD_DB_METHOD = false;
        }
    }

    /**
     * False for a null or empty list, or when any route has a null or whitespace-only tag.
     */
    public static boolean routesAreLegit(ArrayList<Route> routeArray) {
        if (routeArray == null || routeArray.isEmpty()) {
            return false;
        }

        for (Route route : routeArray) {
            if (route.getTag() == null || route.getTag().trim().isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Favourites are saved to and restored from outside the database around the rebuild; a failure
     * to save or load them is reported but does not stop the rebuild.
     */
    private void validateHeavily() {
        DebuggerTools.showGenericNotification("Starting heavy validation", context);

        try {
            Util.saveFavs(context, true);
        } catch (Exception e) {
            DebuggerTools.showGenericNotification("Validate heavily save favs failed.", context);
            GoogleAnalyticsHelper.trackEvent("sync_reg_heavy_save_favs_fail");
        }

        DatabaseManager.deleteAndReDownloadNextBusDBForBackground(context);
        DebuggerTools.showGenericNotification("Validate heavily success.", context);

        try {
            Util.loadFavs(context, true);
        } catch (Exception e) {
            DebuggerTools.showGenericNotification("Validate heavily load favs failed.", context);
            GoogleAnalyticsHelper.trackEvent("sync_reg_heavy_load_favs_fail");
        }

        GoogleAnalyticsHelper.trackEvent("sync_reg_heavy_success");
    }

    /**
     * Walks every calendar day from the start date to the end date inclusive and counts days with
     * no deltas.
     */
    private static Set<NextbusDelta> compactDeltas(NextbusDeltaList deltaList, int maxAllowedMissingDays) throws IncompleteDeltasException,
            UndefinedOperationException {
        Set<NextbusDelta> compactedDeltas = new HashSet<>(deltaList.getNextbusDeltas().size());
        int startDate = deltaList.getStartDate(), endDate = deltaList.getEndDate();
        SparseArray<List<NextbusDelta>> dateToDeltasMap = deltaList.getDateToDeltasMap();
        int totalMissingDays = 0;

        // Dates are yyyyMMdd integers, so addToDate is used to step across month ends, for example
        // 20190131 to 20190201.
        while (startDate <= endDate) {
            List<NextbusDelta> deltasForDay = dateToDeltasMap.get(startDate);
            if (deltasForDay != null && !deltasForDay.isEmpty()) {
                for (NextbusDelta delta : deltasForDay) {
                    // One UNDEFINED operation anywhere aborts the whole sync.
                    if (delta.getOperation() == NextbusDelta.Operation.UNDEFINED) {
                        throw new UndefinedOperationException("Undefined operation " + startDate);
                    }

                    if (delta.getOperation() != NextbusDelta.Operation.NONE) {
                        Log.i(TAG, String.format("Added delta for route %s operation %s", delta.getTag(), delta.getOperation()));

                        // Set.add keeps the existing equal element, so it is removed and re-added;
                        // the delta from the latest day then replaces any earlier one that equals
                        // it.
                        if (!compactedDeltas.add(delta)) {
                            compactedDeltas.remove(delta);
                            compactedDeltas.add(delta);
                        }
                    }
                }
            } else {
                Log.w(TAG, "Found day with no delta " + startDate);
                totalMissingDays++;
            }

            startDate = addToDate(startDate, 1);
        }

        // Throws only when the missing-day count is strictly greater than the allowed maximum.
        if (totalMissingDays > maxAllowedMissingDays)
            throw new IncompleteDeltasException("Missing days " + totalMissingDays);

        return compactedDeltas;
    }

    /**
     * Adds a number of days to an integer date.
     */
    public static int addToDate(int date, int days) {
        // Parsing and formatting use DataSyncSettings.DATA_SYNC_DATE_FORMAT (yyyyMMdd); example:
        // addToDate(20190228, 1) parses to a Date, Calendar adds one day, and the result formats
        // back as 20190301.
        Date parsedDate = parseIntegerDate(date);
        if (parsedDate == null) {
            throw new IllegalArgumentException("Unable to parse date " + date);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(parsedDate);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return convertDateToInteger(cal.getTime());
    }

    /**
     * Parse an integer date to a Date object, or null if it can't be parsed.
     */
    static Date parseIntegerDate(int date) {
        try {
            // Integer.toString gives the digits with no padding, so the int must already be eight
            // yyyyMMdd digits.
            return DataSyncSettings.DATA_SYNC_DATE_FORMAT.parse(Integer.toString(date));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns a date formatted as an integer.
     */
    static int convertDateToInteger(Date dateToFormat) {
        return Integer.parseInt(DataSyncSettings.DATA_SYNC_DATE_FORMAT.format(dateToFormat));
    }

    /**
     * Checked exceptions that syncWithDeltas and compactDeltas throw to their caller.
     */
    static class UndefinedOperationException extends Exception {
        UndefinedOperationException(String message) {
            super(message);
        }
    }

    static class IncompleteDeltasException extends Exception {
        IncompleteDeltasException(String message) {
            super(message);
        }
    }

    static class TooManyDeltasException extends Exception {
        TooManyDeltasException(String message) {
            super(message);
        }
    }

    static class NoDeltasException extends Exception {
        NoDeltasException(String message) {
            super(message);
        }
    }
}
