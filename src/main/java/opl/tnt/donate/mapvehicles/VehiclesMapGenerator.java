/*
 * Turns vehicle locations and stop lists into Google Maps markers and a route polyline on the
 * activity's map. The constructor inflates one bus layout and one streetcar layout once and wraps
 * each in an IconGenerator, so every marker icon is rendered from those shared views after they
 * are adjusted. drawVehicles replaces the previous set of vehicle markers, which it tracks in
 * vehicleIdToMarkers keyed by vehicle id; drawPaths adds a polyline through the stops. Both read
 * the map from the activity and do nothing when it is null, so they must run after the map is
 * ready.
 */
package opl.tnt.donate.mapvehicles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.R;
import opl.tnt.donate.common.map.StopMarkerGenerator;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.MetricConversion;
import opl.tnt.donate.util.Util;

/**
 * Holds main functions that are used to populate the Map view for buses and trains.
 */
class VehiclesMapGenerator {
    private final VehiclesMapActivity vehiclesMapActivity;
    private final IconGenerator busIconGenerator;
    private final IconGenerator trainIconGenerator;

    private static final String GREY_900 = "#212121";
    private static final ColorFilter GREY_900_FILTER = new LightingColorFilter(Color.parseColor(GREY_900), Color
            .parseColor(GREY_900));

    private final ImageView busArrowImageView;
    private final ImageView trainArrowImageView;
    private final View busIdTextView;
    private final View trainIdTextView;

    /**
     * Markers now on the map, keyed by vehicle id; drawVehicles empties and refills it on each
     * call that gets a non-empty list.
     */
    private final Map<String, Marker> vehicleIdToMarkers = new HashMap<>();
    /**
     * Width for route polylines: 3dp converted to pixels once for this device.
     */
    private final float pathLineThicknessPx;
    private final int mapItemColor;

    VehiclesMapGenerator(VehiclesMapActivity vehiclesMapActivity) {
        this.vehiclesMapActivity = vehiclesMapActivity;

        Context appContext = vehiclesMapActivity.getApplicationContext();
        // The layouts are inflated without a parent, and the views found below are kept so their
        // rotation and styling can be changed before each icon is rendered.
        View busMarkerLayout = View.inflate(appContext, R.layout.map_marker_bus, null);
        View trainMarkerLayout = View.inflate(appContext, R.layout.map_marker_streetcar, null);

        busArrowImageView = (ImageView) busMarkerLayout.findViewById(R.id.directionImage);
        trainArrowImageView = (ImageView) trainMarkerLayout.findViewById(R.id.directionImage);
        busIdTextView = busMarkerLayout.findViewById(R.id.amu_text);
        trainIdTextView = trainMarkerLayout.findViewById(R.id.amu_text);

        busIconGenerator = new IconGenerator(appContext);
        busIconGenerator.setContentView(busMarkerLayout);
        trainIconGenerator = new IconGenerator(appContext);
        trainIconGenerator.setContentView(trainMarkerLayout);
        busIconGenerator.setStyle(IconGenerator.STYLE_DEFAULT);
        busIconGenerator.setTextAppearance(R.style.vehicleIdTextStyle);
        trainIconGenerator.setStyle(IconGenerator.STYLE_DEFAULT);
        trainIconGenerator.setTextAppearance(R.style.vehicleIdTextStyle);

        // The same grey filter tints both arrows; backgrounds and padding are cleared only where
        // View.setBackground exists, which is API 16 and above.
        busArrowImageView.setColorFilter(GREY_900_FILTER);
        trainArrowImageView.setColorFilter(GREY_900_FILTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            trainArrowImageView.setBackground(null);
            trainArrowImageView.setPadding(0, 0, 0, 0);
            busArrowImageView.setBackground(null);
            busArrowImageView.setPadding(0, 0, 0, 0);
        }

        pathLineThicknessPx = MetricConversion.pxFromDp(appContext, 3.0f);

        mapItemColor = ContextCompat.getColor(appContext, R.color.colorAccent);
    }

    /**
     * Draws vehicle markers on map.
     *
     * @param vehicleLocations        list of vehicles to draw corresponding markers on map for.
     * @param currentDirectionTitle   direction of vehicles to map, shown in the marker title.
     * @param useLineLetterForIconRun if true, the icon text is prefixed with the vehicle's route tag.
     */
    void drawVehicles(List<VehicleLocation> vehicleLocations, String currentDirectionTitle, boolean useLineLetterForIconRun) {
        // An empty or null list returns before the old markers are removed, so the previous
        // vehicles stay visible.
        if (vehiclesMapActivity == null || vehiclesMapActivity.map == null || vehicleLocations == null || vehicleLocations.isEmpty()) {
            return;
        }

        // Old markers must be taken off the map before the id map is cleared; otherwise they would
        // stay drawn with no reference left to remove them.
        for (Marker marker : vehicleIdToMarkers.values()) {
            marker.remove();
        }
        vehicleIdToMarkers.clear();

        for (VehicleLocation location : vehicleLocations) {
            MarkerOptions marker = createVehicleMarkerOption(location, currentDirectionTitle, useLineLetterForIconRun);
            if (marker != null) {
                Marker googleMarker = vehiclesMapActivity.map.addMarker(marker);
                // The tag lets a tapped Marker be traced back to its vehicle; if two locations
                // share an id, the later marker replaces the earlier one in vehicleIdToMarkers.
                googleMarker.setTag(location.getId()); //stores vehicle's ID
                vehicleIdToMarkers.put(location.getId(), googleMarker);
            }
        }
    }

    /**
     * Builds the text drawn inside the icon from an optional route prefix, the direction letter
     * and the id. With route tag "504", letter "A" and id "4100", useLetter true gives "504A-4100"
     * and useLetter false gives "A-4100"; with an empty letter they give "504-4100" and "4100".
     * Only one dash is added, after whichever of letter or route tag comes last.
     */
    private String formatVehicleIconText(VehicleLocation e, String directionLetter, boolean useLetter) {
        if (!Util.IsNullOrEmpty(directionLetter)) {
            directionLetter += "-";
        }

        String routePrefix = "";
        if (useLetter) {
            routePrefix += e.getRouteTag();
            if (Util.IsNullOrEmpty(directionLetter)) {
                routePrefix += "-";
            }
        }

        return routePrefix + directionLetter + e.getId();
    }

    /**
     * Returns null when the location has no usable coordinates, and drawVehicles skips such
     * entries. A heading that is missing or not a number falls back to 0.
     */
    private MarkerOptions createVehicleMarkerOption(VehicleLocation e, String direction, boolean useLetter) {
        LatLng latLng = getLatLng(e);
        if (latLng == null) {
            return null;
        }

        float heading = 0;
        try {
            heading = Float.parseFloat(e.getHeading());
        } catch (Exception ignored) {
        }
        // The rotation must be set before makeIcon below, because the generator draws the arrow
        // view in its current state. The view is shared, so each marker overwrites the previous
        // heading.
        trainArrowImageView.setRotation(heading);

        String directionLetter = Direction.GetLetter(e.getDirTag(), e.getRouteTag());
        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng)
                .snippet(createSnippet(e))
                .title(createTitle(e, direction, directionLetter))
                .icon(BitmapDescriptorFactory.fromBitmap(trainIconGenerator.makeIcon(formatVehicleIconText(e, directionLetter, useLetter))));

        return marker;
    }

    /**
     * For example, 12 seconds gives "Updated 12 sec ago".
     */
    private String createSnippet(VehicleLocation e) {
        return String.format("Updated %s sec ago", e.getSecsSinceReport());
    }

    /**
     * Route tag and letter run together: route "504", letter "A", direction "East" and id "4100"
     * give "504A East - 4100".
     */
    private String createTitle(VehicleLocation e, String directionTitle, String directionLetter) {
        return String.format("%s%s %s - %s", e.getRouteTag(), directionLetter, directionTitle, e.getId());
    }

    /**
     * Null or unparsable coordinates yield null; parse failures are also sent to CrashReporter.
     */
    private LatLng getLatLng(VehicleLocation e) {
        if (e == null || e.getLat() == null || e.getLon() == null) {
            return null;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(e.getLat());
            longitude = Double.parseDouble(e.getLon());
        } catch (Exception ex) {
            CrashReporter.report(ex);
            return null;
        }
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns the live map itself, so later drawVehicles calls change what the caller holds.
     */
    Map<String, Marker> getVehicleIdToMarkers() {
        return vehicleIdToMarkers;
    }


    /**
     * Each call adds a new polyline without removing earlier ones. Returns false only for a null
     * stop list or a missing map; an empty list still adds an empty polyline and returns true.
     */
    public boolean drawPaths(List<Stop> stops) {
        if (stops == null || vehiclesMapActivity.map == null) {
            return false;
        }

        // The polyline keeps the order of the given stops; stops without a position are left out.
        List<LatLng> latLngs = new ArrayList<>();
        Stop stop;
        for (int i = 0; i < stops.size(); i++) {
            stop = stops.get(i);
            LatLng latLng = StopMarkerGenerator.createLatLng(stop.getLat(), stop.getLon());
            if (latLng != null) {
                latLngs.add(latLng);
            }
        }
        vehiclesMapActivity.map.addPolyline(new PolylineOptions()
                .add(latLngs.toArray(new LatLng[0]))
                .width(pathLineThicknessPx)
                .color(mapItemColor));
        return true;
    }
}
