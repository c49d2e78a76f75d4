/*
 * Turns the shared nearby stop list into map markers, one for each group of stops that share a
 * key. drawNearbyStops either asks the activity to fetch stops when the list is stale or empty, or
 * clears the whole map and redraws it. Each marker is tagged with its stops, and the draw time is
 * recorded. hasFreshMapMarkers uses that time and the marker list so the activity can skip
 * fetching again.
 */
package opl.tnt.donate.nearbymap;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.NearbyStops;
import opl.tnt.donate.common.map.StopMarkerGenerator;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.Util;

/**
 * Given a list of nearby stop items, draw them into stop markers on the map.
 * Stops without a position are skipped.
 */
class NearbyMapGenerator {
    private static final String TAG = "NearbyMapGenerator";
    /**
     * Markers older than this many minutes count as stale.
     */
    private static final int MIN_BEFORE_MARKERS_STALE = 5;

    private final NearbyMapActivity activity;
    private final StopMarkerGenerator stopMarkerGenerator;

    private List<Marker> nearbyStopMarkers = new ArrayList<>();
    private long nearbyStopMarkersTimestamp = 0;


    NearbyMapGenerator(NearbyMapActivity activity) {
        this.activity = activity;
        this.stopMarkerGenerator = new StopMarkerGenerator(activity.getApplicationContext());
    }

    /** Draws a stop marker for each group of nearby stops on the map. */
    void drawNearbyStops() {

        // The map is set in onMapReady; before that, nothing is drawn.
        if(activity == null || activity.map == null) {
            return;
        }
        if(NearbyStops.isListOfStopsStaleOrEmpty()) {
            Log.d(TAG, "List of stops are stale or empty.");
            // The fetch ends in onNearbyStopsFound, which calls this method again with the filled
            // list.
            activity.requestLocationAndFetchNearbyStops();
            return;
        }

        ArrayList<Item> stopList = NearbyStops.getListOfStops();
        // clear removes every marker and shape on the map, not only the stop markers.
        activity.map.clear(); /* clear the map completely and redraw with new Nearby stop list*/
        nearbyStopMarkers.clear();
        Map<String, List<Stop>> groupedStops = groupedStops(stopList);
        for(Map.Entry<String, List<Stop>> entry : groupedStops.entrySet()) {
            List<Stop> stops = entry.getValue();

            MarkerOptions markerOptions = stopMarkerGenerator.createStopMarkerOption(stops, true);
            Marker marker = activity.map.addMarker(markerOptions);
            // The tag lets the info window click handler find the stops behind a marker.
            marker.setTag(stops);
            nearbyStopMarkers.add(marker);
        }
        // The time is recorded even when no markers were added; hasFreshMapMarkers also requires a
        // non-empty list.
        nearbyStopMarkersTimestamp = System.currentTimeMillis();

        activity.toggleSearchButtons();
    }

    private Map<String, List<Stop>> groupedStops(List<Item> stopList) {
        Map<String, List<Stop>> groups = new HashMap<>();

        for (Item item : stopList) {
            // Route title rows are headers in the item list; every other item is cast to Stop.
            if (item.isRouteTitle()) continue;

            Stop stop = (Stop) item;
            // Stops without a map position get no marker.
            if(stopMarkerGenerator.getLatLng(stop) == null) continue;

            String key = createUniquePointKey(stop);
            if(key == null) continue;

            List<Stop> group = groups.get(key);
            if(group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }

            group.add(stop);
        }

        return groups;
    }

    /**
     * Keys are tried in order: stop id, then name, then "lat,lon", so stops with the same id share
     * one marker; a stop with none of these is skipped.
     */
    private String createUniquePointKey(Stop stop) {
        if(stop == null) return null;

        if(!Util.IsNullOrEmpty(stop.getStopId())) {
            return stop.getStopId();
        } else if(!Util.IsNullOrEmpty(stop.getName())) {
            return stop.getName();
        } else if(!Util.IsNullOrEmpty(stop.getLat())) {
            return stop.getLat() + ","+stop.getLon();
        }

        return null;
    }

    /** Whether there are map markers drawn within the last few minutes. */
    boolean hasFreshMapMarkers() {
        // Example: five minutes is 300000 ms, so markers drawn 240000 ms ago are fresh and at
        // 300000 ms they are stale. The long literal keeps the product in long arithmetic.
        return nearbyStopMarkers != null && !nearbyStopMarkers.isEmpty()
                && System.currentTimeMillis() - nearbyStopMarkersTimestamp < MIN_BEFORE_MARKERS_STALE * 1000l * 60;
    }
}
