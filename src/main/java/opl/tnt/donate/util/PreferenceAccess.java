/*
 * Reads and writes app settings across three SharedPreferences stores. The default store holds the
 * new-maps flag and the last location, a file named by PREF_VERSION holds the last version code,
 * and a separate file holds other values. Static helpers take a Context on each call, while
 * instance methods use the Context given at construction. The last location is stored as one
 * "lat,lng" string and parsed back into a Location.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

public class PreferenceAccess {

    /**
     * These strings are the stored file and key names; renaming any of them makes earlier saved
     * values unreadable.
     */
    private static final String PREF_VERSION = "versionnn";
    private static final String PREF_KEY_APP_VERSION_CODE = "VersionCodee";

    private static final String NON_BACKED_UP_PREFERENCE_NAME = "NonBackedUpPreference";

    private static final String PROPERTY_LAST_LOCATION = "PROPERTY_LAST_LOCATION";
    private static final String PROPERTY_NEW_MAPS = "PROPERTY_NEW_MAPS";

    private Context context;

    public PreferenceAccess(Context context) {
        this.context = context;
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences getNonBackedUpPreferences() {
        return context.getSharedPreferences(NON_BACKED_UP_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNonBackedUpPreferences(Context c) {
        return c.getSharedPreferences(NON_BACKED_UP_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static int getLastVersionCode(Context context) {
        // Mode 0 is MODE_PRIVATE; the result is 0 when no version code has been saved.
        return context.getSharedPreferences(PREF_VERSION, 0).getInt(PREF_KEY_APP_VERSION_CODE, 0);
    }

    public static boolean isNewMapsEnabled(Context context) {
        // Defaults to false when the flag has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PROPERTY_NEW_MAPS, false);
    }

    public static void setNewMapsEnabled(Context context, boolean shouldUseNew) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes asynchronously, so the call returns before the value reaches disk.
        sharedPref.edit().putBoolean(PROPERTY_NEW_MAPS, shouldUseNew).apply();
    }

    public static void setLastVersionCode(final Context context, final int versionCode) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_VERSION, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREF_KEY_APP_VERSION_CODE, versionCode);
        edit.apply();
    }

    public void updateLastLocation(Location loc) {
        if (loc == null) {
            return;
        }

        SharedPreferences.Editor edit = getSharedPreferences().edit();
        // Double's string form always uses a dot as the decimal mark, so the comma separator is
        // unambiguous: 43.65 and -79.38 are stored as "43.65,-79.38".
        String locInString = loc.getLatitude() + "," + loc.getLongitude();
        edit.putString(PROPERTY_LAST_LOCATION, locInString);
        edit.apply();
    }

    public Location getLastLocation() {
        String locInString = getSharedPreferences().getString(PROPERTY_LAST_LOCATION, null);
        // A missing or empty value means no location was saved, so the method returns null without
        // reporting anything.
        if (locInString == null || locInString.isEmpty()) {
            return null;
        }
        String[] chunks = locInString.split(",");
        // Anything other than exactly two parts is reported as a crash and treated as no location.
        if (chunks.length != 2) {
            CrashReporter.report(new IllegalStateException("Malformatted last location in app config."));
            return null;
        }

        double lat = Double.parseDouble(chunks[0]);
        double lng = Double.parseDouble(chunks[1]);

        // "pref" names where this Location came from.
        Location loc = new Location("pref");
        loc.setLatitude(lat);
        loc.setLongitude(lng);

        return loc;
    }

}
