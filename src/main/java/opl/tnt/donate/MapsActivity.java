/*
 * Displays a Google map for one transit route at a time, showing either that route's stops in one
 * direction or live vehicle positions that a repeating handler fetches in the background. onCreate
 * builds reusable overlays and loads the route list. onResume then either draws the nearest stops
 * handed over through Util.UTIL_INSTANCE, or opens a route, labels the two direction radio buttons
 * from it, loads its stops, and draws them or starts vehicle polling. State is shared through
 * Util.UTIL_INSTANCE (nearest stops, stop to map, selected direction, real-time flag) and
 * SharedResources (tab history, destination stop). Each redraw of stops or vehicles first clears
 * the map's overlay list and then re-adds what it needs. Polling stops on pause, stop and destroy,
 * and the real-time flag is saved so the next resume restores vehicle mode once.
 */
package opl.tnt.donate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.AlertDialogTips;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.MapGestureDetectorOverlay;
import opl.tnt.donate.util.MyOnGestureListener;
import opl.tnt.donate.util.NoEntriesDBException;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.StopOverlayItem;
import opl.tnt.donate.util.StopsOverlay;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;

public class MapsActivity extends MapActivity {

	/**
	 * Index reported to Util.trackTab each time the activity resumes.
	 */
	private static final int TAB_INDEX = 3;
	/**
	 * Delay before m_statusChecker reposts itself; because each run also starts a fetch, vehicle
	 * fetches begin about every 11 seconds while polling runs.
	 */
	private int m_interval = 11000; // 11 seconds
	private Handler m_handler;
	private ProgressBar pb;
	private com.google.android.maps.MapView mapView;
	private SharedResources sharedResources;
	private static final String SHOWN_FIND_STOPS_BY_LONG_PRESS_TIP = "shownFindStopsByLongPressTip";

	private Drawable drawable, drawDestination, tarDrawable;
	private MapController mapControl;
	private GeoPoint myLocation;

	/**
	 * Filled once by loadRoutes; stays null if the database has no route entries, and
	 * getRouteAtOpen then does nothing.
	 */
	private List<Route> listOfRoutes = null; //the list of all routes
	/**
	 * Position in listOfRoutes used when no direction object is handed over; 0 picks the first
	 * route on a fresh start.
	 */
	private int curIndexOfSelectedRoute = 0;

	private RadioButton radioLeft;
	private RadioButton radioRight;
	private Spinner spinnerRoute;

	/**
	 * Filled by loadStops; left as it was when the direction is "nodir".
	 */
	private List<Stop> stops;

	/**
	 * True after a successful vehicle fetch; it makes radio taps refetch vehicles instead of
	 * redrawing stops, and it is saved to Util on pause and stop.
	 */
	private boolean isRealTime = false; 
	/**
	 * Zoom level applied when stops are drawn with zoomin and on the first vehicle draw after
	 * onStart.
	 */
	private int zoom = 16;
	/**
	 * One-shot flag: the next drawVehicles centers the map and then clears it.
	 */
	private boolean animateToRealtimeSpot = false;
	/**
	 * "nodir" means no direction is chosen; loadStops, drawVehicles and GetRealtimeVehicles skip
	 * their work on it.
	 */
	private String currDirection = "nodir";
	/**
	 * Set by drawVehicles and read by the background fetch to add the other routes that serve this
	 * stop.
	 */
	private Stop tarStop;

	private MyLocationOverlay myLocationOverlay;
	/**
	 * This is the MapView's own overlay list, so adding or removing here changes what is drawn.
	 */
	private List<Overlay>mapOverlays;//A collection of all overlays drawn on the map. 

	/**
	 * Created once in onCreate and reused; cleanAllOverlays empties their items before each
	 * redraw.
	 */
	private StopsOverlay stopsOverlay, targetStopOverlay, upOverlay,downOverlay, leftOverlay, rightOverlay; 
	private TextTCApp ttcApp;
	private PreferencesUtil prefUtil;
	private ArrayAdapter<String> adapter_stops;
	/**
	 * objRoutes and strRoutes are refilled by getArrayRoutes each time the route dialog opens;
	 * strRoutes[i] is the label for objRoutes.get(i).
	 */
	private List<Route> objRoutes = null;
	private String[] strRoutes = null;
	private ArrayAdapter<String> adapterRoutes = null;
	private Route selectedRoute=null ; 
	private Drawable upVehicle;
	private Button btnChoseRoute = null;
	/**
	 * Tag of the chosen route, used to scroll the route dialog to it.
	 */
	private String strSelectedRoute = "";
	private EditText filterText = null;

	/**
	 * Loads only while the list is null; on NoEntriesDBException a message is shown and the list
	 * stays null, so a later call tries again.
	 */
	private void loadRoutes(){
		if(listOfRoutes == null){
			try {
				DataHelper.initIfRequired(this);
				listOfRoutes = Util.dh.selectAllRoutes();
			} catch (NoEntriesDBException e) {
				Util.showNoEntryMsg(e.toString(), this);
			}
		}
	}

	/**
	 * Arms the next vehicle draw to re-center and re-zoom the map after the activity comes back to
	 * the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);
		animateToRealtimeSpot = true;
		myLocation = myLocationOverlay.getMyLocation();
		resetZoomForVehicles = true;
	}

	/**
	 * The nearest-stops flag is cleared as it is read, so those stops are drawn once per switch
	 * and later resumes open the route view.
	 */
	private void drawAllStops() {
		if(Util.UTIL_INSTANCE.isSwitchedTonearestStops()){
			Util.UTIL_INSTANCE.setSwitchedTonearestStops(false);
			drawNearbyStops();
		}else{
			openRouteToDisplay();
		}
	}

	/**
	 * Draws the shared nearest-stops list with titles; the helper's zoom 16 is then overridden by
	 * zoom 18 on the first stop, or by the user's position when the list is empty.
	 */
	private void drawNearbyStops() {
		stopsOverlay.setDrawTextTitle(true);
		drawStopsAsItems(Util.UTIL_INSTANCE.getNearestStops(), true, false);//need to zoom into stop
		mapControl.setZoom(18);
		try{
			if(Util.UTIL_INSTANCE.getNearestStops() != null && Util.UTIL_INSTANCE.getNearestStops().size()>0 && stopsOverlay != null && stopsOverlay.size()>0){
				mapControl.setCenter(stopsOverlay.getItem(0).getPoint());
			}else{
				findMe(null);
			}
		}catch(Exception e){
			//catch nullpointerexception while zooming if map isn't 100% ready
		}
	}


	/**
	 * Location updates are turned back on before drawing, so findMe can find a position when no
	 * nearby stops exist.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		enableLocationWork();
		drawAllStops();
		Util.trackTab(sharedResources, TAB_INDEX);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views and overlays, loads routes, starts the location overlay, marks which mode
		// button looks selected, and shows at most one tip dialog.
		super.onCreate(savedInstanceState);
		// The application object holds the tab history and destination stop that onBackPressed and
		// drawVehicles read.
		sharedResources = (SharedResources) getApplicationContext();

		setContentView(R.layout.map);
		m_handler = new Handler();
		pb = (ProgressBar) findViewById(R.id.progressBarMap);
		hidePB();
		btnChoseRoute = (Button) findViewById(R.id.btnChoseRouteMap);
		mapView = (com.google.android.maps.MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		mapOverlays = mapView.getOverlays();
		// The parent activity is used to switch tabs after a nearby-stops search.
		ttcApp = (TextTCApp)getParent(); 

		//initialize the stop overview - will show all stops in one direction
		drawable = this.getResources().getDrawable(R.drawable.red_ic_action_place);
		stopsOverlay = new StopsOverlay(drawable, this, ttcApp, false);

		//This is the dest stop!
		drawDestination = getResources().getDrawable(R.drawable.target);
		// Bounds centered on the origin put the middle of the destination image on its
		// coordinates.
		drawDestination.setBounds(
				-drawDestination.getIntrinsicWidth()/2,
				-drawDestination.getIntrinsicHeight()/2, 
				drawDestination.getIntrinsicWidth()/2,
				drawDestination.getIntrinsicHeight()/2);

		//This is the current stop!
		tarDrawable = this.getResources().getDrawable(R.drawable.map_stop_target); 
		targetStopOverlay = new StopsOverlay(tarDrawable, this, ttcApp, false);

		Drawable leftVehicle = this.getResources().getDrawable(R.drawable.map_left);
		leftOverlay = new StopsOverlay(leftVehicle, this, ttcApp, true);

		Drawable rightVehicle = this.getResources().getDrawable(R.drawable.map_right);
		rightOverlay = new StopsOverlay(rightVehicle, this, ttcApp, true);

		upVehicle = this.getResources().getDrawable(R.drawable.map_up);
		upOverlay = new StopsOverlay(upVehicle, this, ttcApp, true);

		Drawable downVehicle = this.getResources().getDrawable(R.drawable.map_down);
		downOverlay = new StopsOverlay(downVehicle, this, ttcApp, true);

		mapControl = mapView.getController();

		radioLeft = (RadioButton)findViewById(R.id.radio_dir_left);
		radioRight = (RadioButton)findViewById(R.id.radio_dir_right);
		setRadioBtns(true);
		loadRoutes();
		radioLeft.setOnClickListener(radioListener);
		radioRight.setOnClickListener(radioListener);
		// myLocation can be null here until the overlay gets a first fix.
		myLocationOverlay = new MyLocationOverlay(this, mapView);

		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();
		myLocation = myLocationOverlay.getMyLocation();


		// Only the button icons depend on this; the drawing itself happens in onResume.
		if(!Util.UTIL_INSTANCE.isSwitchedTonearestStops()){
			radioLeft.setChecked(true);
			stopButtonSelected();
		}else{
			realtimeButtonSelected();
		}

		animateToRealtimeSpot = true;
		//show find stops by long press tip unless the upgrade tip was shown
		boolean shownInstantHelp = AlertDialogTips.showUpgradeMapsTip(MapsActivity.this);
		// The long-press tip is offered only when the upgrade tip was not shown, so creation never
		// opens both.
		if(!shownInstantHelp){
			buildAlertFindStopsByLongPress(MapsActivity.this);
		}
	}

	private void hidePB(){
		pb.setVisibility(View.GONE);
	}

	private void showPB(){
		pb.setVisibility(View.VISIBLE);
	}

	/**
	 * Order matters: the route must be chosen before the radio labels are set, and loadStops
	 * compares the handed-over direction title with those labels. The shared real-time flag is
	 * cleared after a fetch starts, so vehicle mode is restored only once per pause.
	 */
	private void openRouteToDisplay(){
		boolean switchedFromDir = getRouteAtOpen();
		//need to populate the direction
		this.createDirectionOptions(selectedRoute);
		loadStops(switchedFromDir);

		if(Util.UTIL_INSTANCE.isRealTime()){
			animateToRealtimeSpot = true;
			getVehicleLocationsOuter();
			Util.UTIL_INSTANCE.setRealTime(false);
		}else{
			if(Util.UTIL_INSTANCE.getNearestStops() != null && Util.UTIL_INSTANCE.getNearestStops().size() > 0){
				drawNearbyStops();
			}else{
				stopsOverlay.setDrawTextTitle(false);
				drawStops(stops, true, true);//need to zoom into direction
			}	
		}
	}

	/**
	 * With polling enabled, the repeating checker is restarted so only one chain runs; otherwise a
	 * single fetch runs.
	 */
	private void getVehicleLocationsOuter() {
		if(!this.intervalPollingEnabled){
			Util.executeAsyncTask(new GetRealtimeVehicles(resetZoomForVehicles), new Void[0]);
		}else{
			startGettingLocations();
		}
	}

	/**
	 * MapActivity requires this; false reports that no driving route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Runs the first check immediately on the calling thread, and that run schedules the following
	 * ones.
	 */
	private void startRepeatingTask() {
		m_statusChecker.run();
	}

	private void stopRepeatingTask() {
		m_handler.removeCallbacks(m_statusChecker);
	}

	/**
	 * Each run starts a fetch and then reposts itself, so the chain continues until
	 * removeCallbacks. If starting the task throws, postDelayed is skipped and the chain ends.
	 */
	Runnable m_statusChecker = new Runnable() {
		@Override 
		public void run() {
			try{

				// resetZoomForVehicles is captured now, so a change after this point affects only
				// later fetches.
				Util.executeAsyncTask(new GetRealtimeVehicles(resetZoomForVehicles), new Void[0]);	
				m_handler.postDelayed(m_statusChecker, m_interval);
			}catch(Exception e){

			}

		}

	};

	/**
	 * Pending runs are removed first so repeated taps do not start parallel polling chains.
	 */
	private void startGettingLocations() {
		stopRepeatingTask();
		startRepeatingTask();
	}

	/**
	 * Returns true only when a handed-over direction matched a route, which tells loadStops to
	 * take its direction from that object. With no direction, the route at curIndexOfSelectedRoute
	 * is used and false is returned. A direction that matches no route leaves selectedRoute
	 * unchanged.
	 */
	private boolean getRouteAtOpen() {
		if(listOfRoutes==null){
			return false;
		}
		//use the route of the selected direction, if any
		Direction d = Util.getInstance().getSelectedDirectionObj();
		if(d != null){
			int index = 0;
			for(Route r:listOfRoutes){
				if(r.getTag().compareTo(d.getRouteTag()) == 0){
					selectedRoute = r;
					updateRouteButton(selectedRoute);
					curIndexOfSelectedRoute = index;
					return true;
				}
				index++;
			}
		}else{
			selectedRoute = listOfRoutes.get(curIndexOfSelectedRoute);
			updateRouteButton(selectedRoute);
		}
		return false;
	}

	/**
	 * Linear search by tag; a null route, a missing list or no match all give 0, the first route.
	 */
	private int getCurrIndexOfSelectedRoute(Route r){
		if(r!=null && listOfRoutes != null){
			int index = 0;
			for(Route local: listOfRoutes){
				if(local.getTag().compareTo(r.getTag()) == 0){
					return index;
				}
				index+=1;
			}
		}
		return 0;
	}

	/**
	 * Besides the button label, this records the tag that getPositionOfSelectedItem uses to scroll
	 * the dialog.
	 */
	private void updateRouteButton(Route route){
		strSelectedRoute = route.getTag();
		btnChoseRoute.setText(route.getTitle());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	/**
	 * The settings case falls through to return true, so every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuHelp:
			Util.showSupportWebsite(null,this, "faq/#map");
			return true;
		case R.id.menuSettings:
			startActivity(new Intent(this.getBaseContext(), Preferences.class));
		}
		return true;
	}

	//populate stops with the latest selected route
	private void loadStops(boolean fromSelectedDir){
		// With a handed-over direction, its title checks the left radio if it equals that label
		// and the right one otherwise; for example "South" against labels North/South checks the
		// right button. The object is then cleared so later loads read the radios.
		if(this.selectedRoute != null){
			if(fromSelectedDir){
				Util.getInstance().getSelectedDirectionObj();
				currDirection = Util.getInstance().getSelectedDirectionObj().getTitle();
				if(radioLeft.getText().toString().compareTo(currDirection) == 0){
					radioLeft.setChecked(true);
				}else{
					radioRight.setChecked(true);
				}
				Util.getInstance().setSelectedDirectionObj(null);
			}else{
				currDirection = this.getCurrDirection();
			}
			if(currDirection.compareTo("nodir")==0)
				return; 
			stops = 	Util.dh.selectAllStopsInDirection(currDirection, this.selectedRoute.getTag());

		}
	}

	/**
	 * Entries flagged as route titles are skipped and the rest are cast to Stop; a null or empty
	 * list leaves the map unchanged.
	 */
	private void drawStopsAsItems(List<Item> list, boolean needToZoom, boolean zoomin) {
		if (list != null && list.size() > 0) {
			cleanAllOverlays();
			for (Item item : list) {
				if (item.isRouteTitle() == false) {
					Stop tempStop = (Stop)item;
					GeoPoint point = new GeoPoint(tempStop.getGeoPointLat(), tempStop.getGeoPointLon());
					StopOverlayItem overlayitem = new StopOverlayItem(point, tempStop.getName(), tempStop.getDirection()+" "+tempStop.getRouteTag(), tempStop, null, null);
					stopsOverlay.addOverlay(overlayitem);
				}
			}
			drawStopsHelper(needToZoom, zoomin);
		}

	}

	/**
	 * A null or empty list leaves the current overlays in place.
	 */
	private void drawStops(List<Stop> stops, boolean needToZoom, boolean zoomin) {
		if (stops != null && stops.size() > 0) {
			cleanAllOverlays();
			for (Stop s : stops) {
				GeoPoint point = new GeoPoint(s.getGeoPointLat(), s.getGeoPointLon());
				StopOverlayItem overlayitem = new StopOverlayItem(point, s.getName(), s.getDirection()+" "+s.getRouteTag(), s, null, null);
				stopsOverlay.addOverlay(overlayitem);
			}
			drawStopsHelper(needToZoom, zoomin);
		}
	}

	/**
	 * Adds the shared stop-to-map as a target marker only when it belongs to the selected route.
	 * With needToZoom, the map is centered at zoom 16 near that stop or at the middle stop, which
	 * replaces any zoomin level set just before.
	 */
	private void drawStopsHelper(boolean needToZoom, boolean zoomin) {
		if(zoomin){
			mapControl.setZoom(zoom);
		}
		//This is the selected stop from directions.		
		Stop s = null;
		s = Util.UTIL_INSTANCE.getStopToMap();

		if(this.selectedRoute != null && s!=null && s.getRouteTag().equals(this.selectedRoute.getTag())){
			GeoPoint p = new GeoPoint(s.getGeoPointLat(), s.getGeoPointLon());
			StopOverlayItem o = new StopOverlayItem(p, s.getName(), s.getDirection()+" "+s.getRouteTag(), s, null, null);
			targetStopOverlay.addOverlay(o);
			targetStopOverlay.populateNow();
		}
		mapOverlays.add(stopsOverlay);
		mapOverlays.add(myLocationOverlay);
		if(this.selectedRoute != null && s != null && s.getRouteTag().equals(this.selectedRoute.getTag())){
			mapOverlays.add(targetStopOverlay);
		}
		if (needToZoom) {
			// This lookup needs a non-empty overlay; both callers only get here after adding at
			// least one stop.
			int ind = stopsOverlay.size() / 2;
			String stopName = stopsOverlay.getItem(ind).getStop().getName();
			int indToZoomAt = getIndexOfStopToZoomAt(stopsOverlay);
			mapControl.setZoom(16);
			mapControl.setCenter(stopsOverlay.getItem(indToZoomAt).getPoint());
		}
		mapView.invalidate();//update the map displayed
		stopButtonSelected();
	}

	/**
	 * Chooses between the repeating checker and a single fetch in getVehicleLocationsOuter.
	 */
	private boolean intervalPollingEnabled = true;

	/**
	 * Returns the middle index by default; for 7 stops that is 3. A matching stop-to-map gives the
	 * index just before the match.
	 */
	private int getIndexOfStopToZoomAt(StopsOverlay stops){
		if(stopsOverlay==null)
			return 0; 
		//default value that is guaranteed to always be there.
		int max = stops.size();
		int ret = max/2; 

		//now check if one is already selected. 
		Stop s = null;
		s = Util.UTIL_INSTANCE.getStopToMap();

		//if something is selected
		if(s != null){
			String nameSelected = s.getName();
			//get the length of the overlay
			int len = max; 
			//loop until the desired stop is found, remembering the last stop that didn't match
			int lastChecked = 0;
			// Example with stops A, B, C, D, E and C selected: lastChecked ends at 1, which
			// differs from 4, so 1 (B) is returned. With no match lastChecked ends at 4, equal to
			// max-1, so the middle index 2 is kept. A match at index 0 returns 0.
			for(int i = 0; i<len; i++){
				String stopName = ((StopOverlayItem)stopsOverlay.getItem(i)).getStop().getName();
				if(stopName.equals(nameSelected)){
					break;
				}
				lastChecked = i;
			}
			//use it unless the search ran to the end of the list
			if(lastChecked != --max){
				ret = lastChecked; 
			}
		}
		return ret;
	}

	//return the direction that is selected
	private String getCurrDirection() {
		// Returns the checked radio's label, or "nodir" when no view is found for the checked id,
		// as when nothing is checked.
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_direction);
		int selectedId = radioGroup.getCheckedRadioButtonId();
		RadioButton selectedOption = (RadioButton)findViewById(selectedId);
		if(selectedOption != null){
			return selectedOption.getText().toString();
		}
		return "nodir";
	}
	private void loadPrefs(){
		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);

	}
	/**
	 * Detaches the search-box watcher from the last route dialog, if one was opened.
	 */
	private void removeFilter(){
		if(filterText != null && filterTextWatcherRoutes !=null)
			filterText.removeTextChangedListener(filterTextWatcherRoutes);
	}



	/**
	 * tabTracker is a stack of visited tab indexes: with [0, 3] the 3 is removed and tab 0 is
	 * shown. With one entry it is removed and normal back handling runs. A null tracker throws at
	 * size() and lands in the catch, which also uses normal back handling.
	 */
	@Override
	public void onBackPressed() {

		try{

			int len = sharedResources.tabTracker.size();

			if(sharedResources.tabTracker!= null && len >= 2){
				TextTCApp ttcApp = (TextTCApp)getParent();
				//now remove the current option
				sharedResources.tabTracker.remove(len-1);
				//now load the new location. 
				ttcApp.switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size()-1));
			}else{
				if(len>0){
					sharedResources.tabTracker.remove(len-1);
				}
				super.onBackPressed();
			}
		}catch(Exception e){
			super.onBackPressed();
		}
	}

	/**
	 * Reloads routes from the database on each call. Labels shorter than 24 characters are kept;
	 * longer ones are cut to 23, so a 30-character label becomes 23. On NoEntriesDBException the
	 * previous array is returned, which is null the first time.
	 */
	private String[] getArrayRoutes(Context context){
		try {
			objRoutes = Util.dh.selectAllRoutes();
			strRoutes = new String[objRoutes.size()];
			for(int i=0; i < objRoutes.size(); i++){
				Route r = objRoutes.get(i);
				if(r.toString().length() < 24)
					strRoutes[i] = r.toString();
				else
					strRoutes[i] = r.toString().substring(0, 23);
			}
		} catch (NoEntriesDBException e) {
			Util.showNoEntryMsg(e.toString(), context);
		}
		return strRoutes;
	}

	//this is the dialog that pops up and shows all the selections
	public void selectRouteForMap(View view){
		// The View parameter matches the signature Android needs for click handlers named in a
		// layout.
		Context context = this;	
		makeChooseRoutesDialog(context);
	}

	/**
	 * Builds the route picker, scrolls it to the current route, and on a pick relabels the
	 * directions, loads and draws that route's stops, and leaves real-time mode.
	 */
	private void makeChooseRoutesDialog(Context context){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.selection_route);
		dialog.setTitle("Choose a route");
		dialog.setCancelable(true);
		loadPrefs();
		filterText = (EditText) dialog.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcherRoutes);
		ListView listv = (ListView)dialog.findViewById(R.id.list_selections);			
		String[] adapter_stops = this.getArrayRoutes(context);

		// With no route entries the user gets the sync toast and no dialog is shown.
		if(adapter_stops != null && adapter_stops.length > 0 ){
			adapterRoutes = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, adapter_stops);
			listv.setAdapter(adapterRoutes);
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position refers to the possibly filtered list, and getItem reads from that
					// same list, so filtering keeps the right label.
					String line = adapterRoutes.getItem(position);
					//return the data to user
					strSelectedRoute = Util.extractTag(line, MapsActivity.this).trim();
					selectedRoute = findRouteBasedOnTag(strSelectedRoute);
					btnChoseRoute.setText(adapterRoutes.getItem(position));
					createDirectionOptions(selectedRoute);
					//after that they can select the directions. 
					loadStops(false);
					stopsOverlay.setDrawTextTitle(false);
					drawStops(stops ,true,true);
					isRealTime = false;
					dialog.dismiss();
					// Stored so that a later resume with no handed-over direction reopens this
					// route.
					curIndexOfSelectedRoute = getCurrIndexOfSelectedRoute(selectedRoute);
				}
			});
			listv.setSelectionFromTop(getPositionOfSelectedItem("ROUTE"), 0);
		}else{
			Toast.makeText(this, "No routes found. Have you made sure you've sync the latest routes under settings? Contact support for help.", Toast.LENGTH_LONG).show();;
			return;

		}
		listv.setFastScrollEnabled(true);
		dialog.show();
	}

	/**
	 * Only "ROUTE" is handled; the search runs over the unfiltered labels, and 0 is returned when
	 * nothing matches.
	 */
	private int getPositionOfSelectedItem(String type){
		if(type.compareTo("ROUTE")==0){
			if(strSelectedRoute!=null && strRoutes != null){
				for(int i=0; i<strRoutes.length;i++){
					String line = Util.extractTag(strRoutes[i], this);
					if(line.trim().compareTo(strSelectedRoute) == 0 ){
						return i;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Needs objRoutes loaded by getArrayRoutes; returns null when no tag matches.
	 */
	private Route findRouteBasedOnTag(String tag){
		for(Route route: objRoutes){
			if(route.getTag().compareTo(tag) == 0){
				return route;
			}
		}
		return null;
	}
	private void setRadioBtns(boolean enable){
		radioLeft.setEnabled(enable);
		radioRight.setEnabled(enable);
	}

	/**
	 * A route direction of "north" or "south" in any case gives North/South labels, and anything
	 * else gives East/West; "SOUTH" gives North/South. These labels become currDirection through
	 * getCurrDirection.
	 */
	private void createDirectionOptions(Route route){
		String route_dir = "";
		route_dir = Util.dh.getDirectionOfRoute(route);
		radioLeft = (RadioButton)findViewById(R.id.radio_dir_left);
		radioRight = (RadioButton)findViewById(R.id.radio_dir_right);
		if(route_dir.toLowerCase().compareTo("south")==0 || route_dir.toLowerCase().compareTo("north")==0){
			//set dirs to north and south
			radioLeft.setText("North");
			radioRight.setText("South");
		}else{
			radioLeft.setText("East");
			radioRight.setText("West");
		}
		setRadioBtns(true);
	}
	/**
	 * Each edit filters the route dialog's adapter; the watcher is attached before the adapter is
	 * set, but the dialog only shows after that.
	 */
	private TextWatcher filterTextWatcherRoutes = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapterRoutes.getFilter().filter(s);
		}
	};

	/**
	 * Finds stops near a location on a background thread, publishes them to the shared
	 * nearest-stops list and switches to tab 2. A failure in the route search marks the data as
	 * corrupt and skips the stop search.
	 */
	public class GetNearbyStops extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog;
		private ArrayList<Item> nearbyStops;
		private double lat = 0, lon = 0;
		private Location location;
		private ArrayList<Route> routes;
		private boolean corruptData = false;

		/**
		 * When isAccurate is false, the search message gets Util.NOT_ACCURATE_MSG appended.
		 */
		public GetNearbyStops(Context context, Location location, boolean isAccurate) {
			dialog = new ProgressDialog(context);
			String msg = NearbyStops.SEARCH_MSG.toString();
			if(!isAccurate){
				msg+=Util.NOT_ACCURATE_MSG;
			}
			dialog.setMessage(msg);
			this.location = location;
		}
		@Override
		protected void onPreExecute() {
			this.dialog.show();
			corruptData = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			long time = System.currentTimeMillis();
			try{
				// Coordinates are passed longitude first; the route count and distance come from
				// preferences.
				routes = Util.dh.findClosestRoutesAndStops(lon, lat, prefUtil.getNumRoutes(), prefUtil.getDistanceBetween());
			}catch(Exception e){
				corruptData = true;
				return null;
			}
			nearbyStops = Util.dh.findClosestStopsGivenRoutes(lon, lat, 30, routes, prefUtil.isPrefGroupByRouteNearby());
			long timeF = System.currentTimeMillis();
			long endTime = timeF - time; 
			Log.w("TNT-TimeTaken", "NearbySearchAll: "+endTime+" ms");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The shared list is emptied and refilled in place, so anything holding the same list
			// object sees the new stops.
			if(nearbyStops !=  null){
				NearbyStops.setListOfStops(nearbyStops);
				ArrayList<Item> list = Util.UTIL_INSTANCE.getNearestStops();
				list.clear();
				for (int i =0; i<nearbyStops.size(); i++) {
					list.add(nearbyStops.get(i));
				}
				this.dialog.dismiss();//dismiss so then you can go to nearestStops activity
				ttcApp.switchTab(2);				
			} else {
				this.dialog.dismiss();
			}
			// On corrupt data nearbyStops stays null, so the progress dialog is dismissed above
			// before this alert appears.
			if(corruptData){
				CorruptDataDialog.buildAlertMessageRouteDataCorrupt(MapsActivity.this);
			}
		}
	}

	/**
	 * Centers on the latest fix; with no fix yet the map does not move.
	 */
	public void findMe(View v){
		//get location
		myLocation = myLocationOverlay.getMyLocation();
		//if location not null, set it as center
		if(myLocation != null){
			mapControl.animateTo(myLocation);
		}
	}

	private RadioButton.OnClickListener radioListener = new RadioButton.OnClickListener(){

		// With no route yet, a tap only tries to load routes. Otherwise stops are reloaded for the
		// newly checked direction without re-centering, and in real-time mode vehicles are fetched
		// again for that direction.
		public void onClick(View v) {
			if(selectedRoute == null){
				loadRoutes();	
			}else{
				loadStops(false);
				animateToRealtimeSpot = false;
				if(!isRealTime){
					stopsOverlay.setDrawTextTitle(false);
					drawStops(stops, false, false);
				}else{
					showVehicles(null);
				}	
			}
		}
	}; 
	public void showStopsOnMap(View view){
		// Stops polling and returns to the stops view; the zoom is reset to 16 only when real-time
		// was off, so leaving vehicle mode keeps the user's zoom.
		stopRepeatingTask();
		boolean zoomin = !isRealTime;
		isRealTime = false;
		loadStops(false);
		stopsOverlay.setDrawTextTitle(false);
		drawStops(stops, false, zoomin);	
	}

	private void stopButtonSelected(){
		((ImageButton) findViewById(R.id.btn_showStopsOnMap)).setImageDrawable(getResources().getDrawable(R.drawable.red_ic_action_place));
		((ImageButton) findViewById(R.id.btn_realtime)).setImageDrawable(getResources().getDrawable(R.drawable.route));

	}

	private void realtimeButtonSelected(){
		((ImageButton) findViewById(R.id.btn_showStopsOnMap)).setImageDrawable(getResources().getDrawable(R.drawable.draw_on_map_smaller));
		((ImageButton) findViewById(R.id.btn_realtime)).setImageDrawable(getResources().getDrawable(R.drawable.route_dark));
	}
	//populates the routes with real time routes. 
	public void showVehicles(View view){
		// With no WiFi or mobile connection, real-time is turned off and nothing is shown.
		if(!HaveNetworkConnection()){
			isRealTime = false;
			return; 
		}
		getVehicleLocationsOuter();
	}

	private void showErrorLoadingRealtime(){
		isRealTime = false;
		Toast.makeText(MapsActivity.this, "Unable to retrieve vehicle locations.", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Written by the background fetch, cleared in onPreExecute so a failed fetch leaves null, and
	 * read by drawVehicles on the UI thread.
	 */
	ArrayList<VehicleLocation> vehicles = null;

	//This method will gets all the new locations and draws them in this class. 
	private void drawVehicles(boolean resetMapZoom){

		//only display if can
		if((vehicles == null) || currDirection.compareTo("nodir")==0 || (vehicles.size()<=0)){
			// Reaching here with no vehicles, an empty list or no direction turns real-time off
			// and shows the error toast.
			this.isRealTime = false;
			showErrorLoadingRealtime();
			return;
		}
		//reset
		cleanAllOverlays();
		// Because the overlay is chosen by currDirection and not by each vehicle, all vehicles go
		// into one overlay: West to left, East to right, North to up, anything else to down, so
		// "South" uses downOverlay.
		StopsOverlay overlayToUse = null;
		//add
		GeoPoint point = null;
		StopOverlayItem overlayitem = null;

		for (VehicleLocation s : vehicles) {
			point = new GeoPoint(s.getGeoPointLat(), s.getGeoPointLon());
			overlayitem = new StopOverlayItem(point, s.getRouteTag(),currDirection, null, s.getDirTag(), s);
			if(Util.isDirWest(currDirection)){
				leftOverlay.addOverlay(overlayitem);
				overlayToUse = leftOverlay;
			}else if (Util.isDirEast(currDirection)){
				rightOverlay.addOverlay(overlayitem);
				overlayToUse = rightOverlay;
			}else if (Util.isDirNorth(currDirection)){
				//up overlay is north! 
				upOverlay.addOverlay(overlayitem);
				overlayToUse = upOverlay;
			}else{
				//down overlay is south
				downOverlay.addOverlay(overlayitem);
				overlayToUse = downOverlay;
			}
		}
		//This is the current stop!
		tarStop = Util.UTIL_INSTANCE.getStopToMap();
		if (tarStop != null && this.selectedRoute != null && tarStop.getRouteTag().equals(this.selectedRoute.getTag())) {
			point = new GeoPoint(tarStop.getGeoPointLat(), tarStop.getGeoPointLon());
			overlayitem = new StopOverlayItem(point, tarStop.getName(), tarStop.getDirection()+" "+tarStop.getRouteTag(), tarStop, null, null);
			targetStopOverlay.addOverlay(overlayitem);
			//Add destination now
			if(sharedResources.destStop!=null && sharedResources.destStop.getRouteTag().equals(this.selectedRoute.getTag())){
				point = new GeoPoint(sharedResources.destStop.getGeoPointLat(), sharedResources.destStop.getGeoPointLon());
				overlayitem = new StopOverlayItem(point, sharedResources.destStop.getName(), sharedResources.destStop.getDirection()+" "+sharedResources.destStop.getRouteTag(), sharedResources.destStop, null, null);	
				overlayitem.setMarker(drawDestination);
				targetStopOverlay.addOverlay(overlayitem);
			}

		}else{
			Util.UTIL_INSTANCE.setStopToMap(null);
		}

		if(tarStop!= null && this.selectedRoute != null && tarStop.getRouteTag().equals(this.selectedRoute.getTag())){
			mapOverlays.add(targetStopOverlay);
		}
		overlayToUse.populateNow();
		// The zoom is reset only on the first draw after onStart; polling redraws keep the user's
		// zoom.
		if(resetZoomForVehicles){
			mapControl.setZoom(zoom);
			resetZoomForVehicles = false;
		}
		mapOverlays.add(overlayToUse);
		mapOverlays.add(myLocationOverlay);

		mapView.invalidate();
		// Centers once, on the target stop when it is on this route, otherwise on the middle
		// vehicle, then clears the flag so polling does not keep moving the map.
		if(animateToRealtimeSpot){
			if(this.tarStop != null && this.tarStop.getRouteTag().equals(this.selectedRoute.getTag())){
				mapControl.setCenter(targetStopOverlay.getItem(0).getPoint());
			}else{
				int ind = overlayToUse.size() / 2;
				mapControl.setCenter(overlayToUse.getItem(ind).getPoint());
			}
			animateToRealtimeSpot = false;
		}
		realtimeButtonSelected();
	}

	/**
	 * Set in onStart and cleared after the first vehicle draw; each new fetch task captures its
	 * value when created.
	 */
	private boolean resetZoomForVehicles = false;

	/**
	 * Empties the map's overlay list, including the my-location overlay, and the items of every
	 * reusable overlay; the final clear() leaves the list empty whatever the loop removed. A new
	 * gesture overlay tied to stopsOverlay is added back, and callers re-add the overlays they
	 * draw.
	 */
	private void cleanAllOverlays(){
		for(int j=0; j<mapOverlays.size(); j++){
			mapOverlays.remove(j);
		}
		mapOverlays.clear();
		stopsOverlay.deleteAllStops();
		targetStopOverlay.deleteAllStops();

		leftOverlay.deleteAllStops();
		rightOverlay.deleteAllStops();
		upOverlay.deleteAllStops();
		downOverlay.deleteAllStops();

		MapGestureDetectorOverlay mapGestureDetectorOverlay = new MapGestureDetectorOverlay(new MyOnGestureListener(this, mapView, stopsOverlay));
		mapOverlays.add(mapGestureDetectorOverlay);
	}

	/**
	 * ArrayAdapter of strings that also keeps its own reference to the backing list.
	 */
	private class RouteAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public RouteAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
	}

	/**
	 * Fetches vehicle positions off the UI thread and draws them; the rezoom value is fixed when
	 * the task is built.
	 */
	private class GetRealtimeVehicles extends AsyncTask<Void, Void, Void> {
		boolean success = false;
		private boolean rezoom = false;

		public GetRealtimeVehicles(boolean rezoom){
			this.rezoom = rezoom;
		}

		@Override
		protected void onPreExecute() {
			showPB();
			vehicles = null;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Needs a route and a direction; otherwise real-time is turned off and nothing is
			// fetched.
			if(selectedRoute != null && currDirection.compareTo("nodir")!= 0){
				Vector<String> routeTags = new Vector<String>();
				String routeSelectedBoolean = selectedRoute.getTag().trim(); 
				routeTags.add(routeSelectedBoolean);
				// When the target stop is on the selected route, routes returned for that stop ID
				// are added so their vehicles are fetched as well.
				if(tarStop != null && selectedRoute != null && tarStop.getRouteTag().equals(selectedRoute.getTag())){
					//add stops 
					String stopIDSelected = tarStop.getStopId();
					//build the set of routes. 
					routeTags.addAll(Util.dh.selectRoutesOnStopID(stopIDSelected, routeSelectedBoolean));	
				}

				// The direction is read from the checked radio at fetch time rather than from
				// currDirection.
				String dir = getCurrDirection();
				//try twice, waiting briefly after a failure
				int attempts = 2;
				// If the first call throws, the thread sleeps 500 ms and tries once more; if both
				// throw, success stays false and onPostExecute shows the error toast.
				for(int j=0; j< attempts; j++){
					try {
						vehicles = Util.getVehicleLocations(routeTags, dir);
						success = true;
						isRealTime = true;
						break;
					} catch (Exception e) {
						isRealTime = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
						}
					}
				}
			}else{
				isRealTime = false;
			}
			//nothing to do
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// isRealTime was set by doInBackground; a run that never fetched, because there was no
			// route or direction, ends without a toast.
			if(isRealTime){
				drawVehicles(rezoom);
			} else if(!success && selectedRoute != null && currDirection.compareTo("nodir") != 0){
				showErrorLoadingRealtime();
			}
			hidePB();
		}
	}

	/**
	 * Both location helpers check for null before touching the overlay.
	 */
	private void disableLocationWork(){
		if(myLocationOverlay!=null)
			myLocationOverlay.disableMyLocation();
	}

	private void enableLocationWork(){
		if(myLocationOverlay!=null)
			myLocationOverlay.enableMyLocation();
	}

	/**
	 * Stops polling and saves the real-time flag so openRouteToDisplay restores vehicle mode on
	 * the next resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopRepeatingTask();
		Util.UTIL_INSTANCE.setRealTime(isRealTime);
		disableLocationWork();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopRepeatingTask();
		Util.UTIL_INSTANCE.setRealTime(isRealTime);
		disableLocationWork();
		removeFilter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopRepeatingTask();
		disableLocationWork();
		removeFilter();
	}

	/**
	 * Once either flag is true it stays true for the life of the activity, and later checks skip
	 * ConnectivityManager.
	 */
	boolean HaveConnectedWifi = false;
	boolean HaveConnectedMobile = false;

	/**
	 * Scans every network reported by ConnectivityManager for a connected WIFI or MOBILE type and
	 * caches what it finds.
	 */
	private boolean HaveNetworkConnection() {
		if(HaveConnectedWifi || HaveConnectedMobile)
			return true; //already have connection, don't redo this. 
		boolean netConn = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		if(HaveConnectedWifi || HaveConnectedMobile){
			//do nothing
		}else{
			netConn = false;
		}

		return netConn;
	}
	/**
	 * Starts a nearby-stops search for the given location, marked as accurate so no accuracy
	 * warning is added.
	 */
	public void findNearbyStops(Location location){
		Util.executeAsyncTask(new GetNearbyStops(MapsActivity.this, location, true), new Void[0]); 

	}

	/**
	 * builds a dialog (window) prompt that alerts the user of a long press
	 * feature that on the map
	 */
	private void buildAlertFindStopsByLongPress(final Context context) {
		// The "Don't show this again" choice is stored here, so the tip is skipped on later
		// creations; "Remind me later" stores nothing, so it returns on the next one. It is also
		// skipped while real-time mode is on.
		final SharedPreferences settings = context.getSharedPreferences(Constants.APP_PACKAGE_CURRENT+"_preferences", MODE_PRIVATE);
		boolean shownTip = settings.getBoolean(SHOWN_FIND_STOPS_BY_LONG_PRESS_TIP, false);

		if(!isRealTime && !shownTip){
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final String msg = "<b>Long press</b> anywhere on the map to find <b>nearby</b> stops.";
			builder.setTitle("Map Tip");
			builder.setCancelable(true);
			builder.setIcon(R.drawable.longpress);
			builder.setMessage(Html.fromHtml(msg))
			.setPositiveButton("Don't show this again",
					new DialogInterface.OnClickListener() {
				public void onClick(
						final DialogInterface dialog,
						final int id) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(SHOWN_FIND_STOPS_BY_LONG_PRESS_TIP, true);
					editor.commit();
				}

			}).setNegativeButton("Remind me later",
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int id) {
					//continue without doing anything
				}
			});

			final AlertDialog alert = builder.create();
			alert.show();

		}
	}

}
