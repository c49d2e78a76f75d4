/*
 * Holds one live vehicle report with every value kept as text. Each field starts empty and is
 * filled through its setter. getGeoPointLat and getGeoPointLon convert the text coordinates to
 * integer microdegrees, and copy duplicates all nine fields into a fresh object.
 */
package opl.tnt.donate.model;

public class VehicleLocation {

	private String id = "";
	private String lat = "";
	private String lon = "";
	private String dirTag = "";
	private String secsSinceReport = "";
	private String predictable = "";
	private String heading = "";
	private String speedKmHr = "";
	private String routeTag = "";
	public static final CharSequence SEARCH_MSG = "Using your location to find nearby vehicles.";

	public void setRouteTag(String s) {
		this.routeTag = s;
	}
	
	public String getRouteTag() {
		return this.routeTag;
	}

	public void setSpeedKmHr(String speed) {
		this.speedKmHr = speed;
	}

	public String getSpeedKmHr() { 
		return speedKmHr;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getHeading() {
		return heading;
	}

	public void setPredictable(String predictable) {
		this.predictable = predictable;
	}

	public String getPredictable() {
		return predictable;
	}

	public void setSecsSinceReport(String secsSinceReport) {
		this.secsSinceReport = secsSinceReport;
	}

	public String getSecsSinceReport() {
		return secsSinceReport;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getLon() {
		return lon;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLat() {
		return lat;
	}

	public void setDirTag(String dirTag) {
		this.dirTag = dirTag;
	}

	public String getDirTag() {
		return dirTag;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Unlike Stop, there is no fallback here. lat must hold a decimal number, or parseDouble
	 * throws NumberFormatException, and the empty default does too. Example: "43.7" gives
	 * 43700000.
	 */
	public int getGeoPointLat() {
		double lati = 0;
		lati = Double.parseDouble(lat);
		return (int) (lati * 1E6);
	}

	/**
	 * Same rule as the latitude method: lon must parse, or the call throws.
	 */
	public int getGeoPointLon() {
		double longi = 0;
		longi = Double.parseDouble(lon);
		return (int) (longi * 1E6);
	}
	
	/**
	 * Copies every field, so changing the copy's fields through setters leaves the original
	 * unchanged.
	 */
	public VehicleLocation copy() {
		
		VehicleLocation vl = new VehicleLocation();
		vl.id = id;
		vl.routeTag = routeTag;
		vl.dirTag = dirTag;
		vl.lat = lat;
		vl.lon = lon;
		vl.secsSinceReport = secsSinceReport;
		vl.predictable = predictable;
		vl.heading= heading;
		vl.speedKmHr = speedKmHr;
		return vl;
			
	}
	
}
