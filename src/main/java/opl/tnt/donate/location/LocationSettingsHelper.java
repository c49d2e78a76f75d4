/*
 * Drives the location setup for one Activity. checkLocationSettings asks the Play services
 * settings client whether device settings meet the request from
 * LocationActivityUtil.createLocationRequest. On success it moves straight to
 * verifyAndRequestLocationPermissions. On a resolvable failure it opens the system dialog, whose
 * outcome the host must forward from onActivityResult into handleActivityResults so the permission
 * step can follow. Static helpers check permission state, whether location is switched on and
 * whether Play services is available, and convert between Location and LatLng; several of them log
 * their elapsed wall-clock time.
 */
package opl.tnt.donate.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import opl.tnt.donate.util.GeneralAlertDialogUtil;

/**
 * 1. Checks and prompts for location settings.
 * <p>
 * 2. Checks and prompts for location permissions.
 * <p>
 * 3. Checks if a google play service is installed in the user's phone.
 */
public class LocationSettingsHelper {

    /**
     * Request code given to startResolutionForResult; handleActivityResults compares the forwarded
     * code against it, so the host must pass the code through unchanged.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1447;
    /**
     * Request code sent with the permission request; the code here never reads it back.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1448;
    /**
     * Request code for the Play services error dialog.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    private static final String TAG = "LocationSettingsHelper";
    /**
     * Provider name given to every Location built by fromLatLng, so such a Location reports CUSTOM
     * from getProvider().
     */
    public static final String LOCATION_PROVIDER_CUSTOM = "CUSTOM";
    /**
     * Activity that owns the task listeners, dialogs and permission requests; it is fixed at
     * construction.
     */
    private final Activity activity;

    public LocationSettingsHelper(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs a check and prompt for GPS location settings.
     */
    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                addLocationRequest(LocationActivityUtil.createLocationRequest());
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        // The activity-scoped listener overload removes the listener when the activity stops, so a
        // late result does not reach a stopped screen.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d(TAG, "User has appropriate location settings.");
                // Permissions are requested only once settings pass; after a failure this step
                // waits for handleActivityResults.
                verifyAndRequestLocationPermissions();
            }
        });

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure that is not resolvable falls through silently, with no dialog and no
                // permission request.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The user's answer comes back through the host's onActivityResult tagged
                        // with REQUEST_CHECK_SETTINGS.
                        resolvable.startResolutionForResult(activity,
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    /**
     * Both fine and coarse permissions must be granted; if either is denied the result is false.
     */
    public static boolean isLocationPermissionsGranted(final Context context) {
        long start = System.currentTimeMillis();
        boolean isLocationPermissionsGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        long end = System.currentTimeMillis();

        Log.d("time takennn", "isLocationPermissionsGranted: " + (end - start));
        return isLocationPermissionsGranted;
    }

    /**
     * Only fine location is consulted. The platform returns false before the first request and
     * true after a denial that did not block further prompts.
     */
    public static boolean shouldShowRequestPermissionRationale(final Activity activity) {
        long start = System.currentTimeMillis();
        boolean showRationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.
                ACCESS_FINE_LOCATION);
        long end = System.currentTimeMillis();
        Log.d("time takennn", "showRationale: " + (end - start));

        return showRationale;
    }

    /**
     * The explanatory dialog appears only when a rationale is due; otherwise nothing is shown. It
     * is shown alongside the system prompt, not instead of it.
     */
    private static void showPermissionsHint(final Activity activity) {
        boolean showInExplanation = shouldShowRequestPermissionRationale(activity);

        if (showInExplanation) {
            GeneralAlertDialogUtil.createAlertDialog(
                    "Permission Required",
                    "Please grant location permissions for nearby stops to work, then refresh to try again.",
                    activity
            );
        }
    }

    /**
     * Check for older API levels. A provider query that throws counts as disabled, and the result
     * is true when GPS or network is enabled.
     */
    private static boolean isLocationEnabledOld(Context context) {

        long start = System.currentTimeMillis();
        boolean isLocationEnabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Either provider is enough: GPS off with network on gives false || true, which is true.
        isLocationEnabled = gps_enabled || network_enabled;
        long end = System.currentTimeMillis();
        Log.d("time takennn", "isLocationEnabledOld: " + (end - start));

        return isLocationEnabled;
    }

    public static boolean isLocationEnabled(Context context) {
        long start = System.currentTimeMillis();
        try {
            // From API 28 (P) the single system location switch is read; older versions fall back
            // to the provider checks. The finally block logs the elapsed time for both branches,
            // after the return value has been computed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isLocationEnabled = locationManager.isLocationEnabled();
                return isLocationEnabled;
            }
            return isLocationEnabledOld(context);
        } finally {
            long end = System.currentTimeMillis();
            Log.d("time takennn", "isLocationEnabled: " + (end - start));
        }
    }

    /**
     * Requests location permissions from the user.
     */
    public void verifyAndRequestLocationPermissions() {
        // With both permissions already granted the method returns without showing the hint or the
        // system prompt.
        if (isLocationPermissionsGranted(activity)) {
            // Permissions granted, return and do per-activity handling.
            return;
        }

        // When this activity is embedded in a parent, the request goes through the parent, so the
        // permission result is delivered there.
        Activity activityForPermission = activity.getParent() == null ? activity : activity.getParent();
        // The hint dialog is created before the system prompt is requested.
        showPermissionsHint(activity);
        ActivityCompat.requestPermissions(activityForPermission, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Null in gives null out. Only latitude and longitude are carried over; altitude, accuracy and
     * time are dropped.
     */
    public static LatLng fromLocation(Location location) {
        if (location == null) {
            return null;
        }

        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static Location fromLatLng(LatLng latLng) {
        if (latLng == null) {
            return null;
        }

        // The new Location holds only the two coordinates and the CUSTOM provider; its other
        // fields keep their defaults.
        Location location = new Location(LOCATION_PROVIDER_CUSTOM);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        return location;
    }

    static void checkGooglePlayServicesInstallation(Activity activity) {
        long start = System.currentTimeMillis();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (api == null) {
            return;
        }
        int code = api.isGooglePlayServicesAvailable(activity);
        if (code != ConnectionResult.SUCCESS) {
            // Short-circuit order: a non-resolvable code shows the toast at once; a resolvable
            // code first tries the dialog fragment and falls back to the toast only when
            // showErrorDialogFragment returns false.
            if (!api.isUserResolvableError(code) || !api.showErrorDialogFragment(activity, code, REQUEST_GOOGLE_PLAY_SERVICES)) {
                Toast.makeText(activity, api.getErrorString(code), Toast.LENGTH_LONG).show();
            }
        }
        long end = System.currentTimeMillis();
        Log.d("time takennn", "checkGooglePlayServicesInstallation: " + (end - start));

    }

    /**
     * Only REQUEST_CHECK_SETTINGS is handled and other codes are ignored. RESULT_OK moves on to
     * the permission step, and any other result shows a toast. The activity parameter is used only
     * for that toast, while the permission request uses the field.
     */
    public void handleActivityResults(int requestCode,
                                      int resultCode,
                                      Activity activity) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                verifyAndRequestLocationPermissions();
            } else {
                Toast.makeText(activity, "You can still pin a custom location on the map. You can disable this popup in Settings -> Popup & Actions -> GPS Alert.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
