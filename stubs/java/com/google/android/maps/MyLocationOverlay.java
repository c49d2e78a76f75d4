// Stand-in for the old Google Maps add-on (a map renderer is not rebuilt): the device's place,
// read from Android's LocationManager while enabled.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Always true, and no updates are requested; the add-on registers for updates and gives false
     * when no provider is on.
     */
    public boolean enableMyLocation() {
        enabled = true;
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public GeoPoint getMyLocation() {
        if (!enabled) {
            return null;
        }
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best == null ? null
                : new GeoPoint((int) Math.round(best.getLatitude() * 1E6), (int) Math.round(best.getLongitude() * 1E6));
    }
}
