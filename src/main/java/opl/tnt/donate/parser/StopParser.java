/*
 * Declares the operations a feed parser offers. Each takes a document URL and returns route,
 * prediction, vehicle, route-list, status or weather data built from it. parseRoute also fills the
 * caller's direction map, and two methods take a direction filter.
 */
package opl.tnt.donate.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Status;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.model.Weather;
import opl.tnt.donate.pred.PredictionsP;

public interface StopParser {
	public Route parseRoute(String url,
			final HashMap<String,Direction> directions);
	public Prediction parsePredictions(String url, final String dirDetailed);
	public ArrayList<VehicleLocation> parseRealtimeLocation(String url, final String direction);
	public ArrayList<String> parseListOfRoutes(String url);
	public Vector<PredictionsP> parseListOfPredictionsP(String url);
	public ArrayList<Status> parseStatuses(String url);
	public Weather parseWeather(String url);
}
