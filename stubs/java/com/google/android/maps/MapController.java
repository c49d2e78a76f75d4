// Stand-in for the old Google Maps add-on (a map renderer is not rebuilt): moves the MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoom) {
        mapView.zoom = Math.max(1, Math.min(21, zoom));
        return mapView.zoom;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
