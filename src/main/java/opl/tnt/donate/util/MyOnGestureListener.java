/*
 * Reacts to gestures on a map, and only a long press does anything. The touch point is projected
 * to a GeoPoint, marked on the stops overlay, and confirmed with a short vibration. A dialog then
 * asks whether to search for nearby stops there, and Search passes the point as a Location to
 * findNearbyStops on the activity. The remaining callbacks return false, so they report the events
 * as not consumed.
 */
package opl.tnt.donate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import opl.tnt.donate.MapsActivity;

public class MyOnGestureListener
        implements GestureDetector.OnGestureListener {
    private MapView mapView;
    private StopsOverlay overlay;
    private MapsActivity mapActivity;

    public MyOnGestureListener(MapsActivity act, MapView mapView, StopsOverlay overlay) {
        this.mapActivity = act;
        this.mapView = mapView;
        this.overlay = overlay;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // do nothing
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // The touch coordinates are truncated to whole pixels before the map projection turns them
        // into a geographic point.
        GeoPoint p = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());

        final Location location = GeoToLocation(p);

        StopOverlayItem item =
                new StopOverlayItem(p, "New Location", "New Location", null, null, null);
        // The marker is added before the dialog is shown, so it stays on the overlay even when the
        // user chooses Cancel.
        overlay.addOverlay(item);

        Vibrator vibrator = (Vibrator) mapActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 milliseconds as feedback that the long press registered.
        vibrator.vibrate(100);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mapActivity);
        builder.setTitle("New Location for Nearby Stops").setMessage(
                "Would you like to search for stops in this area?").setPositiveButton("Search",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the final location captured before the dialog was built, so the
                        // search runs on the point that was pressed.
                        mapActivity.findNearbyStops(location);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // do nothing
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        // do nothing
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // do nothing
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * GeoPoint stores microdegrees, so dividing by 1E6 gives degrees: 43651070 becomes 43.65107.
     * The provider string is only a label on the Location.
     */
    public Location GeoToLocation(GeoPoint p) {
        Location l = new Location("dummyProvider");
        l.setLatitude(p.getLatitudeE6() / 1E6);
        l.setLongitude(p.getLongitudeE6() / 1E6);

        return l;
    }

}
