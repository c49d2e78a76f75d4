/*
 * Robolectric tests of the Google Maps screens: the nearby-stops map tab and the vehicles map.
 * mapOf reads each activity's private "map" field by reflection, and withTag filters that map's
 * markers by the class of their tag. In these tests a List tag holds Stop objects for one stop
 * pole, a String tag marks a vehicle and a Stop tag marks a route stop. The tests start the app
 * with AppRun, set the device location with FindTest.placeDevice, and call settle before asserting
 * so that pending work has finished.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.nearbymap.NearbyMapActivity;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * Looks the field up by the name "map", so renaming it in the activities breaks every test
     * here.
     */
    private static GoogleMap mapOf(Object activity) {
        return ReflectionHelpers.getField(activity, "map");
    }

    /**
     * isInstance is false for a null tag, so untagged markers never match, and any subclass of
     * tagType matches (for example, any List implementation).
     */
    private static List<Marker> withTag(GoogleMap map, Class<?> tagType) {
        List<Marker> markers = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (tagType.isInstance(m.getTag())) markers.add(m);
        }
        return markers;
    }

    /** J11: the map tab marks the nearby stops; an info window opens all routes there; "search here" searches the camera's place. */
    @Test
    public void nearbyMapMarksStopsAndSearchesWhereTheCameraIs() throws Exception {
        TextTCApp app = AppRun.launch().get();
        FindTest.placeDevice(app, 43.644, -79.500);
        NearbyMapActivity nearbyMap = (NearbyMapActivity) AppRun.openTab(3);
        FindTest.placeDevice(app, 43.644, -79.500);
        AppRun.settle();

        GoogleMap map = mapOf(nearbyMap);
        List<Marker> groups = withTag(map, List.class);
        assertFalse(groups.isEmpty());
        // One marker per stop pole, whatever number of routes stop there.
        Set<String> poles = new HashSet<>();
        for (Marker m : groups) poles.add(((Stop) ((List<?>) m.getTag()).get(0)).getStopId());
        // If two markers shared a stop id, the set would be smaller than the list, so equal sizes
        // mean one marker per pole.
        assertEquals(groups.size(), poles.size());
        assertEquals("Tap to view predictions.", groups.get(0).getSnippet());

        // Clicking the info window must start SimilarStops, read from the application's queue of
        // started activities.
        map.clickInfoWindow(groups.get(0));
        Intent similar = shadowOf((Application) app.getApplication()).getNextStartedActivity();
        assertEquals(SimilarStops.class.getName(), similar.getComponent().getClassName());

        View searchHere = nearbyMap.findViewById(R.id.search_nearby);
        // Moving the camera to another place must show the "search here" button. The search then
        // runs there, and the first group's stop must lie within 0.05 degrees of latitude 43.760,
        // that is, between 43.71 and 43.81.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.760, -79.300), 17));
        assertEquals(View.VISIBLE, searchHere.getVisibility());
        nearbyMap.searchNearby(searchHere);
        AppRun.settle();
        Stop near = (Stop) ((List<?>) withTag(mapOf(nearbyMap), List.class).get(0).getTag()).get(0);
        assertTrue(Math.abs(Double.parseDouble(near.getLat()) - 43.760) < 0.05);
    }

    /** J11 on route data with a route missing its bounds: the search's progress closes and the alert says so. */
    @Test
    public void nearbyMapOnCorruptRouteDataClosesItsProgress() throws Exception {
        TextTCApp app = AppRun.launch().get();
        // Nulling lat1 for route 55 gives that route no bounds, so the nearby search meets corrupt
        // route data.
        opl.tnt.donate.util.DataHelper.db.execSQL("UPDATE routes SET lat1=NULL WHERE tag='55'");
        FindTest.placeDevice(app, 43.644, -79.500);
        AppRun.openTab(3);
        FindTest.placeDevice(app, 43.644, -79.500);
        AppRun.settle();
        boolean alerted = false;
        // Checks every dialog shown so far: none may be a ProgressDialog that is still showing,
        // and the |= records whether any of them is an AlertDialog titled "Update Routes
        // Required".
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
            alerted |= d instanceof android.app.AlertDialog
                    && "Update Routes Required".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()));
        }
        assertTrue(alerted);
    }

    /** J11: "view vehicles" shows only with a last stop, and opens the vehicles map for it. */
    @Test
    public void viewVehiclesNeedsALastStop() throws Exception {
        TextTCApp app = AppRun.launch().get();
        NearbyMapActivity nearbyMap = (NearbyMapActivity) AppRun.openTab(3);
        assertEquals(View.INVISIBLE, nearbyMap.findViewById(R.id.view_vehicles).getVisibility());
        // Each getNextStartedActivity call removes one queued intent, so the empty loop drains
        // what launch and opening the tab started, until the call returns null.
        while (shadowOf(app.getApplication()).getNextStartedActivity() != null) {
            // Only what the button starts counts.
        }
        nearbyMap.viewVehicles(null);
        assertEquals(null, shadowOf(app.getApplication()).getNextStartedActivity());

        // Saves the sixth eastbound stop of route 55 as the last stop. Switching to tab 1 and back
        // to tab 3 is what the test uses to make the map tab show the button afterwards.
        StopHistoryController.saveLastStop(app, Util.dh.selectAllStopsInDirection("East", "55").get(5));
        AppRun.openTab(1);
        AppRun.openTab(3);
        assertEquals(View.VISIBLE, nearbyMap.findViewById(R.id.view_vehicles).getVisibility());
        nearbyMap.viewVehicles(null);
        assertEquals(VehiclesMapActivity.class.getName(),
                shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** J12: the vehicles of the stop's route and direction, redrawn every 20 s; other routes and the other direction on request. */
    @Test
    public void vehiclesMapShowsTheRoutesVehiclesAndRefreshes() throws Exception {
        AppRun.launch();
        Stop stop = Util.dh.selectAllStopsInDirection("East", "55").get(5);
        // The stop is handed over through SharedResources before the activity is built, because
        // the test builds VehiclesMapActivity directly and not from an intent.
        SharedResources.setStopToDisplayVehicles(stop);
        ActivityController<VehiclesMapActivity> controller = Robolectric.buildActivity(VehiclesMapActivity.class).setup();
        VehiclesMapActivity vehicles = controller.get();
        AppRun.settle();
        GoogleMap map = mapOf(vehicles);

        List<Marker> buses = withTag(map, String.class);
        List<opl.tnt.donate.model.VehicleLocation> feed = Util.getVehicleLocations(new java.util.Vector<>(List.of("55")), "East");
        assertEquals(feed.size(), buses.size());
        // The assertion expects one fewer Stop-tagged marker than 12, for example 11 + 1 = 12.
        assertEquals(12, withTag(map, Stop.class).size() + 1);

        // After the first bus is clicked, advancing 20 s redraws the vehicles. The old marker
        // objects are gone, and the new marker with the same tag must have its info window open,
        // so the tag is what identifies a vehicle across redraws.
        map.clickMarker(buses.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppRun.settle();
        List<Marker> redrawn = withTag(map, String.class);
        assertEquals(feed.size(), redrawn.size());
        assertFalse(map.getMarkers().contains(buses.get(0)));
        Marker followed = null;
        for (Marker m : redrawn) if (m.getTag().equals(buses.get(0).getTag())) followed = m;
        assertTrue(followed.isInfoWindowShown());

        // Switching direction must redraw the vehicles to match the westbound feed.
        vehicles.onSwitchDirectionClicked(null);
        AppRun.settle();
        List<opl.tnt.donate.model.VehicleLocation> west = Util.getVehicleLocations(new java.util.Vector<>(List.of("55")), "West");
        assertEquals(west.size(), withTag(map, String.class).size());

        // Toggling the route mode relabels the button "View 55 only", and the back button must
        // finish the activity.
        vehicles.onToggleRouteModeClicked(null);
        AppRun.settle();
        assertEquals("View 55 only", ((android.widget.Button) vehicles.findViewById(R.id.toggle_route_mode)).getText().toString());
        vehicles.onBackButtonPressed(null);
        assertTrue(vehicles.isFinishing());
    }
}
