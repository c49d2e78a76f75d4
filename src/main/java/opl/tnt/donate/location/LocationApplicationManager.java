/*
 * Caches the most recent location with the time it was stored and treats it as stale after two
 * minutes or when none has been stored. LocationActivityUtil writes it and reads the staleness to
 * decide whether to request a new fix.
 */
package opl.tnt.donate.location;

import android.location.Location;
import android.util.Log;

public class LocationApplicationManager {
    public static final String TAG = "LocationAppManager";

    private static final int MIN_BEFORE_LOCATION_STALE = 2;

    private long locationTimestamp = 0;
    private Location location = null;

    public boolean isLocationStale() {
        if (location == null){
            Log.d(TAG, "Location is null, therefore it is stale.");
            return true;
        }

        long millisPassedSinceTimestamp = System.currentTimeMillis() - locationTimestamp;

        // 2 * 60 * 1000 = 120000 ms; exactly 120000 ms counts as fresh because the comparison is
        // strict.
        long minBeforeStaleMillis = MIN_BEFORE_LOCATION_STALE * 60 * 1000;

        return millisPassedSinceTimestamp > minBeforeStaleMillis;
    }

    public Location getLocation() {
        // Callers never get a stale fix; they get null instead.
        return this.isLocationStale() ? null : location;
    }

    void updateLocation(Location location) {
        this.location = location;
        // The timestamp is when the location was stored here, not the fix's own time.
        this.locationTimestamp = System.currentTimeMillis();
    }
}
