// Stand-in for the old Google Maps add-on (a map renderer is not rebuilt): screen pixels to map
// points and back, in the Web Mercator projection around the MapView's centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Projection is a concrete class bound to one MapView in this stub, unlike the add-on, where it is
 * an interface that the MapView supplies; metersToEquatorPixels is absent.
 */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, mapView.zoom);
    }

    private double worldX(double lonDeg) {
        return (lonDeg + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latDeg) {
        double sin = Math.sin(Math.toRadians(latDeg));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint c = mapView.getMapCenter();
        double wx = worldX(c.getLongitudeE6() / 1E6) + x - mapView.getWidth() / 2.0;
        double wy = worldY(c.getLatitudeE6() / 1E6) + y - mapView.getHeight() / 2.0;
        double lon = wx / worldSize() * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * wy / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    public Point toPixels(GeoPoint p, Point out) {
        GeoPoint c = mapView.getMapCenter();
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(p.getLongitudeE6() / 1E6) - worldX(c.getLongitudeE6() / 1E6) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(p.getLatitudeE6() / 1E6) - worldY(c.getLatitudeE6() / 1E6) + mapView.getHeight() / 2.0);
        return out;
    }
}
