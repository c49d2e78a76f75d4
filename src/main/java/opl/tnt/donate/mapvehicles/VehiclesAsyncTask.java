/*
 * Loads vehicle positions for a stop off the main thread and hands them to a listener. run creates
 * and executes a fresh task. doInBackground builds the route list from the stop's own route, plus
 * routes from Util.dh.selectRoutesOnStopID when shared routes are on. It then calls
 * Util.getVehicleLocations with the stop's direction, allowing one retry. onPostExecute delivers
 * the list, or null after two failures, to a listener held only weakly.
 */
package opl.tnt.donate.mapvehicles;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.Util;

/**
 * Fetches the vehicle locations for a stop's route, optionally including routes sharing the stop.
 */
public class VehiclesAsyncTask extends AsyncTask<Void, Void, List<VehicleLocation>> {

  private Stop stop;
  private boolean showSharedRoutes;
  /**
   * Weak, so a pending task does not keep the listener reachable; if it has been collected by the
   * time results arrive, they are dropped.
   */
  private final WeakReference<VehiclesAsyncTaskListener> vehiclesAsyncTaskListenerWeak;

  /**
   * Each call builds a new task, because an AsyncTask instance can execute only once.
   */
  public static void run(final Stop stop, final boolean showSharedRoutes,
      final VehiclesAsyncTaskListener vehiclesAsyncTaskListener) {
    new VehiclesAsyncTask(stop, showSharedRoutes, vehiclesAsyncTaskListener).execute();
  }

  private VehiclesAsyncTask(final Stop stop, final boolean showSharedRoutes,
      final VehiclesAsyncTaskListener vehicleAsyncTaskListener) {
    this.stop = stop;
    this.showSharedRoutes = showSharedRoutes;
    this.vehiclesAsyncTaskListenerWeak = new WeakReference<>(vehicleAsyncTaskListener);
  }

  @Override
  protected List<VehicleLocation> doInBackground(Void... p) {
    Vector<String> routes = new Vector<String>();
    String routeTag = this.stop.getRouteTag();

    // The stop's own route always comes first, whatever the shared-routes setting.
    routes.add(routeTag);

    if (showSharedRoutes) {
      routes.addAll(Util.dh.selectRoutesOnStopID(stop.getStopId(), routeTag));
    }

    // At most two attempts. A first failure logs, sleeps 500 ms and retries; a second failure
    // logs, sleeps again and leaves the loop. A success returns at once.
    for (int i = 0; i < 2; i++) {
      try {
        return Util.getVehicleLocations(routes, stop.getDirection());
      } catch (Exception e) {
        CrashReporter.log("Issue parsing vehicles. Retrying...");
        CrashReporter.log(e);

        try {
          // An interrupt only cuts the pause short; the next attempt still runs.
          Thread.sleep(500);
        } catch (InterruptedException x) {
        }
      }
    }

    // Null means both attempts threw, so the listener must accept null.
    return null;
  }

  @Override
  protected void onPostExecute(List<VehicleLocation> vehicleLocations) {
    VehiclesAsyncTaskListener vehicleAsyncTaskListener = vehiclesAsyncTaskListenerWeak.get();

    // The listener was garbage-collected, for example once its activity is gone, so the result is
    // discarded.
    if (vehicleAsyncTaskListener == null) {
      return;
    }

    vehicleAsyncTaskListener.onVehiclesFetched(vehicleLocations);
  }

  public interface VehiclesAsyncTaskListener {
    void onVehiclesFetched(List<VehicleLocation> vehicleLocations);
  }
}
