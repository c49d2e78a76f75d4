/*
 * Stores and evaluates the timing state for data sync. The last deltas-sync date is kept as a
 * yyyyMMdd integer in non-backed-up preferences and falls back to ORIGINAL_DATABASE_SYNC_DATE. The
 * last heavy validation is kept as epoch milliseconds in the default shared preferences and falls
 * back to 0, meaning never. DataSyncProcessor reads these values to decide whether a sync may run,
 * whether heavy validation is due, and how many missing delta days are allowed.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SystemInfo;

public class DataSyncSettings {

    /**
     * 3600 * 20000 = 72,000,000 ms, which is 20 hours and fits in an int.
     */
    private static final long MILLIS_20_HOURS = 3600 * (1000 * 20);
    /**
     * 3600L * 1000 * 24 * 27 = 2,332,800,000 ms, which is 27 days. The long literal is needed
     * because the product exceeds the int maximum.
     */
    private static final long HEAVY_VALIDATION_INTERVAL_MS = 3600L * (1000 * 24 * 27);
    private static final String PROPERTY_DATE_LAST_SYNCED_DELTAS = "PROPERTY_DATE_LAST_SYNCED_DELTAS";
    private static final String PROPERTY_DATE_LAST_SYNCED_HEAVY = "PROPERTY_DATE_LAST_SYNCED_HEAVY";
    private static final String TAG = "DataSyncSettings";
    public static final int ORIGINAL_DATABASE_SYNC_DATE = 20190902;

    /**
     * Shared by DataSyncProcessor's parseIntegerDate and convertDateToInteger; Locale.US keeps the
     * digits ASCII so Integer.parseInt can read the output.
     */
    static SimpleDateFormat DATA_SYNC_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final Context context;

    public DataSyncSettings(Context context) {
        this.context = context;
    }

    public void updateDateLastSyncedDeltas() {
        SharedPreferences.Editor prefEditor = PreferenceAccess.getNonBackedUpPreferences(context).edit();
        // Today's local date as an integer, for example a date in early September becoming
        // 20190902-style digits.
        int today = getToday();
        prefEditor.putInt(PROPERTY_DATE_LAST_SYNCED_DELTAS, today);
        prefEditor.apply();

        String text = "Updating last synced value to " + today;
        DebuggerTools.showGenericNotification(text, text, context);
    }

    public void resetDateLastSyncedDeltas() {
        SharedPreferences.Editor prefEditor = PreferenceAccess.getNonBackedUpPreferences(context).edit();
        prefEditor.putInt(PROPERTY_DATE_LAST_SYNCED_DELTAS, ORIGINAL_DATABASE_SYNC_DATE);
        prefEditor.apply();

        String text = "Updating last synced value to " + ORIGINAL_DATABASE_SYNC_DATE;
        DebuggerTools.showGenericNotification(text, text, context);
    }

    public int getDateLastSynced() {
        return PreferenceAccess.getNonBackedUpPreferences(context)
                .getInt(PROPERTY_DATE_LAST_SYNCED_DELTAS, ORIGINAL_DATABASE_SYNC_DATE);
    }

    /**
     * Example: with the last sync 10 days ago and a maximum of 14, 10 <= 14 gives true;
     * TimeUnit.convert truncates, so 10.9 days counts as 10. An unparseable stored date gives
     * false.
     */
    boolean canIgnoreMissingDeltas() {
        Date lastSyncedDate = DataSyncProcessor.parseIntegerDate(getDateLastSynced());
        if (lastSyncedDate == null) {
            return false;
        }
        Date today = new Date();
        long diffInDays = TimeUnit.DAYS.convert(today.getTime() - lastSyncedDate.getTime(), TimeUnit.MILLISECONDS);
        // Has it been more than the max number of allowed missing consecutive delta days
        // since we last updated the database with deltas.
        return diffInDays <= getMaxMissingDeltaDays();
    }

    int getMaxMissingDeltaDays() {
        return new RemoteAppConfig().getMaxMissingDeltaDays();
    }

    public void updateDateLastSyncedHeavy() {
        SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
        prefEditor.putLong(PROPERTY_DATE_LAST_SYNCED_HEAVY, System.currentTimeMillis());
        prefEditor.apply();
    }

    public void resetDateLastSyncedHeavy() {
        SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
        prefEditor.putLong(PROPERTY_DATE_LAST_SYNCED_HEAVY, 0L);
        prefEditor.apply();
    }

    boolean isOnlineAndEnoughTimePassed() {
        boolean onlineEnoughTimePassed = isSaneTimeToPerform() && SystemInfo.isOnline(context);
        Log.i(TAG, onlineEnoughTimePassed ? "Enough time has passed and internet enabled" : "Not enough time passed or internet disabled.");
        return onlineEnoughTimePassed;
    }

    /**
     * With nothing stored, the last value is 0, so the difference exceeds 27 days and heavy
     * validation is due at once.
     */
    boolean isHeavyValidationDue() {
        long lastHeavyValidation = getLastOccurrenceOfHeavyValidation();
        long difference = System.currentTimeMillis() - lastHeavyValidation;
        boolean result = difference > HEAVY_VALIDATION_INTERVAL_MS;

        return result;
    }

    public String getLastOccurrenceOfHeavyValidationDate() {
        long time = getLastOccurrenceOfHeavyValidation();
        if (time == 0) {
            return "Never";
        } else {
            Date date = new Date(time);
            // Formats in the device's default time zone.
            return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
        }
    }

    public long getLastOccurrenceOfHeavyValidation() {
        SharedPreferences sharedPrefs = getSharedPreferences();
        return sharedPrefs.getLong(PROPERTY_DATE_LAST_SYNCED_HEAVY, 0);
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Measured from the last heavy validation, not from the deltas date; with the default of 0
     * this is always true.
     */
    private boolean isSaneTimeToPerform() {
        return System.currentTimeMillis() - getLastOccurrenceOfHeavyValidation() > MILLIS_20_HOURS;
    }

    public static int getToday() {
        return DataSyncProcessor.convertDateToInteger(new Date());
    }
}
