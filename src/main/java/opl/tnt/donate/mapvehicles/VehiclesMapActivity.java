/*
 * Shows a map centred on one stop, with that stop's marker, the other stops on its route and
 * direction, and live vehicle markers. onCreate takes the stop from SharedResources, falls back to
 * the last opened stop, and finishes if the stop is still invalid; otherwise it adds a map
 * fragment and builds a Refresher. The refresher is resumed in onStart and paused in onStop.
 * onRefresh starts VehiclesAsyncTask, whose result returns in onVehiclesFetched and is drawn by
 * VehiclesMapGenerator. Click listeners track the selected vehicle so its info window can reopen
 * after each redraw, and the two buttons change the route mode or direction and rerun the
 * refresher.
 */
package opl.tnt.donate.mapvehicles;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.List;

import opl.tnt.donate.R;
import opl.tnt.donate.common.map.CustomInfoWindowAdapter;
import opl.tnt.donate.common.map.StopMarkerGenerator;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.refresher.Refreshable;
import opl.tnt.donate.util.refresher.Refresher;
import opl.tnt.donate.util.refresher.RepeatedRunnable;

public class VehiclesMapActivity extends FragmentActivity
    implements OnMapReadyCallback, VehiclesAsyncTask.VehiclesAsyncTaskListener, Refreshable {

  private static final String TAG = "VehicleMapActivityL";
  /**
   * Zoom level of the initial camera around the stop.
   */
  public static final float DEFAULT_ZOOM_NEARBY = 15.0f;
  /**
   * 20 * 1000 = 20000 ms, passed to the Refresher as its rate.
   */
  private static final int REFRESH_RATE_IN_MS = 20 * 1000;

  private StopMarkerGenerator stopMarkerGenerator;
  private VehiclesMapGenerator vehiclesMapGenerator;

  /**
   * Null until onMapReady; the drawing and UI setup methods run only after it is set.
   */
  protected GoogleMap map;
  private View vehicleProgressBar;
  private Button toggleRouteModeButton;
  private Stop stop;

  /**
   * Tag of the last tapped vehicle marker; cleared by taps on other markers or on the map itself.
   */
  private String selectedVehicleId;
  /**
   * Starts false, so only the stop's own route is fetched.
   */
  private boolean showSharedRoutes = false;
  private Refresher vehicleRefresher;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_vehicles_map);

    this.toggleRouteModeButton = (Button) findViewById(R.id.toggle_route_mode);
    this.vehicleProgressBar = findViewById(R.id.vehicle_progress_bar);

    stopMarkerGenerator = new StopMarkerGenerator(getApplicationContext());
    vehiclesMapGenerator = new VehiclesMapGenerator(this);

    this.stop = SharedResources.getStopToDisplayVehicles();

    // First check: a bad shared stop is reported, and the last stop from history is used in its
    // place.
    if (invalidStop()) {
      CrashReporter.report(new IllegalStateException("Stop was null - using backup"));
      Toast.makeText(
          this,
          "Warning, unable to find current stop, using last stop in Find tab.",
          Toast.LENGTH_LONG
      ).show();
      this.stop = StopHistoryController.openLastStop(this);
    }

    // Second check after the fallback. Returning after finish means no map or refresher is
    // created; the framework then skips onStart and onStop, which would otherwise use the null
    // vehicleRefresher.
    if (invalidStop()) {
      CrashReporter.report(new IllegalStateException("Stop was null - closing activity"));
      Toast.makeText(
          this,
          "Could not find stop, please try again or contact support",
          Toast.LENGTH_LONG
      ).show();
      finish();
      return;
    }

    // The refresher must exist before onStart, which resumes it.
    initializeMapFragment();
    initRefresher();
  }

  /**
   * Null, a missing direction, a blank direction (for example "  ") and a missing latitude all
   * count as invalid. Longitude is not checked here; a bad one lands in the catch in
   * initializeMapFragment.
   */
  private boolean invalidStop() {
    return stop == null
        || stop.getDirection() == null
        || stop.getLat() == null
        || stop.getDirection().trim().isEmpty();
  }

  @Override
  protected void onStart() {
    super.onStart();
    vehicleRefresher.resumeAndRunRefresher();
    invalidateToggleRouteModeButton();
  }

  private void invalidateToggleRouteModeButton() {
    // The label offers the other mode: with shared routes off it reads "View other vehicles", and
    // with them on, for route tag 29, it reads "View 29 only".
    boolean other = !showSharedRoutes;
    toggleRouteModeButton.setText(other ? "View other vehicles" : String.format("View %s only", this.stop.getRouteTag()));
  }

  private void initializeMapFragment() {
    try {
      // Coordinates are stored as strings. A null or non-numeric value throws and lands in the
      // catch below, which shows a toast and leaves no map.
      LatLng latLng = new LatLng(Double.parseDouble(stop.getLat()), Double.parseDouble(stop.getLon()));

      CameraPosition camera = new CameraPosition.Builder()
          .target(latLng)
          .zoom(DEFAULT_ZOOM_NEARBY)
          .build();

      GoogleMapOptions mapOptions = new GoogleMapOptions().camera(camera);

      SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapOptions);

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.map, mapFragment).commit();
      // onMapReady runs once the map is ready, and only then are markers drawn.
      mapFragment.getMapAsync(this);
    } catch (Exception e) {
      Toast.makeText(this, "Please contact support if you see this issue.", Toast.LENGTH_LONG).show();
      CrashReporter.report(e);
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
    vehicleRefresher.pauseRefresher();
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    enableMyLocation();
    configureUiSettings();
    drawStop();
    drawOtherStops();

    // Set a listener for marker click.
    map.setOnMarkerClickListener(
        new GoogleMap.OnMarkerClickListener() {
          @Override
          public boolean onMarkerClick(Marker marker) {
            // Only a marker whose tag is a String counts as a vehicle; the tag is later used as
            // the key into getVehicleIdToMarkers.
            if (marker.getTag() instanceof String) {
              selectedVehicleId = (String) marker.getTag();
            } else {
              selectedVehicleId = null;
            }
            // Returning false keeps the default behaviour of centring the camera and opening the
            // info window.
            return false;
          }
        }
    );

    map.setOnMapClickListener(
        new GoogleMap.OnMapClickListener() {
          @Override
          public void onMapClick(LatLng latLng) {
            // Tapping empty map clears the selection, so later redraws do not reopen a window.
            selectedVehicleId = null;
          }
        }
    );
  }

  private void drawOtherStops() {
    // Stops are selected by the current stop's direction and route tag, so switching direction
    // changes this set the next time it is drawn.
    List<Stop> aList = Util.dh.selectAllStopsInDirection(stop.getDirection(), stop.getRouteTag());
    stopMarkerGenerator.drawStops(stop, map, aList);
  }

  private void drawStop() {
    MarkerOptions stopMarker = stopMarkerGenerator
        .createStopMarkerOption(
            Collections.singletonList(this.stop),
            false
        );
    map.addMarker(stopMarker);
  }

  private void initRefresher() {
    vehicleRefresher = new Refresher(TAG, REFRESH_RATE_IN_MS);
    // This activity is passed in as the Refreshable, so onRefresh is its callback.
    vehicleRefresher.setRunnable(new RepeatedRunnable(vehicleRefresher, this));
  }

  /**
   * Enables the My Location layer if location permissions have been granted.
   */
  private void enableMyLocation() {
    if (map == null) {
      return;
    }

    enableLocation(true);
  }

  private void enableLocation(boolean enable) {
    // Without the permissions the My Location layer stays off; the platform's setMyLocationEnabled
    // throws SecurityException when they are missing.
    if (!LocationSettingsHelper.isLocationPermissionsGranted(this)) {
      return;
    }

    map.setMyLocationEnabled(enable);

  }

  private void configureUiSettings() {
    map.getUiSettings().setCompassEnabled(false);
    map.getUiSettings().setZoomControlsEnabled(true);
    map.getUiSettings().setRotateGesturesEnabled(false);
    map.getUiSettings().setMapToolbarEnabled(false);
    map.setTrafficEnabled(false);
    map.setBuildingsEnabled(false);
    map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
  }

  public void onBackButtonPressed(final View view) {
    finish();
  }

  @Override
  public void onVehiclesFetched(List<VehicleLocation> vehicleLocations) {
    // The progress bar is hidden for every result, failures included.
    vehicleProgressBar.setVisibility(View.INVISIBLE);

    // Null (both fetch attempts failed) and an empty list both show a toast and skip drawVehicles,
    // so this method leaves the existing markers untouched.
    if (vehicleLocations == null || vehicleLocations.isEmpty()) {
      Toast.makeText(this, "There were no vehicles to show.", Toast.LENGTH_SHORT).show();
      return;
    }

    Log.d(TAG, "Drawing vehicles...");
    vehiclesMapGenerator.drawVehicles(vehicleLocations, this.stop.getDirection(), showSharedRoutes);

    // Reopen the info window of the selected vehicle after the vehicles are redrawn.
    refreshCurrentInfoWindow();
  }

  @Override
  public void onRefresh() {
    Log.d(TAG, "Fetching vehicles...");
    // Each refresh starts a new task with the current stop and mode; the progress bar shows until
    // onVehiclesFetched runs.
    VehiclesAsyncTask.run(stop, showSharedRoutes, this);
    vehicleProgressBar.setVisibility(View.VISIBLE);
  }

  private void refreshCurrentInfoWindow() {
    // The lookup runs against the markers from the latest redraw. The window opens only when the
    // id is non-empty and still has a marker, so a vehicle missing from the new fetch stays
    // closed.
    Marker marker = vehiclesMapGenerator.getVehicleIdToMarkers().get(selectedVehicleId);

    if (!Util.IsNullOrEmpty(selectedVehicleId) && marker != null) {
      marker.showInfoWindow();
    }
  }

  public void onToggleRouteModeClicked(View view) {
    showSharedRoutes = !showSharedRoutes;

    invalidateToggleRouteModeButton();
    // Fetches at once with the new mode instead of waiting for the next refresh.
    vehicleRefresher.resumeAndRunRefresher();
  }

  public void onSwitchDirectionClicked(View view) {

    // Swaps North with South and East with West, ignoring case. Any other value is left unchanged,
    // but the refresher still runs. The shared Stop object itself is modified.
    if (this.stop.getDirection().equalsIgnoreCase("North")) {
      this.stop.setDirection("South");
    } else if (this.stop.getDirection().equalsIgnoreCase("East")) {
      this.stop.setDirection("West");
    } else if (this.stop.getDirection().equalsIgnoreCase("West")) {
      this.stop.setDirection("East");
    } else if (this.stop.getDirection().equalsIgnoreCase("South")) {
      this.stop.setDirection("North");
    }
    vehicleRefresher.resumeAndRunRefresher();

  }

}
