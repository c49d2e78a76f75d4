/*
 * Rebuilds the local route database from scratch while keeping the user's favourite stops. The UI
 * path checks connectivity and a NextBus outage flag, backs favourites up to memory and
 * preferences, drops and recreates the database, and queues an async stop download. The background
 * path first fetches and validates route data from the network. It then refills the database in
 * one transaction and reinserts the favourites held in memory. Both paths share the static
 * savedFavStops list and the global Util.dh and DataHelper state, and both stamp the heavy and
 * delta sync dates.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import opl.tnt.donate.FatalCrashActivity;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;

public class DatabaseManager {

	/**
	 * Favourites captured before a wipe; null until they are saved, and null again after a
	 * non-empty restore.
	 */
	private static ArrayList<Stop> savedFavStops;

	public static void deleteAndReDownloadNextBusDBForUI(Context context) {
		if (!SystemInfo.isOnline(context)) {
			Toast.makeText(context, "Please go online so you can download route data.", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextTCApp.NEXTBUS_DARK) {
			Toast.makeText(context, "NextBus routes are temporarily unavailable. Please try again later.", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// Favourites are copied to memory and to preferences before deleteAll and
			// deleteDatabase remove them from the database.
			DataHelper.initIfRequired(context);
			saveFavouritesInMemory();
			FavouritePreferencesManager.saveFavs(context);
			Util.dh.deleteAll();
	
			context.deleteDatabase("textc.db");
	
			DataHelper.USE_OLD_DB_METHOD = true;
			Util.dh = new DataHelper(context);
	
			Util.GetStopData getStopsTask = Util.UTIL_INSTANCE.new GetStopData(context, null, false, true, null);
			// The sync-complete broadcast and date stamps below run as soon as the task is queued,
			// not when its download finishes.
			Util.executeAsyncTask(getStopsTask, new Void[0]);
	
			//TODO  display progress while updating db?
			DataSyncProcessor.broadcastDataSyncComplete(context);
			DataSyncSettings dataSyncSettings = new DataSyncSettings(context);
			dataSyncSettings.updateDateLastSyncedHeavy();
			dataSyncSettings.updateDateLastSyncedDeltas();
		} catch (SQLiteDatabaseCorruptException e) {
			CrashReporter.report(e);
	
			Toast.makeText(context, "Database is corrupt. Please try restarting/reinstall app. If issue persists, contact support or upgrade to the new app", Toast.LENGTH_LONG).show();
	
			// FatalCrashActivity is started only from an Activity context; any other context gets
			// just the toast.
			if (context instanceof Activity) {
				Intent intent = new Intent(context, FatalCrashActivity.class);
				context.startActivity(intent);
			}
		}
	}

	private static void saveFavouritesInMemory() {
		Log.i("TNT", "saving favourites in memory");
		try {
			savedFavStops = Util.dh.selectFavStops(null, null);
		} catch (Exception e) {
			String msg = e.getMessage() == null ? "unable to save fav in memory" : e.getMessage();
			Log.e("TNT", msg, e);
		}
	}

	static void loadFavouritesFromMemory() {
		Log.i("TNT", "loading favourites from memory");
		try {
			// Each stop is inserted in its own try, so a failing insert is logged and the
			// remaining stops still go in.
			if (savedFavStops != null && savedFavStops.size() > 0) {
				for (int i = 0; i < savedFavStops.size(); i++) {
					try {
						Util.dh.insertFavStop(savedFavStops.get(i));
					} catch (Exception e) {
						String msg = e.getMessage() == null ? "unable to load specific fav in memory" : e.getMessage();
						Log.e("TNT", msg, e);
					}
				}
				// Cleared after a non-empty restore, so a second call cannot insert the same stops
				// again.
				savedFavStops = null;
			}
		} catch (Exception e) {
			String msg = e.getMessage() == null ? "unable to load fav in memory" : e.getMessage();
			Log.e("TNT", msg, e);
		}
	}

	public static void deleteAndReDownloadNextBusDBForBackground(Context context) {
		ArrayList<String> simpleRouteList = Util.getRoutesFromNet();
		// All network data is fetched and checked before anything is deleted, so any failure here
		// returns with the existing database untouched.
		if (simpleRouteList == null || simpleRouteList.isEmpty()) {
			CrashReporter.report(new IllegalStateException("Simple route list was null or empty during re-download db in bg."));
			return;
		}

		RouteConfigValue routeConfigValue = Util.getRoutesFromXML(simpleRouteList);
		if (routeConfigValue == null) {
			CrashReporter.report(new IllegalStateException("Unable to perform heavy sync: route config value was null"));
			return;
		}
		
		ArrayList<Route> listOfRoutes = routeConfigValue.getRouteConfigs();
		// Every route in the simple list must have a config; for example, 120 listed routes with
		// 119 configs aborts the sync.
		if (listOfRoutes == null || listOfRoutes.size() != simpleRouteList.size()) {
			CrashReporter.report(new IllegalStateException("Unable to perform heavy sync: route config list was null or route list size did not match route list index."));
			return;
		}

		DataHelper.initIfRequired(context);
		saveFavouritesInMemory();
		Util.dh.deleteAll();
		boolean deleteDb = context.deleteDatabase("textc.db");
		CrashReporter.log("Deleting database result " + deleteDb);
		DataHelper.USE_OLD_DB_METHOD = true;
		Util.dh = new DataHelper(context);

		// All inserts run in one transaction with locking off. Locking is turned back on only
		// after the transaction ends, also when an insert throws.
		DataHelper.db.setLockingEnabled(false);
		DataHelper.db.beginTransaction();
		try {
			for (Direction direction : routeConfigValue.getDirections()) {
				Util.dh.insertDirection(direction);
			}

			Util.updateDBWithRoutes(listOfRoutes, context, true);
			Util.dh.updateVersion("69");
			// Without setTransactionSuccessful, endTransaction rolls back. An exception from any
			// insert therefore discards all directions and routes, and it skips the broadcast, the
			// sync stamps and the favourite restore below.
			DataHelper.db.setTransactionSuccessful();
		} finally {
			DataHelper.db.endTransaction();
			DataHelper.db.setLockingEnabled(true);
			DataHelper.USE_OLD_DB_METHOD = false;
		}

		// Reached only after the transaction commits; favourites are restored last, into the
		// freshly filled database.
		DataSyncProcessor.broadcastDataSyncComplete(context);
		DataSyncSettings dataSyncSettings = new DataSyncSettings(context);
		dataSyncSettings.updateDateLastSyncedHeavy();
		dataSyncSettings.updateDateLastSyncedDeltas();
		loadFavouritesFromMemory();
	}

}
