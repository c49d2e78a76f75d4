// Stand-in for the Google Maps Android API (a map renderer is not rebuilt).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
