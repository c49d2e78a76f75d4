package opl.tnt.donate.model;

import android.database.DatabaseUtils;

import java.util.List;

/**
 * A route of the feed: its tag ("504"), title ("504-King"), bounding box corners and stops. The
 * nearby search also keeps its distance from the searched point here.
 */
public class Route {
	private String tag;
	private String title;
	private String lat1, lon1, lat2, lon2;
	private double distanceBetween;
	private List<Stop> listOfStops;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLat1() {
		return lat1;
	}

	public void setLat1(String lat1) {
		this.lat1 = lat1;
	}

	public String getLon1() {
		return lon1;
	}

	public void setLon1(String lon1) {
		this.lon1 = lon1;
	}

	public String getLat2() {
		return lat2;
	}

	public void setLat2(String lat2) {
		this.lat2 = lat2;
	}

	public String getLon2() {
		return lon2;
	}

	public void setLon2(String lon2) {
		this.lon2 = lon2;
	}

	public double getDistanceBetween() {
		return distanceBetween;
	}

	public void setDistanceBetween(double distanceBetween) {
		this.distanceBetween = distanceBetween;
	}

	public List<Stop> getListOfStops() {
		return listOfStops;
	}

	public void setListOfStops(List<Stop> listOfStops) {
		this.listOfStops = listOfStops;
	}

	/** Limits a query of the stops table to the stops of these routes. */
	public static String getWhereClause(List<Route> routes) {
		StringBuilder clause = new StringBuilder(" WHERE stop_tag IN (");
		for (int i = 0; i < routes.size(); i++) {
			clause.append(i == 0 ? "" : ",").append(DatabaseUtils.sqlEscapeString(routes.get(i).getTag()));
		}
		return clause.append(")").toString();
	}

	/** The title is what route lists show, and Util.extractTag reads the tag back from it. */
	@Override
	public String toString() {
		return title;
	}
}
