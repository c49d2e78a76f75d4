/*
 * Shows the user's favourite stops in a list inside the tabbed host activity, loading them through
 * the shared database helper either in a preference-chosen order or by distance from the device.
 * onResume rereads preferences, registers for location updates and calls updateListOfStops. For
 * distance sorting, that method first shows stops ordered by the last known location and then asks
 * for a fresh fix; onNewLocationFound reloads only when the new fix is more than 500 metres from
 * the last one. The static listOfItems holds the rows, and clicks, context menu actions and
 * reloads look items up in it by list position. Dialogs prompt about location settings, location
 * permission, importing saved favourites and the sort tip.
 */
package opl.tnt.donate;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.SmsSender;
import opl.tnt.donate.util.StopAdapter;
import opl.tnt.donate.util.Util;

public class MyStops extends ListActivity implements LocationNotifier.LocationListener {
	private static final String TAG = "MyStops";
	private static final int TAB_INDEX = 0;
	/**
	 * Mixes route title rows and Stop rows; a list view position indexes straight into it, and
	 * only non-title entries may be cast to Stop. Being static, its contents are shared by every
	 * instance of this activity and outlive one instance.
	 */
	public static ArrayList<Item> listOfItems = new ArrayList<Item>();
	// To make sure we are on the right list item in the right modality:
	private int posInList = 0;
	private ListView lv;
	private Context thisContext = this;
	private StopAdapter adap;
	/**
	 * Both shortcut flags are derived from the shortcut preference in onResume and passed to every
	 * StopAdapter built here.
	 */
	private boolean leftShortcutEnabled = false;
	private boolean rightShortcutEnabled = false;
	/**
	 * Makes the empty-list import prompt in showLoadFavDialog run at most once per activity
	 * instance.
	 */
	public boolean askedUserAboutLoadingFavourites = false;
	/**
	 * Set the first time the permission branch of getLocation runs, so the permission dialog or
	 * toast appears once per instance; later calls go straight to requestLocation.
	 */
	private boolean askedForLocationPermissions = false;
	private PreferencesUtil prefUtil;
	private SharedResources sharedResources;
	private TextTCApp ttcApp;
	private boolean isOnline;
	private LocationApplicationManager locationApplicationManager;

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Sets up preferences, location helpers and the list view of favourite stops
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object is cast to SharedResources, so the app must use that class as its
		// Application.
		sharedResources = (SharedResources) getApplicationContext();
		locationSettingsHelper = new LocationSettingsHelper(this);

		setContentView(R.layout.favs);

		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);

		// The activity is embedded in the TextTCApp host, and the host is reached through
		// getParent; onPause and onResume check it for null before touching the location notifier.
		ttcApp = (TextTCApp) getParent();

		// When this check fails the manager stays null, and showByLastLocation falls back to the
		// location task from the host.
		if (getApplication() instanceof SharedResources)
			locationApplicationManager = ((SharedResources) getApplication()).getLocationApplicationManager();

		lv = getListView();
		// Long presses on rows then go through onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(lv);

		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				posInList = pos;

				findPredictionsWithChoice(posInList);
			}
		});

	}

	/**
	 * The user clicks on one stop and we call this method with the position of
	 * the stop in the listview
	 */
	protected void findPredictionsWithChoice(int choice) {
		// The empty-list check avoids an index error when a stale position arrives after a reload,
		// and route title rows are ignored, so only stop rows open the Find view.
		if (!(listOfItems.size() == 0) && !listOfItems.get(choice).isRouteTitle())
			Util.ShowStopInFind((Stop) listOfItems.get(choice), ttcApp);
	}

	/**
	 * Create context menu if the user long presses on an item on the list and
	 * adapts the menu according to the item pressed (route name or stop name)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View theView, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Route title rows get an empty header, because only Stop has a name.
		menu.setHeaderTitle(listOfItems.get(info.position).isRouteTitle() ? "" : ((Stop) listOfItems.get(info.position)).getName());
		String menuItems[] = getResources().getStringArray(R.array.menu);
		// Each menu item's id is its index in R.array.menu, and onContextItemSelected maps ids 0
		// to 6 to actions. The array order and the switch cases must therefore stay in step.
		for (int i = 0; i < menuItems.length; i++)
			menu.add(Menu.NONE, i, i, menuItems[i]);

	}

	/**
	 * Handles clicks on the context menu items
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (listOfItems.size() == 0)
			return true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int i = item.getItemId();
		Stop stop = null;
		// A long press on a route title leaves stop null, so no menu action runs for it.
		if (!listOfItems.get(info.position).isRouteTitle())
			// Do the known stop thing, because we know they are long pressing
			// on a stop, not the route title
			stop = (Stop) listOfItems.get(info.position);
		if (stop != null) {
			// For example, picking the fourth entry gives id 3, which sends an SMS for the pressed
			// stop's id.
			switch (i) {
			case 0:
				Util.setTimerOuter(stop, ttcApp, null, null);
				break;
			case 1:
				Util.plotMapWithChoice(context, stop, prefUtil, ttcApp);
				break;
			case 2:
				findStopData(info.position);
				break;
			case 3:
				sendSMS(info.position);
				break;
			case 4:
				Util.ShowStopInFind(stop, ttcApp);
				break;

			case 5:
				Util.makeEditStopDialog(this, stop);
				break;

			case 6:
				deleteStop(stop);
				break;
			}
		}

		return true;
	}

	/**
	 * Set a timer for next vehicle/train with given stop, route and direction
	 * 
	 * @param stop
	 */
	private void setTimer(Stop stop) {
		// A non-null intent on the Util instance means a countdown is already running, so only one
		// timer can be started from here at a time.
		if (Util.UTIL_INSTANCE.getIntent() == null)
			Util.makeTimerDialog(this, stop, null, null);
		else
			Toast
					.makeText(getApplicationContext(), "There's already a count down for a stop. Hit menu to cancel if needed.",
							Toast.LENGTH_SHORT).show();
	}

	private void findStopData(int position) {
		// Same guard as findPredictionsWithChoice: the list must not be empty and the row must be
		// a stop.
		if (!(listOfItems.size() == 0) && !listOfItems.get(position).isRouteTitle())
			Util.startSimilarStopActivity(this, (Stop) listOfItems.get(position));
	}

	private void findStopData(Stop stop) {
		if (stop != null)
			Util.startSimilarStopActivity(this, stop);
	}

	private void sendSMS(int position) {
		if (!(listOfItems.size() == 0) && !listOfItems.get(position).isRouteTitle())
			SmsSender.sendSmsForPredictions(this, ((Stop) listOfItems.get(position)).getStopId().trim());
	}

	private void deleteStop(final Stop stop) {
		new AlertDialog.Builder(MyStops.this).setTitle("Confirm Delete").setMessage("Do you want to delete " + stop.getName())
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A result of 0 means no row was removed. The list is reloaded either way,
						// so the screen matches the database.
						int rez = Util.dh.deleteStop(stop);
						if (rez == 0)
							Toast.makeText(getApplicationContext(), "Error: nothing deleted", Toast.LENGTH_SHORT).show();
						updateListOfStops();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters from location callbacks while the tab is not visible; this pairs with the
		// register call in onResume.
		if (ttcApp!=null)
			ttcApp.getLocationUtil().getNotifier().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnline = Util.isOnline(this);
		// Preferences are reloaded on each resume, so changes made in the Preferences screen apply
		// when the user returns.
		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);

		// "bothDisabled" turns off both shortcuts, "rightDisabled" keeps only the left one, and
		// "leftDisabled" keeps only the right one. Any other value, including an unknown one,
		// enables both.
		if (PreferencesUtil.getShortcut().equals("bothDisabled")) {
			leftShortcutEnabled = false;
			rightShortcutEnabled = false;
		} else if (PreferencesUtil.getShortcut().equals("rightDisabled")) {
			leftShortcutEnabled = true;
			rightShortcutEnabled = false;
		} else if (PreferencesUtil.getShortcut().equals("leftDisabled")) {
			leftShortcutEnabled = false;
			rightShortcutEnabled = true;
		} else {
			leftShortcutEnabled = true;
			rightShortcutEnabled = true;
		}
		if (ttcApp!=null)
			ttcApp.getLocationUtil().getNotifier().register(this);
		// The list is rebuilt on every resume, which also restarts the location flow when sorting
		// by distance.
		updateListOfStops();
		Util.trackTab(sharedResources, TAB_INDEX);
	}

	/**
	 * Asks the user to enable location so favourites can be sorted by distance.
	 */
	private void buildAlertMessageNoNetwork(Context context, TextTCApp ttcApp) {
		// Once the user has picked Ignore or Never ask again, this flag stays set and the prompt
		// is skipped.
		if (PreferencesUtil.isShownFavsByLocation())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Sort Favourites by Location");
		builder.setIcon(R.drawable.ic_gps);
		builder.setCancelable(true);
		builder.setMessage(Util.NO_NETWORK_ENABLED_MSG_MY_STOPS).setPositiveButton("Enable Location", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opens the system location settings; nothing here handles the result, and the
				// next resume reloads the list.
				startActivityForResult(intent, 0);
			}
		}).setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// The flag is saved and preferences are reloaded, so the static getter used above
				// sees the new value.
				prefUtil.editShownSortFavouritesByLocation(true);
	    		prefUtil = PreferencesUtil.instance(MyStops.this.context);
	    		prefUtil.setupPrefs(MyStops.this.context);
			}
		}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void buildAlertMessageNoPermission() {
		if (PreferencesUtil.isShownFavsByLocation())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sort Favourites by Location");
		builder.setCancelable(true);
		builder
				.setMessage("To sort your favourites by your location, Transit Now will need permission to access your location.")
				.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// The permission request goes through the helper created in onCreate.
						locationSettingsHelper.verifyAndRequestLocationPermissions();
					}
				}).setNeutralButton("Never ask again", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						prefUtil.editShownSortFavouritesByLocation(true);
						prefUtil = PreferencesUtil.instance(context);
						prefUtil.setupPrefs(context);
					}
				}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Requests the device location, asking the user to enable location or grant
	 * permission first when needed
	 */
	@SuppressWarnings("MissingPermission")
	private void getLocation() {
		// If location is off, the settings dialog is shown. If permission is missing and has not
		// yet been asked about, the user gets either a toast (after an earlier refusal) or the
		// permission dialog. Otherwise a fresh fix is requested from the host's location util.
		boolean locationEnabled = LocationSettingsHelper.isLocationEnabled(this);

		if (!locationEnabled) {
			buildAlertMessageNoNetwork(this, ttcApp);
		} else {
			if (!askedForLocationPermissions && !LocationSettingsHelper.isLocationPermissionsGranted(this)) {
				askedForLocationPermissions = true;
				if (PreferencesUtil.isShownFavsByLocation())
					Toast.makeText(this, "Unable to sort favourites by location, grant permission in app settings.", Toast.LENGTH_LONG).show();
				else
					buildAlertMessageNoPermission();
			} else {
				ttcApp.getLocationUtil().requestLocation();
			}
		}
	}

	private void setAdapter() {
		// Builds a new adapter from the current listOfItems and the shortcut flags;
		// setDirStopInMaps runs after it.
		adap = new StopAdapter(this, listOfItems, sharedResources, isOnline, prefUtil, leftShortcutEnabled, rightShortcutEnabled, true, ttcApp);
		setListAdapter(adap);
		setDirStopInMaps();
	}

	Location lastLocation = null;

	public static boolean areFarApart(Location lastLocation, Location prevLocation, int minDistance) {
		// Distances are in metres. A null on either side counts as far apart, so the first fix
		// always triggers a reload. For example, with minDistance 500, fixes 600 m apart return
		// true, and fixes exactly 500 m apart return false.
		return lastLocation == null || prevLocation == null || lastLocation.distanceTo(prevLocation) > minDistance;
	}

	private void setDirStopInMaps() {
		if (listOfItems == null)
			return;
		if (listOfItems.size() > 0) {
			for (Item item : listOfItems)
				if (item.isRouteTitle())
					continue;
				else
					break;
		}
	}

	ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * Called at creation time and when the list needs to be reloaded based on
	 * specific users actions or initialization stages.
	 */
	public void updateListOfStops() {
		// Online state is refreshed so the adapter built below reflects the current connection.
		isOnline = Util.isOnline(this);

		// With distance sorting, the list is drawn first from a cached or last known location, and
		// a new fix is requested after that. Any other sort preference is passed to selectFavStops
		// with no location.
		if (prefUtil.getLstPrefSortStops().compareTo(Util.SORT_BY_DISTANCE) == 0) {
			showByLastLocation();
			getLocation();
		} else {
			listOfItems.clear();
			// The data helper is initialised before Util.dh is used in this branch.
			DataHelper.initIfRequired(this);
			listOfItems.addAll(Util.dh.selectFavStops(prefUtil.getLstPrefSortStops(), null));
			showLoadFavDialog();
			setListAdapter(new StopAdapter(this, listOfItems, sharedResources, isOnline, prefUtil, leftShortcutEnabled, rightShortcutEnabled,
					true, ttcApp));
			// The sort tip is offered only for more than three items and only until the user
			// dismisses it for good.
			if (!PreferencesUtil.isShownSortFavTip() && listOfItems.size() > 3)
				buildAlertSortFavTip();
		}
	}

	private Intent timerIntent = null;
	private Context context = this;
	private LocationSettingsHelper locationSettingsHelper;

	public void onClickRefresh(final View v) {
		updateListOfStops();
	}

	public void onClickSave(final View v) {
		Util.saveFavourites(this);
	}

	private void showLoadFavDialog() {
		// While the host reports that the database needs updating, the import prompt is skipped.
		if (TextTCApp.UPDATE_DB_REQUIRED) {
			Log.d("LoadingTTCData", "Ignoring show load fav dialog.");
			return;
		}
		if (!askedUserAboutLoadingFavourites && (listOfItems == null || listOfItems.size() < 1)) {
			// The flag is set before trying to load. If loadFavs succeeds, the nested
			// updateListOfStops call re-enters this method, and the flag keeps that call from
			// looping back into the import.
			askedUserAboutLoadingFavourites = true;
			try {
				// A saved favourites file takes precedence; otherwise favourites are loaded from
				// preferences, and if none are found the user is told how to add some.
				if (Util.savedFileExists()) {
					Util.loadFavourites(this, MyStops.this);
				} else {
					if (FavouritePreferencesManager.loadFavs(this, false))
						updateListOfStops();
					else
						Toast.makeText(context, "You have zero favourites. Try adding one through the Find tab. " +
								"Add as many as you want and sort them by distance for easy access.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// Failures during import are reported and swallowed, so the list simply stays
				// empty.
				CrashReporter.report(e);
			}
		}
	}

	private String[] getNamesIntoArray(List<Stop> stops) {
		// An empty list yields a single placeholder entry instead of an empty array.
		if (stops.size() == 0)
			return new String[] { "No stops found, add some!" };
		String[] stopsPassed = new String[stops.size()];
		for (int i = 0; i < stops.size(); i++) {
			String obie = stops.get(i).getCustomName();
			// A custom name that is null or only whitespace falls back to the stop's own name. For
			// example, a custom name of "  " shows the regular name.
			if ((obie == null) || (obie.trim().compareTo("") == 0)) {
				obie = stops.get(i).getName();
			}
			stopsPassed[i] = obie;
		}
		return stopsPassed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	// Handles item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuStopTimer:
			Util.StopTimer(ttcApp, null);
			break;
		case R.id.menuSettings:
			startActivity(new Intent(getBaseContext(), Preferences.class));
			break;
		case R.id.menuClearFavs:
			deleteAllStops();
			break;
		case R.id.menuHelp:
			// Opens the help page at the My Stops section.
			Util.showSupportWebsite(null, this, "faq/#mystops");
			break;
		case R.id.menuRefresh:
			updateListOfStops();
			break;
		case R.id.menuSavFavs:
			Util.saveFavourites(MyStops.this);
			break;
		}
		return true;

	}

	private void deleteAllStops() {
		new AlertDialog.Builder(MyStops.this).setTitle("Confirm Delete").setMessage("Do you want to delete all your favourite stops?")
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// After everything is deleted, the reload shows an empty list; the import
						// prompt appears only if it has not been shown on this instance yet.
						Util.dh.deleteAllFav();
						updateListOfStops();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	private void buildAlertSortFavTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tip: Sort Favourites By Distance");
		builder.setCancelable(true);
		builder.setIcon(R.drawable.favyellow);
		builder.setMessage(Html.fromHtml("Would you like to sort your favourites by location?")).setPositiveButton("Sort by location",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Saves distance as the sort choice and reloads preferences, so the
						// following updateListOfStops takes the distance branch.
						prefUtil.editSortFavChoice(Util.SORT_BY_DISTANCE);
						prefUtil = PreferencesUtil.instance(getBaseContext());
						prefUtil.setupPrefs(MyStops.this);
						updateListOfStops();
					}
				}).setNegativeButton("Never show this tip again", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				prefUtil.editShownSortFavTip(true);
				prefUtil = PreferencesUtil.instance(getBaseContext());
				prefUtil.setupPrefs(MyStops.this);
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showByLastLocation() {
		Location lastKnownLocation = null;
		// The application-wide location manager is tried first because it needs no asynchronous
		// call.
		if(locationApplicationManager != null){
			lastKnownLocation = locationApplicationManager.getLocation();
		}
		if (lastKnownLocation != null) {
			// Storing the location lets onNewLocationFound skip reloads for fixes within 500 m of
			// it.
			lastLocation = lastKnownLocation;
			showStops(Util.dh.selectFavStops(prefUtil.getLstPrefSortStops(), lastKnownLocation));
			return;
		}
		Task<Location> locationResultTask = ttcApp.getLocationUtil().getLastKnownLocation();
		// With no location task available, the stops are shown in a fixed "stop_tag, direction"
		// order with no location.
		if (locationResultTask == null) {
			showStops(Util.dh.selectFavStops("stop_tag, direction", null));
			return;
		}
		locationResultTask.addOnCompleteListener(new OnCompleteListener<Location>() {
			@Override
			public void onComplete(Task<Location> locationResult) {
				try {
					// getResult can throw, and the log message attributes that to denied
					// permission; both that case and a null location fall back to the fixed order.
					Location location = locationResult.getResult();
					if (location == null) { // do normal
						showStops(Util.dh.selectFavStops("stop_tag, direction", null));
					} else {
						lastLocation = location;
						showStops(Util.dh.selectFavStops(prefUtil.getLstPrefSortStops(), location));
					}
				}
				catch (Exception e){
					Log.d(TAG, "Permission for location denied, using regular sort.");
					showStops(Util.dh.selectFavStops("stop_tag, direction", null));
				}
			}
		});
	}

	private void showStops(ArrayList<Stop> stops) {
		// A null result leaves the previous list and adapter on screen; an empty one clears them.
		if (stops==null)
			return;
		listOfItems.clear();
		listOfItems.addAll(stops);
		showLoadFavDialog();
		// setAdapter rebuilds the adapter over the refreshed list.
		setAdapter();
	}


	@Override
	public void onBackPressed() {
		try {
			// tabTracker records visited tab indices, with the current tab last. With two or more
			// entries, back pops the current one and switches to the previous one; for example,
			// [0, 2] becomes [0] and the host switches to tab 0.
			int touchedTabSize = sharedResources.tabTracker.size();
			if (sharedResources.tabTracker != null && touchedTabSize >= 2) {
				TextTCApp parent = (TextTCApp) getParent();
				sharedResources.tabTracker.remove(touchedTabSize - 1);
				parent.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size() - 1));
			} else {
				// With one or zero entries, the last entry is removed, an ad may be shown in the
				// non-pro build, and the normal back action finishes the activity.
				if (touchedTabSize > 0)
					sharedResources.tabTracker.remove(touchedTabSize - 1);
				if (!Constants.IS_PRO)
					Util.MaybeShowAdmobAd(this);
				super.onBackPressed();
			}
		} catch (Exception e) {
			// Any exception in the tab logic falls back to the default back behaviour, and a
			// failure there is only reported.
			try {
				super.onBackPressed();
			} catch (Exception e2) {
				CrashReporter.report(e2);
			}
		}
	}

	@Override
	public void onNewLocationFound(Location newLocation) {
		Log.d("MyStops", "New location found.");
		// Fixes are ignored unless this activity is the host's current one, so a hidden tab does
		// not reload.
		if (ttcApp.getCurrentActivity() == this && newLocation != null) {
			if (areFarApart(newLocation, lastLocation, 500)) {
				DebuggerTools.makeToastAndLogForced(context, TAG, "New location is different from last location, loading favs again.");
				lastLocation = newLocation;
				listOfItems.clear();
				// The list is re-queried with the preferred sort and the new location, and the
				// adapter is rebuilt over it.
				listOfItems.addAll(Util.dh.selectFavStops(prefUtil.getLstPrefSortStops(), newLocation));
				showLoadFavDialog();
				setAdapter();
			} else {
				DebuggerTools.makeToastAndLogForced(context, TAG, "Did not use retrieved location because last location was close by, not reloading favs");
			}
		} else {
			Log.d(TAG, "Ignoring new location or location was null.");
		}
	}
}
