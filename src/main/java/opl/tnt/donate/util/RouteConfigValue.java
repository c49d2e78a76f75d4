package opl.tnt.donate.util;

import java.util.ArrayList;
import java.util.Collection;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;

/**
 * The routes of a route config download with the directions collected across all of them.
 */
public class RouteConfigValue {
	private final ArrayList<Route> routeConfigs;
	private final Collection<Direction> directions;

	public RouteConfigValue(ArrayList<Route> routeConfigs, Collection<Direction> directions) {
		this.routeConfigs = routeConfigs;
		this.directions = directions;
	}

	public ArrayList<Route> getRouteConfigs() {
		return routeConfigs;
	}

	public Collection<Direction> getDirections() {
		return directions;
	}
}
