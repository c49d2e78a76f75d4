package opl.tnt.donate.nearby;

import android.util.Log;

/**
 * A point on the earth: x is the latitude and y the longitude, in degrees. Distances are great
 * circle distances in km, the unit Approximator samples in.
 */
public class GeoCoordinate {
	private static final double EARTH_RADIUS_KM = 6371.0;
	private final double lat;
	private final double lon;

	public GeoCoordinate(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public double getX() {
		return lat;
	}

	public double getY() {
		return lon;
	}

	public double distance(GeoCoordinate other) {
		double dLat = Math.toRadians(other.lat - lat);
		double dLon = Math.toRadians(other.lon - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public void printLatLon() {
		Log.d("GeoCoordinate", lat + "," + lon);
	}
}
