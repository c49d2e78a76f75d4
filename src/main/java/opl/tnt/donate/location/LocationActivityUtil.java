/*
 * Gets a single fresh location fix for an activity through the fused location provider.
 * requestLocation checks permission, location services, an in-flight flag and the staleness of the
 * application-wide cached location before starting high-accuracy updates. The callback stops
 * updates on its first result, saves each reported location to preferences and to the shared
 * LocationApplicationManager, then passes the last one to the listeners registered on the
 * notifier. requestingLocation is shared between requestLocation, its completion listener and
 * stopLocationUpdates, and onStop must be called when the activity stops so updates are removed.
 */
package opl.tnt.donate.location;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.SharedResources;

public class LocationActivityUtil {
    public static final String TAG = "LocationActivityUtil";
    /**
     * Stays null when the Application is not a SharedResources; every use checks for null, and
     * without it the staleness check is skipped so each request goes ahead.
     */
    private LocationApplicationManager locationApplicationManager;
    private final PreferenceAccess preferenceAccess;

    private boolean requestingLocation = false;
    final private FusedLocationProviderClient fusedLocationClient;
    final private LocationCallback locationCallback;
    final private LocationNotifier notifier;

    private final Activity activity;

    public LocationActivityUtil(Activity activity) {
        this.activity = activity;

        if (this.activity.getApplication() instanceof SharedResources) {
            locationApplicationManager = ((SharedResources) this.activity.getApplication()).getLocationApplicationManager();
        }

        this.preferenceAccess = new PreferenceAccess(activity.getApplicationContext());
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.activity);
        this.locationCallback = createLocationCallback();
        this.notifier = new LocationNotifier();
    }

    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "on location result callback called.");
                // Request the last location once.
                stopLocationUpdates();

                if (locationResult == null) {
                    return;
                }

                Location location = null;
                // Every location in the batch is saved in order, so the last one ends up stored
                // and is the one sent to listeners.
                for (Location loc : locationResult.getLocations()) {
                    location = loc;

                    Log.d(TAG, "Found location: " + loc.getProvider() + " " + loc.getLatitude() + " " + loc.getLongitude() + ". Saving...");

                    preferenceAccess.updateLastLocation(loc);

                    if (locationApplicationManager != null) {
                        locationApplicationManager.updateLocation(loc);
                    }
                }

                // An empty batch notifies nobody.
                if (location != null) {
                    notifier.notifyFetched(location);
                }
            }
        };
    }

    public LocationNotifier getNotifier() {
        return this.notifier;
    }

    /**
     * Returns null without permission, so callers must check the Task itself; a completed Task's
     * result can also be null when no location is known.
     */
    public Task<Location> getLastKnownLocation() {
        if (!LocationSettingsHelper.isLocationPermissionsGranted(activity)) {
            Log.w(TAG, "Location permissions not granted, unable to make request.");
            return null;
        }

        return fusedLocationClient.getLastLocation();
    }

    public void requestLocation() {
        Log.d(TAG, "Requesting location...");

        if (!LocationSettingsHelper.isLocationPermissionsGranted(activity)) {
            Log.w(TAG, "Location permissions not granted, unable to make request.");
            return;
        }

        if (!LocationSettingsHelper.isLocationEnabled(activity)) {
            Log.w(TAG, "Location services are disabled, unable to make request.");
            return;
        }

        // Prevents a second request while one is still open, whether from repeated taps or
        // repeated lifecycle calls.
        if (requestingLocation) {
            Log.i(TAG, "Already requesting accurate location, ignoring request.");
            return;
        }

        // Don't bother looking for new location, if the location is fresh.
        if (locationApplicationManager != null && !locationApplicationManager.isLocationStale()) {
            Log.i(TAG, "Location is not stale, ignoring request.");
            return;
        }

        // Check the Google Play Services installation before requesting.
        LocationSettingsHelper.checkGooglePlayServicesInstallation(activity);

        // Indicate that we are already making a single location request, do not request again.
        requestingLocation = true;
        try {
            Task<Void> task = fusedLocationClient.requestLocationUpdates(
                    createLocationRequest(),
                    locationCallback,
                    Looper.getMainLooper());

            Log.d(TAG, "Requested location...");

            // Success here only means the request was registered; on failure the flag drops to
            // false so a later call can retry, while on success it stays true until the callback
            // or onStop clears it.
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    try {
                        Log.d(TAG, "Location request's success state is " + task.isSuccessful());
                        requestingLocation = task.isSuccessful();
                    }
                    catch (SecurityException ex) {
                        CrashReporter.report(ex);
                    }
                }
            });
        } catch (SecurityException ex) {
            CrashReporter.report(ex);
        }
    }

    public void onStop() {
        stopLocationUpdates();
    }

    /**
     * Called both from onStop and from the callback after its first result.
     */
    private void stopLocationUpdates() {
        Log.d(TAG, "Stop location updates.");
        fusedLocationClient.removeLocationUpdates(locationCallback);

        // Deactivating requesting of location, once updates are stopped.
        requestingLocation = false;
    }

    /**
     * Intervals are in milliseconds, 10 s normally and 9 s at the fastest; the method is static
     * and package-private, so it needs no instance.
     */
    static LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(9000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }
}
