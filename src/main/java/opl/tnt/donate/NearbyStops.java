/*
 * Shows the stops closest to the user's location as a list inside a tabbed parent activity and
 * offers per-stop actions through a context menu. Each resume decides whether to reuse the static
 * cached list or fetch a new one. A fetch needs a location from the shared location manager;
 * without one, a location request is made and the result comes back through onNewLocationFound
 * while the activity is registered between onResume and onPause. GetNearbyStops queries the
 * database off the UI thread, then stores the result in the static list with a timestamp, rebuilds
 * the adapter and copies the stops into the shared nearest-stops list.
 */
package opl.tnt.donate;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.SmsSender;
import opl.tnt.donate.util.StopAdapter;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

public class NearbyStops extends ListActivity implements LocationNotifier.LocationListener {

	private static final String TAG = "NearbyStopsActivity";

	public static final CharSequence SEARCH_MSG = "Using your location to find nearby stops.";
	private TextTCApp ttcApp;
	private ListView lv;
	private StopAdapter adap;
	/**
	 * Set whenever the static list is replaced; isListOfStopsStaleOrEmpty measures the list's age
	 * from it.
	 */
	private static long stopListTimestamp;
	/**
	 * Static, so the last result outlives this activity instance and can be read through the
	 * static accessors; it is replaced as a whole rather than edited in place.
	 */
	private static ArrayList<Item> listOfStops = new ArrayList<Item>();
	/**
	 * Index-aligned with listOfStops so that a list position also picks the context menu title;
	 * entries at route-title positions stay null.
	 */
	private String[] arrayOfStops;
	private int posInList = 0;
	private PreferencesUtil prefUtil;
	private boolean leftShortcutEnabled = false;
	private boolean rightShortcutEnabled = false;
	private boolean isOnline;
	private SharedResources sharedRes;
	private static final int TAB_INDEX = 2; 
	private Context nearbyStopsContext = this;
	private Context context = this;
	/**
	 * Reset in onStop, so the first onResume after the activity becomes visible again may always
	 * attempt a fetch.
	 */
	private boolean triedToGetLocation = false;
	private LocationSettingsHelper locationSettingsHelper;
	private LocationApplicationManager locationApplicationManager;
	private TextView loadingIndicator;

	// Gets called when the activity is first launched
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.nearby_stops);
		sharedRes = ((SharedResources) getApplicationContext());
		prefUtil = PreferencesUtil.instance(this.getBaseContext());
		prefUtil.setupPrefs(this);
		ttcApp = (TextTCApp) this.getParent();
		if (getApplication() instanceof SharedResources) {
			SharedResources sharedResources = (SharedResources) getApplication();
			locationApplicationManager = sharedResources.getLocationApplicationManager();
		}
		locationSettingsHelper = new LocationSettingsHelper(this);
		if (PreferencesUtil.isGpsAlert()) {
			locationSettingsHelper.checkLocationSettings();
		}
		lv = getListView();
		registerForContextMenu(lv);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				posInList = position;
				findPredictionsWithChoice(position);
			}
		});
		loadingIndicator = (TextView) findViewById(R.id.gps_loading_indicator);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		locationSettingsHelper.handleActivityResults(requestCode, resultCode, this);
	}

	protected void findPredictionsWithChoice(int position) {

		// Clicks on an empty list are ignored.
		if (listOfStops.size() == 0) {
			return;
		}

		// Only rows that are not route titles are cast to Stop and opened; clicking a heading row
		// does nothing.
		if (!listOfStops.get(position).isRouteTitle()) {

			Stop stop = (Stop) listOfStops.get(position);
			Util.ShowStopInFind((Stop) listOfStops.get(position), ttcApp);

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(arrayOfStops[info.position]);
		final String[] menuItems = getResources().getStringArray(R.array.menuNearbyStops);
		for (int i = 0; i < menuItems.length; i++) {
			// The item id is the index in the string array, and onContextItemSelected switches on
			// it: 0 map, 1 similar stops, 2 SMS, 3 show in find, 4 favourite, so the array order
			// must match.
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		if (listOfStops.size() == 0) {
			return true;
		}
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		int menuItemIndex = aItem.getItemId();
		String stopName = arrayOfStops[menuInfo.position];

		Stop stop = null;

		// A route-title row leaves stop null, so every menu choice on a heading is silently
		// ignored.
		if (!listOfStops.get(menuInfo.position).isRouteTitle()) {

			stop = (Stop) listOfStops.get(menuInfo.position);
		}

		if (stop != null) {
			switch (menuItemIndex) {
			case 0: {
				Util.plotMapWithChoice(context, stop, prefUtil, ttcApp);
				break;
			}
			case 1: {
				// Find stop data
				findStopData(stop);
				break;
			}
			case 2: {
				// Send prediction via SMS
				sendSMS(stop);
				break;
			}
			case 3: {
				Util.ShowStopInFind(stop, ttcApp);
				break;
			}
			case 4: {
				addToFavourite(stop);
				break;
			}
			}
		}
		return true;
	}

	private void addToFavourite(Stop stop) {
		if (stop != null) {
			Util.addFavouriteWithPrompt(true, this, stop, null);
		}
	}

	private void sendSMS(Stop stop) {
		if (stop != null) {
			SmsSender.sendSmsForPredictions(this, stop.getStopId().trim());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ttcApp != null) {
			ttcApp.getLocationUtil().getNotifier().register(this);
		}
		isOnline = Util.isOnline(this);
		this.prefUtil = PreferencesUtil.instance(this.getBaseContext());
		this.prefUtil.setupPrefs(this);

		// Maps the shortcut preference to the two flags that refreshList passes to StopAdapter;
		// any value other than the three named ones enables both shortcuts.
		if (prefUtil.getShortcut().equals("bothDisabled")) {
			leftShortcutEnabled = false;
			rightShortcutEnabled = false;
		} else if (prefUtil.getShortcut().equals("rightDisabled")) {
			leftShortcutEnabled = true;
			rightShortcutEnabled = false;
		} else if (prefUtil.getShortcut().equals("leftDisabled")) {
			leftShortcutEnabled = false;
			rightShortcutEnabled = true;
		} else {
			leftShortcutEnabled = true;
			rightShortcutEnabled = true;
		}

		// After one attempt, later resumes before onStop fetch again only when location permission
		// is granted, so a denied user is not asked repeatedly while switching tabs.
		if (!triedToGetLocation ||
				LocationSettingsHelper.isLocationPermissionsGranted(this)) {
			// An empty cache or a stale location triggers a fetch; otherwise the cached static
			// list is shown again without querying.
			if (NearbyStops.listOfStops == null || NearbyStops.listOfStops.size() < 1) {
				triedToGetLocation = true;
				fetchNearbyStops(PreferencesUtil.isGpsAlert());
			} else {
				if (locationApplicationManager != null
						&& locationApplicationManager.isLocationStale()) {
					triedToGetLocation = true;
					fetchNearbyStops(PreferencesUtil.isGpsAlert());
				} else {
					refreshList();
				}
			}
		}

		// Permission is denied and no rationale is due, so the spinner text is replaced with a
		// hint to use the map instead.
		if (!LocationSettingsHelper.isLocationPermissionsGranted(context)
				&& !LocationSettingsHelper.shouldShowRequestPermissionRationale(this)) {
			loadingIndicator.setText("Since location is not granted, use the map to pin a custom location.");
		}

		Util.trackTab(sharedRes, TAB_INDEX);
	}

	@Override
	public void onBackPressed()
	{
		try {
			// Pops the current tab from the history and switches to the previous one; e.g. a
			// tracker of [0, 2] becomes [0] and tab 0 is shown. With fewer than two entries, the
			// last entry is dropped and the default back handling runs, which is also the fallback
			// on any exception.
			int tabLength = sharedRes.tabTracker.size();
			if (sharedRes.tabTracker != null && tabLength >= 2) {
				TextTCApp parent = (TextTCApp)this.getParent();
				sharedRes.tabTracker.remove(tabLength-1);
				parent.switchTab(sharedRes.tabTracker.get(sharedRes.tabTracker.size()-1));
			} else {
				if (tabLength > 0) {
					sharedRes.tabTracker.remove(tabLength-1);
				}
				super.onBackPressed();
			}
		} catch (Exception e) {
			try {
				super.onBackPressed();
			} catch (Exception ee) {
				CrashReporter.log(ee);
			}
		}
	}

	private void findStopData(Stop stop) {
		if (stop != null) {
			Util.startSimilarStopActivity(this, stop);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ttcApp != null) {
			ttcApp.getLocationUtil().getNotifier().unregister(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Lets the next onResume try to fetch again whatever the permission state.
		triedToGetLocation = false;
	}

	// ----------------------------------------------------------------------
	// Private methods

	private void fetchNearbyStops(boolean alertDialog) {
		// The alertDialog argument is not read here; the only inputs are the manager's current
		// location and the parent's location utility.
		Location location = null;
		if (locationApplicationManager != null) {
			location = locationApplicationManager.getLocation();
		}

		if (location == null) {
			Log.d(TAG, "No location found, unable to fetch nearby stops.");
			// The requested location arrives later through onNewLocationFound, which starts the
			// same task.
			ttcApp.getLocationUtil().requestLocation();
			return;
		}

		Util.executeAsyncTask(new GetNearbyStops(nearbyStopsContext, location));
	}

	@Override
	public void onNewLocationFound(Location location) {
		Log.d(TAG, "New location found.");
		// Updates are ignored unless this activity is the parent's current tab, so background tabs
		// do not run queries or show progress dialogs.
		if (ttcApp.getCurrentActivity() == this && location != null) {
			Util.executeAsyncTask(new GetNearbyStops(nearbyStopsContext, location));
		} else {
			Log.d(TAG, "Ignoring new location or location was null.");
		}
	}

	/**
	 * Returns an array the same length as the list so positions line up, with null at route-title
	 * positions. An empty list yields a single placeholder message instead. A stop's custom name
	 * is used unless it is null or empty.
	 */
	private String[] getNamesIntoArray(List<Item> listOfStops2) {
		if (listOfStops2.size() == 0) {
			return new String[] { "No stops found, add some!" };
		}

		String[] output = new String[listOfStops2.size()];
		for (int i = 0; i < listOfStops2.size(); i++) {
			if (!listOfStops2.get(i).isRouteTitle()) {
				Stop stop = (Stop) listOfStops2.get(i);
				String newName = stop.getCustomName();
				if (newName == null || newName.compareTo("") == 0) {
					newName = stop.getName();
				}
				output[i] = newName;
			}
		}
		return output;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_nearby, menu); //NOSONAR
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuSettings:
			Intent intent = new Intent(getBaseContext(), Preferences.class);
			startActivity(intent);
			break;
		case R.id.menuHelp:
			Util.showSupportWebsite(null, this, "faq/#nearby");
			break;
		}
		return true;
	}

	/**
	 * The Refresh button was pressed.
	 * 
	 * @param view
	 *            The Refresh button that was pressed.
	 */
	public void refreshNearby(View view) {
		fetchNearbyStops(false);
	}

	/**
	 * The Map button was pressed.
	 * 
	 * @param view
	 *            The Map button that was pressed.
	 */
	public void mapNearby(View view) {
		plotNearestOnMap();
	}

	private void plotNearestOnMap() {
		// Switching to the map tab requires a cached list; otherwise the user is told to update
		// first.
		if (listOfStops != null && listOfStops.size() > 0) {
			switchTabInActivity(3);
		} else {
			Toast.makeText(this, "Update first.", Toast.LENGTH_SHORT).show();
		}
	}

	public void switchTabInActivity(int indexTabToSwitchTo) {
		// Fills the shared nearest-stops list from the static list and sets the switched flag
		// before the tab change, so the target tab can read them.
		ArrayList nearestStops = Util.UTIL_INSTANCE.getNearestStops();
		nearestStops.clear();
		for (int counter = 0; counter < listOfStops.size(); counter++) {
			nearestStops.add(listOfStops.get(counter));
		}
		Util.UTIL_INSTANCE.setSwitchedTonearestStops(true);
		ttcApp.switchTab(indexTabToSwitchTo);
	}

	// ------------------------------------------------------------------------
	// AsyncTasks

	// This is the task that collects nearby stops
	public class GetNearbyStops extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in the constructor and therefore bound to the context passed in; shown in
		 * onPreExecute and dismissed in onPostExecute.
		 */
		private final ProgressDialog dialog; //NOSONAR
		private double lat = 0.0;
		private double lon = 0.0;
		private ArrayList<Item> nearbyStops;
		private ArrayList<Route> routes;
		private Context context;
		private Location location;
		private boolean corruptData;

		GetNearbyStops(Context context, Location location) {
			this.context = context;
			this.dialog = new ProgressDialog(context);
			this.dialog.setMessage(SEARCH_MSG);
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			corruptData = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread; the location fields were set by the constructor, so the
			// task needs a non-null location.
			lat = location.getLatitude();
			lon = location.getLongitude();

			long start = System.currentTimeMillis();

			try {
				// A failure here sets corruptData and returns with nearbyStops still null, so
				// onPostExecute skips the list update and shows the corrupt-data dialog instead.
				routes = Util.dh.findClosestRoutesAndStops(lon, lat, prefUtil.getNumRoutes(),
						prefUtil.getDistanceBetween());
			} catch (Exception e) {
				corruptData = true;
				return null;
			}

			// Stops are looked up for the routes found above, grouped by route when the preference
			// is set.
			nearbyStops = Util.dh.findClosestStopsGivenRoutes(lon, lat, 30,
					routes, prefUtil.isPrefGroupByRouteNearby());
			Log.w("TNT-TimeTaken", "NearbySearchAll: "
					+ (System.currentTimeMillis() - start) + " ms");
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the UI thread after doInBackground and hides the loading text whether or not
			// the query succeeded.
			loadingIndicator.setVisibility(View.INVISIBLE);
			if (nearbyStops != null) {
				setListOfStops(nearbyStops);
				refreshList();
				ArrayList nearestStops = Util.UTIL_INSTANCE.getNearestStops();
				nearestStops.clear();
				for (int counter = 0; counter < nearbyStops.size(); counter++) {
					nearestStops.add(nearbyStops.get(counter));
				}
			}
			if (corruptData) {
				CorruptDataDialog.buildAlertMessageRouteDataCorrupt(NearbyStops.this);
			}
			// Exceptions from dismiss are logged rather than propagated, so a dialog whose window
			// is already gone does not crash the activity.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				CrashReporter.log(e);
			}
		}
	}

	/**
	 * Recomputes arrayOfStops together with a new adapter so that the context menu titles always
	 * match the list being shown, and uses the shortcut flags from the latest onResume.
	 */
	private void refreshList() {
		loadingIndicator.setVisibility(View.INVISIBLE);
		isOnline = Util.isOnline(this);
		arrayOfStops = getNamesIntoArray(listOfStops);
		adap = new StopAdapter(this, listOfStops, sharedRes, isOnline,
				this.prefUtil, leftShortcutEnabled, rightShortcutEnabled, false, ttcApp);
		setListAdapter(adap);
	}

	public static void setListOfStops(ArrayList<Item> listOfStops) {
		NearbyStops.listOfStops = listOfStops;
		stopListTimestamp = System.currentTimeMillis();
	}

	public static boolean isListOfStopsStaleOrEmpty() {
		// The list is stale when it is null or empty, or when it is older than 120000 ms; e.g. a
		// list stored 121 seconds ago counts as stale.
		if (listOfStops == null || listOfStops.isEmpty() ||
				System.currentTimeMillis() - stopListTimestamp > 120000) {
			return true;
		}

		return false;

	}

	public static ArrayList<Item> getListOfStops() {
		return listOfStops;
	}
}
