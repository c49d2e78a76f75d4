/*
 * Shows nearby transit stops as markers on a Google map. onCreate builds the map fragment centred
 * on the best known location. onMapReady wires the listeners and asks NearbyMapGenerator to draw
 * from the shared nearby list, which starts a fetch instead when that list is stale. Stops are
 * fetched with GenericGetNearbyStopsTask, whose result comes back through onNearbyStopsFound and
 * redraws the markers. lastUsedLocation, the centre of the latest fetch, is shared by the location
 * callback, the search buttons and the resume logic to decide whether to fetch again.
 */
package opl.tnt.donate.nearbymap;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.MyStops;
import opl.tnt.donate.R;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.common.map.CustomInfoWindowAdapter;
import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.AlertDialogTips;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

public class NearbyMapActivity
    extends FragmentActivity
    implements OnMapReadyCallback,
                LocationNotifier.LocationListener,
                GenericGetNearbyStopsTask.NearbyStopsListener
{
    /**
     * Zoom used for the initial camera and when the camera follows a new location.
     */
    public static final float DEFAULT_ZOOM_NEARBY = 17;

    public static final String TAG = "NearbyMapActivityTag";

    private TextTCApp parent;
    private SharedResources sharedResources;
    private PreferenceAccess prefAccess;
    private LocationSettingsHelper locationSettingsHelper;
    private LocationApplicationManager locationApplicationManager;
    private View target, searchNearby;
    private Button viewVehicles;
    private NearbyMapGenerator nearbyMapGenerator;
    protected GoogleMap map;
    private Location lastUsedLocation;
    private Stop stopToViewVehicles;


    /**
     * Static so other screens can mark the markers stale before this activity resumes; onResume
     * consumes the flag.
     */
    private static boolean invalidatedStopMarkers = false;
    /**
     * Set when an info window opens the similar stops screen, and cleared by
     * invalidateStopMarkers.
     */
    private static boolean openedSimilarStopsActivity = false;

    public static void invalidateStopMarkers(){
        invalidatedStopMarkers = true;
        openedSimilarStopsActivity = false;
    }

    public static boolean isOpenedSimilarStopsActivity(){
        return openedSimilarStopsActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_maps);
        sharedResources = (SharedResources)getApplicationContext();
        locationSettingsHelper = new LocationSettingsHelper(this);
        prefAccess = new PreferenceAccess(this);
        if (PreferencesUtil.isGpsAlert())
            locationSettingsHelper.checkLocationSettings();
        // getParent returns null when the activity is not embedded in a parent activity; location
        // registration in onResume and onPause is skipped then.
        parent = (TextTCApp) getParent();
        nearbyMapGenerator = new NearbyMapGenerator(this);
        target = findViewById(R.id.target);
        searchNearby = findViewById(R.id.search_nearby);
        viewVehicles = (Button) findViewById(R.id.view_vehicles);
        // Must run before initializeMapFragment, which reads the manager's location.
        if(getApplication() instanceof SharedResources) {
            SharedResources sharedResources = (SharedResources)getApplication();
            locationApplicationManager = sharedResources.getLocationApplicationManager();
        }
        initializeMapFragment();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(parent != null)
            parent.getLocationUtil().getNotifier().register(this);

        // Refetches only when an earlier fetch location exists; otherwise the flag stays set until
        // a later resume.
        if(invalidatedStopMarkers && lastUsedLocation != null){
            invalidatedStopMarkers = false;
            Log.w(TAG, "Stop map markers were invalidated.");
            fetchNearbyStops(lastUsedLocation);
        }

        // The last opened stop decides whether the View vehicles button is shown and fills its
        // label with that stop's route tag and direction.
        stopToViewVehicles = StopHistoryController.openLastStop(this);
        if (stopToViewVehicles != null){
            viewVehicles.setText(String.format("View vehicles %s-%s", stopToViewVehicles.getRouteTag(), stopToViewVehicles.getDirection()));
            viewVehicles.setVisibility(View.VISIBLE);
        }else{
            viewVehicles.setVisibility(View.INVISIBLE);
        }
}

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the register call in onResume, so no location updates arrive while the activity
        // is paused.
        if(parent != null)
            parent.getLocationUtil().getNotifier().unregister(this);
    }

    /**
     * Initialize the map fragment with the camera centered on the known location.
     */
    private void initializeMapFragment() {
        // Falls back from the manager's current location to the last saved location, and then to a
        // fixed default point.
        Location location = null;
        if (locationApplicationManager != null ){
            location = locationApplicationManager.getLocation();
        }
        if ( location == null){
            location = prefAccess.getLastLocation();
        }

        SupportMapFragment mapFragment = null;

        if (location != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(LocationSettingsHelper.fromLocation(location))
                    .zoom(DEFAULT_ZOOM_NEARBY)
                    .build();
            // The starting camera is passed through the options, so the map opens at that spot
            // instead of moving there after it loads.
            GoogleMapOptions options = new GoogleMapOptions().camera(cameraPosition);
            mapFragment = SupportMapFragment.newInstance(options);
        } else {
            /* if no location is known, build the map around a default location */

            LatLng toronto = new LatLng(43.667610, -79.399815);
            CameraPosition cameraPosition = new CameraPosition.Builder().
                    target(toronto).zoom(DEFAULT_ZOOM_NEARBY).build();
            GoogleMapOptions options = new GoogleMapOptions().camera(cameraPosition);
            mapFragment = SupportMapFragment.newInstance(options);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();

        // onMapReady runs once the map is available, after the fragment transaction above.
        mapFragment.getMapAsync(this);
    }

    /**
     * Handle the back button event.
     */
    @Override
    public void onBackPressed() {
        try {
            // tabTracker acts as a stack of visited tabs: with entries [A, B, C], C is removed and
            // the host switches to B. With a single entry, that entry is removed and the default
            // back handling runs. Any exception also falls back to the default.
            int level = sharedResources.tabTracker.size();
            if (sharedResources.tabTracker != null && level >= 2) {
                TextTCApp parent = (TextTCApp) getParent();
                sharedResources.tabTracker.remove(level - 1);
                parent.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker
                        .size() - 1));

            } else {
                if (level > 0) {
                    sharedResources.tabTracker.remove(level-1);
                }
                super.onBackPressed();

            }

        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on the result of the location settings check started in onCreate.
        locationSettingsHelper.handleActivityResults(requestCode, resultCode, this);
    }

    /**
     * Called when the map is ready to be used.
     *
     * @param googleMap A non-null instance of a GoogleMap associated with the MapFragment or
     *                  MapView that defines the callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Sync UI of the map
        enableMyLocation();
        configureUiSettings();

        // Starts a fetch instead of drawing when the shared stop list is stale or empty.
        nearbyMapGenerator.drawNearbyStops();

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // NearbyMapGenerator tags each marker with the list of stops it stands for; the
                // first stop in that list opens the similar stops screen.
                Object object = marker.getTag();
                if (!(object instanceof List)) {
                    return;
                }

                List stops = (List) object;
                if (!stops.isEmpty() && stops.get(0) instanceof Stop) {
                    Stop stop = (Stop) stops.get(0);
                    Util.startSimilarStopActivity(NearbyMapActivity.this, stop);
                    openedSimilarStopsActivity = true;
                }
            }
        });

        // When the camera stops moving, show or hide the search buttons
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                toggleSearchButtons();
            }
        });


        // Seeds lastUsedLocation so that toggleSearchButtons can compare the camera against it
        // even before the first fetch.
        if (lastUsedLocation == null && locationApplicationManager != null) {
            lastUsedLocation = locationApplicationManager.getLocation();
        }

        AlertDialogTips.showVehicleMapTip(this);
    }

    void toggleSearchButtons() {
        // Until a location is known, the buttons keep their current visibility.
        if (lastUsedLocation == null) {
            return;
        }

        Location cameraTarget = LocationSettingsHelper.fromLatLng(map.getCameraPosition().target);
        float distance = lastUsedLocation.distanceTo(cameraTarget);
        // distanceTo returns metres, so moving the camera more than 200 m from the last search
        // point shows both the target marker and the Search nearby button.
        boolean movedFar = distance > 200;

        target.setVisibility(movedFar ? View.VISIBLE : View.INVISIBLE);
        searchNearby.setVisibility(!movedFar ? View.INVISIBLE : View.VISIBLE);
    }

    void requestLocationAndFetchNearbyStops() {
        Location location = null;
        if (locationApplicationManager != null) {
            location = locationApplicationManager.getLocation();
        }

        if (location == null) {
            Log.d(TAG, "No location found, unable to fetch nearby stops.");
            // With no location, a new one is requested; if parent is null, nothing is requested.
            if (parent != null)
                parent.getLocationUtil().requestLocation();
        } else {
            fetchNearbyStops(location);
        }
    }

    /**
     * Launches fetching nearby stops for the given location.
     * @param location Location to find nearby stops around.
     **/
    private void fetchNearbyStops(Location location) {
        // Recorded before the task starts, so button toggling and the duplicate-fetch check
        // compare against the area now being searched.
        lastUsedLocation = location;

        Util.executeAsyncTask(new GenericGetNearbyStopsTask(this, location, this), new Void[0]);
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        if (map == null) {
            return;
        }

        enableLocation(true);
    }

    private void enableLocation(boolean enabled) {
        // Without location permission the My Location layer stays off, since enabling it needs
        // that permission.
        if (!LocationSettingsHelper.isLocationPermissionsGranted(this)) {
            return;
        }

        map.setMyLocationEnabled(enabled);
    }

    /**
     * Enables UI features of Google Maps.
     */
    private void configureUiSettings() {
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(false);

        // Setting a custom info window adapter for the google map
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
    }

    // LocationNotifier.LocationListener
    @Override
    public void onNewLocationFound(Location location) {
        Log.d(TAG, "New location found.");
        // Updates are ignored while another activity is the host's current one.
        if (parent.getCurrentActivity() != this || location == null){
            Log.d(TAG, "Ignoring new location or location was null.");
            return;
        }

        if (map == null) {
            Log.d(TAG, "Map was null.");
            return;
        }

        // After a search on a custom location, fresh markers keep the area the user chose instead
        // of jumping back to the device location.
        if(lastUsedLocation != null && "CUSTOM".equalsIgnoreCase(lastUsedLocation.getProvider()) && nearbyMapGenerator.hasFreshMapMarkers()) {
            Log.d(TAG, "Last location was custom, so let's not search nearby by current location.");
            return;
        }

        // The camera follows the new location even when the fetch below is skipped.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), NearbyMapActivity.DEFAULT_ZOOM_NEARBY);
        map.animateCamera(update);

        // If current markers are very fresh AND new location is not much far off from existing
        // location, then simply return.
        if(nearbyMapGenerator.hasFreshMapMarkers()) {
            // Example: markers drawn two minutes ago plus a location close to the last one keep
            // the existing markers; stale markers or a far move start a new fetch.
            if(lastUsedLocation != null && !MyStops.areFarApart(location, lastUsedLocation, 200)) {
                Log.i(TAG, "Ignoring new location b/c markers are not stale and new location is not much far part.");
                return;
            }
        }

        fetchNearbyStops(location);
    }

    @Override
    public void onNearbyStopsFound(ArrayList<Item> nearbyStops) {
        // Redraws from the shared list that the task has just filled, not from the argument.
        nearbyMapGenerator.drawNearbyStops();
    }

    // Listens for "Search nearby" button press and launches find closest stops with the
    // current center of the map.
    public void searchNearby(View v) {
        if(map == null)
            return;

        // The search centre is the current camera target, not the device location.
        Location location = LocationSettingsHelper.fromLatLng(map.getCameraPosition().target);

        // In case the user denied location permission, cache this location for app start up.
        if(!LocationSettingsHelper.isLocationPermissionsGranted(this)) {
            prefAccess.updateLastLocation(location);
        }

        fetchNearbyStops(location);
    }

    /** Listens for "View vehicles" button press and load the vehicles list. */
    public void viewVehicles(View v) {
        // Set in onResume from the last opened stop; without one the button does nothing.
        if(stopToViewVehicles == null)
            return;

        AlertDialogTips.showVehicleMapAgainTip(this);

        Util.viewVehicleMapActivity(this, stopToViewVehicles);
    }

}
