/*
 * Builds Google Maps markers for transit stops. createStopMarkerOption makes a single labelled
 * marker at the first stop's position whose icon lists the route tag and direction initial of
 * every stop in the group, while drawStops adds a small circle marker for each stop except the
 * selected one. Two IconGenerators are set up once: a styled text bubble for labels and a
 * background-free one rendering the inflated circle layout. The circle view is shared state whose
 * alpha is changed before each makeIcon call, so every bitmap captures the alpha set just before
 * it.
 */
package opl.tnt.donate.common.map;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.R;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.MetricConversion;
import opl.tnt.donate.util.Util;

public class StopMarkerGenerator {

    private static final String TAG = "StopMarkerGenerator";

    private final IconGenerator iconGenerator;
    private final IconGenerator stopIconGenerator;
    private final View stopMarkerCircleView;

    public StopMarkerGenerator(Context context) {
        // Padding of 4dp converted to pixels, applied to all four sides of the label bubble.
        int desiredSize = (int) MetricConversion.dpToPx(context,4);

        int styleColor = ContextCompat.getColor(context, R.color.primaryText);

        iconGenerator = new IconGenerator(context);
        iconGenerator.setContentPadding(desiredSize, desiredSize, desiredSize, desiredSize);
        iconGenerator.setStyle(3);
        iconGenerator.setColor(styleColor);

        View stopView = View.inflate(context, R.layout.map_marker_stop_light, null);
        stopIconGenerator = new IconGenerator(context);
        stopIconGenerator.setContentView(stopView);
        // With no background only the circle layout itself is drawn.
        stopIconGenerator.setBackground(null);

        // Getting access to the circle so we can access the alpha transparency.
        stopMarkerCircleView = stopView.findViewById(R.id.stop_marker_circle);
    }


    public MarkerOptions createStopMarkerOption(List<Stop> stops, boolean includePredictionMessage) {
        // The list must hold at least one stop; get(0) throws on an empty list.
        Stop firstStop = stops.get(0);

        // getLatLng returns null for missing or unparsable coordinates, and that null is passed on
        // as the position.
        LatLng latLng = getLatLng(firstStop);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);

        String snippet;
        // Either the instruction message or the stop's direction and route.
        if (includePredictionMessage) {
            snippet = "Tap to view predictions.";
        }
        else {
            // For example direction "East" and route tag "504" give the snippet "East 504".
            snippet = firstStop.getDirection() + " " + firstStop.getRouteTag();
        }

        markerOptions.snippet(snippet);
        markerOptions.title(firstStop.getName());

        // Set icon that shows all routes the stop serves.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(createIconTitle(stops))));

        return markerOptions;
    }

    public List<Marker> drawStops(Stop selectedStop, GoogleMap googleMap, List<Stop> stops) {
        // Returns null rather than an empty list when either argument is missing.
        if (googleMap == null || selectedStop == null) {
            return null;
        }

        List<Marker> stopMarkers = new ArrayList<>(stops.size());
        boolean foundStop = false;

        // Tags are compared with equals on the selected stop's tag, so that tag must not be null.
        // foundStop turns true once the selected stop is passed: for stops A, B, C with B
        // selected, A is drawn faded, B is skipped and C is drawn opaque. If the selected stop is
        // not in the list, every stop is faded.
        for (final Stop stop : stops) {
            if (selectedStop.getTag().equals(stop.getTag())) {
                // Skip the selected stop, it already has a marker.
                Log.v(TAG, "Stop was already drawn.");
                foundStop = true;
            }
            else {
                Marker marker = drawStopCircleAsMarker(stop, googleMap, foundStop);
                // Stops without usable coordinates are skipped, so the returned list holds only
                // markers actually added.
                if (marker == null) {
                    continue;
                }

                stopMarkers.add(marker);
            }
        }

        Log.d(TAG,"Drew all stops on map.");
        return stopMarkers;
    }

    private Marker drawStopCircleAsMarker(Stop stop, GoogleMap googleMap, boolean isStopAfterCurrent) {
        if (stop == null || googleMap == null) {
            return null;
        }

        // createLatLng returns null for null or empty text, but non-numeric text throws
        // NumberFormatException out through drawStops.
        LatLng latLng = createLatLng(stop.getLat(), stop.getLon());
        if (latLng == null) {
            return null;
        }

        // Stops before the selected stop are drawn faded.
        if (!isStopAfterCurrent) {
            // The alpha must be set before makeIcon below, since the bitmap is rendered from the
            // view as it is at that moment.
            stopMarkerCircleView.setAlpha(0.5f);
        }
        else {
            stopMarkerCircleView.setAlpha(1.0f);
        }

        // Anchor 0.5, 0.5 centres the circle on the stop's coordinate, and the info window
        // attaches slightly above the icon's centre.
        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                .title(stop.getName())
                .snippet(stop.getDirection() + " " + stop.getRouteTag())
                .zIndex(0)
                .infoWindowAnchor(0.5f, 0.4f)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(stopIconGenerator.makeIcon(null))));
        // Attaching the Stop lets click handlers get it back from the marker through getTag.
        marker.setTag(stop);
        return marker;
    }

    public LatLng getLatLng(Stop stop) {
        if (stop == null || stop.getLat() == null || stop.getLon() == null) {
            return null;
        }

        try {
            double latitude = Double.parseDouble(stop.getLat());
            double longitude = Double.parseDouble(stop.getLon());
            return new LatLng(latitude, longitude);
        } catch (Exception ex) {
            CrashReporter.report(ex);
            return null;
        }
    }

    /**
     * Stops missing a route tag or direction are skipped; routes "504" East and "505" West give
     * "504 E\n505 W". An empty result is returned when no stop qualifies.
     */
    private String createIconTitle(List<Stop> stops) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < stops.size(); i++) {
            Stop stop = stops.get(i);

            if (Util.IsNullOrEmpty(stop.getRouteTag()) || Util.IsNullOrEmpty(stop.getDirection())) {
                continue;
            }

            if (sb.length() > 0){
                sb.append("\n");
            }
            sb.append(stop.getRouteTag());
            sb.append(" ");
            sb.append(stop.getDirection().substring(0, 1));
        }

        return sb.toString();
    }

    /**
     * Unlike getLatLng this does not catch parse errors, and it takes the raw strings rather than
     * a Stop.
     */
    public static LatLng createLatLng(String lat, String lon) {
        if (Util.IsNullOrEmpty(lat) || Util.IsNullOrEmpty(lon)) {
            return null;
        }

        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }
}
