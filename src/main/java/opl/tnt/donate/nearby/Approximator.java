/*
 * Estimates the shortest distance from a point to the segment between two coordinates.
 * findClosestDistance samples the segment by halving it again and again until each piece is
 * shorter than intervalDistancekm, then takes the smallest distance from the point to any sample.
 * findClosestDistanceVectorMethod instead works on getX and getY: it uses sideBound to check
 * whether the foot of the perpendicular falls on the segment, then applies the planar
 * point-to-line formula.
 */
package opl.tnt.donate.nearby;

import java.util.ArrayList;

public class Approximator {
	
	/**
	 * Longest piece, in the units GeoCoordinate.distance returns, that setMidPoints leaves
	 * unsplit.
	 */
	private static final float intervalDistancekm = 4f;
	
	/**
	 * Appends the first point of every piece shorter than the interval, in order from point1
	 * toward point2, but never point2 itself. Example: a length of 10 splits into 5 and 5, then
	 * into four pieces of 2.5, so four points are added.
	 */
	public static void setMidPoints(GeoCoordinate point1,  GeoCoordinate point2, ArrayList<GeoCoordinate> list){
		double distance = point1.distance(point2);
		if(distance < intervalDistancekm){
			list.add(point1);
			return;
		}
		GeoCoordinate midPoint = getMidPoint(point1, point2);
		setMidPoints(point1, midPoint, list);
		setMidPoints(midPoint, point2, list);
	}

	public static void print(ArrayList<GeoCoordinate> list) {
		for(GeoCoordinate point: list){
			point.printLatLon();
		}
		
	}

	public static GeoCoordinate getMidPoint(GeoCoordinate point1,
			GeoCoordinate point2) {
		// Plain average of latitudes and of longitudes, not a great-circle midpoint.
		return new GeoCoordinate((point1.getLat() + point2.getLat())/2, (point1.getLon() + point2.getLon())/2);
		
	}
	public static ArrayList<GeoCoordinate> getPointsInBetween(GeoCoordinate start, GeoCoordinate end){
		ArrayList<GeoCoordinate> list = new ArrayList<GeoCoordinate>();
		setMidPoints(start, end, list);
		// setMidPoints never adds the final end, so it is added here; the list therefore always
		// has at least two entries, even when start equals end.
		list.add(end);
		return list;
	}

	public static double findClosestDistance(GeoCoordinate start,
			GeoCoordinate end, GeoCoordinate point) {
		ArrayList<GeoCoordinate> midPoints = getPointsInBetween(start, end);
		// The sample list is never empty, so min is always replaced by a real distance.
		double min = Double.MAX_VALUE;
		for(GeoCoordinate midPoint: midPoints){
			double distance = point.distance(midPoint);
			if(distance < min)
				min = distance;
						
		}			
		return min;
	}
	public static double findClosestDistanceVectorMethod(GeoCoordinate start,
			GeoCoordinate end, GeoCoordinate point) {
		//equation of the line of the two end points tested with two dummy points
		GeoCoordinate dummy1 = new GeoCoordinate(end.getY() -  start.getY() + start.getX(), -end.getX() + start.getX() + start.getY());
		// dummy1 and dummy2 are start and end shifted by (dy, -dx), a vector perpendicular to the
		// segment, so the two sideBound calls test the point against the perpendicular lines
		// through each end.
		GeoCoordinate dummy2 = new GeoCoordinate(end.getY() -  start.getY() + end.getX(), -end.getX() + start.getX() + end.getY());
		if(sideBound(start, dummy1, point) == sideBound(end, dummy2, point)){
			// perpendicular foot lies outside the segment, use the nearer end point
			double startDistance = start.distance(point);
			double endDistance = end.distance(point);
			if(startDistance > endDistance)
				return endDistance;
			else return startDistance;
		}
		//distance of a point from a line
		double deno = Math.sqrt(Math.pow(end.getX() - start.getX(), 2) + Math.pow(end.getY() - start.getY(), 2));
		if(deno < 0) return 0;
		// Magnitude of the cross product of the segment and the start-to-point vector; dividing it
		// by the segment length gives the perpendicular distance.
		double num = Math.abs((end.getX() - start.getX())*(start.getY() - point.getY()) - (start.getX() - point.getX())*(end.getY() - start.getY()));

		
		return num/deno;
	}

	public static boolean sideBound(GeoCoordinate start, GeoCoordinate end,
			GeoCoordinate point) {
		// Sign of the 2D cross product; zero, meaning the point lies on the line, counts as false.
		double val = (end.getX() - start.getX())*(point.getY() - start.getY()) - (end.getY() - start.getY())*(point.getX() - start.getX());
		return val > 0;
	}
}
