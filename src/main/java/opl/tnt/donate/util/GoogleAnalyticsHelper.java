/*
 * Sends named analytics events to Firebase Analytics through one static instance that initialize
 * sets. Every trackEvent overload funnels into the four-string variant, which drops labels that
 * are null or longer than 32 characters, skips sending while uninitialized, and packs category and
 * value into a Bundle. trackEventSafe first initializes from the given context when needed, then
 * trims and lowercases the label before forwarding. Exceptions in event tracking are caught and
 * logged, so event calls do not throw to their callers. Event holds the label constants that
 * callers pass in.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleAnalyticsHelper {

    private static final String TAG = GoogleAnalyticsHelper.class.getSimpleName();
    /**
     * Limit on event names: trackEvent drops a longer label outright, while trackEventSafe cuts it
     * to this length, so a 40-character label keeps only its first 32 characters.
     */
    private static final int MAX_CHAR_EVENT_NAME = 32;
    /**
     * A value string is attached only when strictly shorter than this, so 36 characters is the
     * longest value that is kept.
     */
    private static final int MAX_CHAR_VALUE = 37;
    private static final boolean OVERRIDE_DEBUG = false;

    /**
     * Null until initialize runs; every logging path checks it before use.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Must run before events can be recorded, or trackEvent logs a warning and discards them;
     * calling it again just reassigns the reference returned by getInstance.
     */
    public static void initialize(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * A null name or value is rejected with an error log; while uninitialized only the debug line
     * is written and the property is not set.
     */
    public static void setUserProperty(String name, String value) {
        if (name == null || value == null) {
            Log.e(TAG, "Null property or value when setting user property.");
            return;
        }
        Log.d(TAG, "Setting user property " + name + " to " + value);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(name, value);
        }
    }

    private static boolean isInitialized() {
        return firebaseAnalytics != null;
    }

    public static void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        // Negative numbers mean no value, so 5 is sent as "5" while -1 sends no value.
        trackEvent(category, action, label, value > -1 ? String.valueOf(value) : null);
    }

    public static void trackEvent(String label) {
        // With category, action and value all null, getBundle returns null and the event is logged
        // with no parameters.
        trackEvent(null, null, label, null);
    }

    public static void trackEvent(String label, String value) {
        trackEvent(null, null, label, value);
    }

    /**
     * Takes a context so it can initialize the tracker itself. A null label still triggers
     * initialization before returning.
     */
    public static void trackEventSafe(String label, Context context) {
        try {
            if (!isInitialized()) {
                initialize(context);
            }
            if (label == null) {
                return;
            }
            // Trims before lowercasing, so a label such as "Sync_Regular_Skipped" becomes
            // "sync_regular_skipped", and any label longer than 32 characters is cut so that it
            // passes the length check in trackEvent.
            label = label.substring(0, Math.min(label.length(), MAX_CHAR_EVENT_NAME)).toLowerCase();
            trackEvent(null, null, label, null);
        } catch (Exception e) {
            Log.e(TAG, "Unable to track event safely.");
        }
    }

    public static void trackEvent(String category, String action, String label, String value) {
        try {
            // The label check comes before the initialization check, so an invalid label returns
            // silently without the uninitialized warning.
            if (label == null || label.length() > MAX_CHAR_EVENT_NAME) {
                return;
            }
            if (isTrackerUninitialized()) {
                return;
            }

            // params may be null when there is nothing to attach.
            Bundle params = getBundle(category, action, value);
            firebaseAnalytics.logEvent(label, params);
        } catch (Exception e) {
            Log.e(TAG, "Problem tracking event");
        }
    }

    private static Bundle getBundle(String category, String action, String value) {
        // Returns null only when all three inputs are null; otherwise a Bundle is returned, even
        // an empty one when, for example, the only input is a value of 40 characters.
        if (category == null && action == null && value == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        if (category != null) {
            // The category is stored under the standard ITEM_CATEGORY parameter key.
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        }
        if (value != null && value.length() < MAX_CHAR_VALUE) {
            bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        }
        return bundle;
    }

    /**
     * Unlike isInitialized, which trackEventSafe uses silently, this also writes a warning each
     * time an event is discarded.
     */
    private static boolean isTrackerUninitialized() {
        if (firebaseAnalytics == null) {
            Log.w(TAG, "Unable to log event because tracker is not initialized.");
            return true;
        }
        return false;
    }

    /**
     * Label constants for the label argument; each is lowercase and at most 31 characters long, so
     * each passes the 32-character check in trackEvent.
     */
    public static class Event {

        public static final String EVENT_FATAL_CRASH_INIT_DB_STARTUP = "fatal_crash_init_db_startup";
        public static final String EVENT_DOWNLOAD_NEW_TN_FROM_LEGACY_MAPS = "dl_new_tn_from_legacy_maps";
        public static final String EVENT_SYNC_REG_LIGHT_SUCCESS = "sync_reg_light_success";
        public static final String EVENT_SYNC_REG_HEAVY_SUCCESS = "sync_reg_heavy_success";
        public static final String EVENT_SYNC_DELTAS_SUCCESS = "sync_deltas_success";
        public static final String EVENT_FETCH_DELTAS_EMPTY_NULL = "fetch_deltas_empty_full";
        public static final String EVENT_WARNING_DELTA_SYNC_MISSING = "warning_delta_sync_missing";
        public static final String EVENT_SYNC_REG_LIGHT_FAIL = "sync_reg_light_fail";
        public static final String EVENT_SYNC_REG_HEAVY_SAVE_FAVS_FAIL = "sync_reg_heavy_save_favs_fail";
        public static final String EVENT_SYNC_REG_HEAVY_LOAD_FAVS_FAIL = "sync_reg_heavy_load_favs_fail";
        public static final String EVENT_SYNC_PROCESS_SKIP_OFFLINE = "sync_process_skip_offline";
        public static final String EVENT_SYNC_PROCESS_SKIP_DISABLED = "sync_process_skip_disabled";
        public static final String EVENT_SYNC_PROCESS_FAIL = "sync_process_fail";
        public static final String EVENT_QUICK_SYNC_ON_BOOT_SUCCESS = "quick_sync_on_boot_success";
        public static final String EVENT_QUICK_SYNC_ON_BOOT_FAILED = "quick_sync_on_boot_failed";
        public static final String EVENT_DATA_SYNC_START_RCVR_JOB_FAIL = "sync_start_rcvr_job_fail";
        public static final String EVENT_BOOT_SYNC_ALARM_FAIL_1 = "boot_sync_alarm_fail_1";
        public static final String EVENT_BOOT_SYNC_ALARM_FAIL_2 = "boot_sync_alarm_fail_2";
        public static final String EVENT_ROUTE_OUT_OF_DATE_PROMPT_SHOWN = "route_outofdate_prompt_shown";
        public static final String EVENT_ROUTE_OUT_OF_DATE_PROMPT_IGNORED = "route_outofdate_prompt_ignored";
        public static final String EVENT_ROUTE_OUT_OF_DATE_PROMPT_ACCEPTED = "route_outofdate_prompt_accepted";
        public static final String EVENT_FETCH_DELTAS_BAD_STATE = "fetch_deltas_bad_state";

        public static final String EVENT_SYNC_REGULAR_SKIPPED = "sync_regular_skipped";
        public static final String EVENT_SYNC_REG_HEAVY_MANUAL = "sync_reg_heavy_manual";
        public static final String EVENT_SYNC_REGULAR_AS_BACKUP = "sync_regular_as_backup";

        public static final String EVENT_CORRUPT_DB_ALERT_SHOWN = "corrupt_db_alert_shown";
        public static final String EVENT_CORRUPT_DB_ALERT_SHOWN_FOR_NEARBY = "corrupt_db_alert_shown_nearby";
        public static final String EVENT_CORRUPT_DB_ALERT_SYNC_NEW = "corrupt_db_alert_sync_new";
        public static final String EVENT_CORRUPT_DB_ALERT_RESTORE_ORIG = "corrupt_db_alert_restore_orig";
        public static final String EVENT_CORRUPT_DB_ALERT_UPDATE_APP = "corrupt_db_alert_update_app";

        public static final String EVENT_OREO_UPDATE_PROMPT = "oreo_update_prompt";
        public static final String EVENT_OREO_UPDATE_SYNC_NEW = "oreo_update_sync_new";
        public static final String EVENT_OREO_UPDATE_UPGRADE_APP = "oreo_update_upgrade_app";
        public static final String EVENT_OREO_UPDATE_LATER = "oreo_update_later";

        public static final String EVENT_VIEW_FATAL_CRASH_ACTIVITY = "view_fatal_crash_activity";
        public static final String EVENT_VIEW_UPGRADE_MAPS_ACTIVITY = "view_upgrade_maps_activity";
        public static final String EVENT_UPGRADE_APP = "upgrade_app";
        public static final String EVENT_COPY_PREMADE_FAIL = "copy_premade_fail";
        public static final String EVENT_COPY_PREMADE_SYNC_ONLY = "copy_premade_sync_only";
        public static final String EVENT_COPY_PREMADE_SUCCESS = "copy_premade_success";

        public static final String EVENT_SAVE_FAVS_PREF = "save_favs_pref";
        public static final String EVENT_LOAD_FAVS_PREF = "load_favs_pref";
        public static final String EVENT_NEARBY_STOPS_CORRUPT = "nearby_stops_corrupt";
    }
}
