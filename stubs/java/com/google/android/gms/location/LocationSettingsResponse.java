// Stand-in for Google Play services' location settings answer (Play services can't be had here).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
