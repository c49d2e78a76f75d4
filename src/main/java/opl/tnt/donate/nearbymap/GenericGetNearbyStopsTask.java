/*
 * Looks up nearby stops for a given location off the UI thread while a progress dialog is shown.
 * doInBackground first finds the closest routes, then the closest stops on those routes.
 * onPostExecute publishes the stops to NearbyStops and to the shared nearest-stops list, dismisses
 * the dialog and notifies the listener. The activity, the dialog and the listener are held through
 * weak references, so any of them may be gone by the time results arrive, and each use checks for
 * null.
 */
package opl.tnt.donate.nearbymap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import opl.tnt.donate.NearbyStops;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

/**
 * Generic GetNearbyStopTask for invoking by other Google Maps activity
 */
public class GenericGetNearbyStopsTask extends AsyncTask<Void, Void, Void> {

    private double lat = 0;
    private double lon = 0;
    private boolean corruptData = false;
    private final WeakReference<Activity> activityWeak;
    private final WeakReference<ProgressDialog> dialog;
    private final WeakReference<NearbyStopsListener> nearbyStopsListenerWeak;
    private ArrayList<Item> nearbyStops;
    private ArrayList<Route> routes;

    private Location location;

    public interface NearbyStopsListener {
        void onNearbyStopsFound(ArrayList<Item> nearbyStops);
    }

    public GenericGetNearbyStopsTask(Activity activity, Location location, NearbyStopsListener nearbyStopsListener){

        this.activityWeak = new WeakReference<>(activity);
        // The dialog is built from the activity here, so the constructor needs a live Activity;
        // after this only the weak reference keeps the dialog.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(NearbyStops.SEARCH_MSG);
        this.dialog = new WeakReference<>(dialog);
        this.nearbyStopsListenerWeak = new WeakReference<>(nearbyStopsListener);

        this.location = location;
    }

    @Override
    protected void onPreExecute() {
        ProgressDialog dialog = this.dialog.get();
        if (dialog != null)
            dialog.show();
        corruptData = false;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Coordinates come from the location passed to the constructor, which must not be null.
        lat = location.getLatitude();
        lon = location.getLongitude();
        long currentTime = System.currentTimeMillis();
        // If route lookup throws, nearbyStops stays null. onPostExecute then skips publishing,
        // closes the progress dialog and shows the corrupt-data alert.
        try{
            routes = Util.dh.findClosestRoutesAndStops(lon, lat,"50", "4");
        }catch(Exception e) {
            corruptData = true;
            return null;
        }

        // Generic Nearby Stops Search (Google Maps)
        nearbyStops = Util.dh.findClosestStopsGivenRoutes(lon,lat,30,routes,true);

        Log.w("TNT-TimeTaken","NearbySearchAll: "+(System.currentTimeMillis()-currentTime)+" ms");
        return null;
    }

    @Override
    protected void onPostExecute(final Void unused) {

        if(nearbyStops != null){
            // The shared nearest-stops list is cleared and refilled in place, so code holding that
            // same list object sees the new contents.
            NearbyStops.setListOfStops(nearbyStops);
            ArrayList<Item> list = Util.UTIL_INSTANCE.getNearestStops();
            list.clear();
            for(int i = 0; i < nearbyStops.size(); i++){
                list.add(nearbyStops.get(i));
            }

            ProgressDialog dialog = this.dialog.get();
            if(dialog != null)
                dialog.dismiss();

            NearbyStopsListener nearbyStopsListener = nearbyStopsListenerWeak.get();
            if(nearbyStopsListener != null)
                nearbyStopsListener.onNearbyStopsFound(nearbyStops);

        } else {
            ProgressDialog dialog = this.dialog.get();
            if(dialog != null)
                dialog.dismiss();
        }

        final Activity activity = activityWeak.get();
        // Corrupt data is reported only while the activity still exists; in that case nearbyStops
        // is null, so no listener was called.
        if(corruptData && activity != null) {
            CorruptDataDialog.buildAlertMessageRouteDataCorrupt(activity);
        }

    }
}
