/*
 * Drives a transit search screen where the user picks a route, then a direction, then a stop
 * through three filterable list dialogs, or gets a stop from a location search, another tab or the
 * saved stop history. The screen then polls arrival predictions for that stop. Each level of the
 * selection is kept as a display string plus an object. resetSelectedItems clears these in
 * cascade, and updateGUIStatus turns them into button states, caption colours and icon alphas. A
 * Handler loop re-runs m_statusChecker every m_interval milliseconds while a stop is shown, and it
 * is stopped on pause, stop, destroy and whenever the stop is cleared. A quick-action popup adds
 * nearest stop, stop-ID search, route re-download, SMS, sharing, schedules and a
 * destination-arrival flow, which caches a destination and vehicle on the shared application
 * object.
 */
package opl.tnt.donate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.location.LocationNotifier;
import opl.tnt.donate.location.LocationSettingsHelper;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.nearby.GeoCoordinate;
import opl.tnt.donate.quickaction.ActionItem;
import opl.tnt.donate.quickaction.QuickAction;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.AppRater;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.NoEntriesDBException;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.SmsSender;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.ViewTTCSite;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncAsyncTask;
import opl.tnt.donate.util.ttcchecker.CheckDataRoutine;
import opl.tnt.donate.util.ttcchecker.CheckRoutesTask;

/**
 * Runs as a child activity of a TextTCApp parent, which provides tab switching and location
 * requests. It registers itself as a LocationNotifier listener only while it waits for a fresh
 * fix.
 */
@SuppressLint({"InlinedApi", "NewApi"})
@SuppressWarnings("deprecation")
public class Find extends Activity implements LocationNotifier.LocationListener {
    // Created in onCreate and never put in the layout. It is passed to each prediction task and is
    // read back by the share action.
    private TextView lastPred;
    private TextView dialogPredictionDate;
    private TextView dialogPredictionTimes;
    // Routes loaded from the database. The data-sync receiver sets this back to null so that
    // refreshData or getArrayRoutes loads them again.
    private List<Route> objRoutes = null;
    // Display strings for the route dialog, index-aligned with objRoutes but cut to at most 23
    // characters each.
    private String[] strRoutes = null;
    private ArrayAdapter<String> adapterRoutes = null;
    private Route selectedRoute = null;
    private Button btnChoseRoute = null;
    // strSelectedRoute holds only the route tag taken from a list entry. strSelectedRouteRaw holds
    // the full entry text and is the one the route list highlights in yellow.
    private String strSelectedRoute = "", strSelectedRouteRaw = "";
    // Directions of the selected route, rebuilt by every getArrayDirections call. In detailed mode
    // its order matches strDirections.
    private List<Direction> objDirections = null;
    private String[] strDirections = null;
    private ArrayAdapter<String> adapterDirections = null;
    private String strSelectedDirection = "";
    private Direction selectedDirection = null;
    private Button btnChoseDirection;
    // Stop objects of the current direction, refreshed by getArrayStops. Stop lookups by display
    // text and the destination list both read from it.
    private List<Stop> objStops = null;
    private String[] strStops = null;
    // Both the stop dialog and the destination dialog reassign adapterStops, so
    // filterTextWatcherStops filters whichever list was built last.
    private ArrayAdapter<String> adapterStops = null, adapterStopsFilteredForFuture = null;
    private Button btnChoseStop = null;
    private String strSelectedStop = "";
    private Stop selectedStop = null; //This is the stop selected via CHOOSE STOPS dir
    // Destination picked in the arrival flow. GetClosestVehicle and the vehicle-ID prompt read it
    // when they cache the trip and show the arrival dialog.
    private Stop destinationStop = null;
    private Button btnSetTimer = null;
    private Button btnAddFav;
    // Working stop for updateUIWhenGivenStop. GetClosestStop overwrites it from its worker thread
    // before the UI update runs.
    Stop closestStop = null;
    private boolean mainThreadDisable = false;
    private int currIndexOfSelectStop = 0;
    private String currDirection = null;
    private int curIndexOfSelectedRoute = 0, currIndexOfSelectedStop = 0;
    // EditTexts of the most recently built dialogs. addFilter and removeFilter attach and detach
    // the watchers on them across resume and pause.
    private EditText filterTextRoute = null, filterTextDir = null, filterTextStop = null;
    private ProgressBar pb = null;
    // Prediction quick view. It shows a placeholder caption when no stop is selected and is handed
    // to the prediction task while polling.
    private TextView btnPredictionQuickView = null;

    private static final long JUNE_20_2014 = 1403236800000L;
    private static final String TAG = "Find";

    //TEXT CONSTANTS
    private static final CharSequence SELECT_STOP = Html.fromHtml("<b>Select Stop</b>");
    // Together with SELECT_STOP, these captions are put back by resetSelectedItems when a level of
    // the selection is cleared.
    private static final CharSequence SELECT_DIR = Html.fromHtml("<b>Select Direction</b>");
    private static final CharSequence SELECT_ROUTE = Html.fromHtml("<b>Select Route</b>");
    // Shown in the quick view whenever updateGUIStatus finds no selected stop.
    private static final CharSequence TXT_ARRIVAL_TIME_NOT_ACTICE = Html
            .fromHtml("Arrival Times <small><br>(min:sec)</small>");
    private static final CharSequence TXT_FINDING_TIMES = Html.fromHtml(" ... "); //only for first time
    public static Prediction p = null;

    // --general user preference booleans--
    private static boolean IS_DIRECTION_SIMPLIFIED = false;

    // --tab (ie. activity number) relative to the other tab activities--
    private static final int TAB_INDEX = 1;

    // --alpha values for enabled/disabled buttons--
    static final int OPAQUE = 255;
    // Background and icon alpha values out of 255 used by updateGUIStatus. The value 50 leaves
    // disabled controls faintly visible.
    static final int TRANSPARENT = 50;

    private Context context;

    private PreferencesUtil prefUtil;

    private final static String specialAnnouncementTag = "SpecialAnnoucement";

    //QUICK ACTION RELATED
    ActionItem actionUpdateRoute, actionSearchByStopId, actionViewOnWatch;
    ActionItem findNearestStop, sendTextAction, shareInfoAction, schedAction,
            seeFutureAction;
    private QuickAction quickAction;
    // These IDs identify items in the click listener. They do not follow the order in which
    // makeActionBar adds the items to the popup.
    private final static int ID_QACTION_NEAREST_STOP = 1;
    private final static int ID_QACTION_UPDATE_ROUTE = 3;
    private final static int ID_QACTION_SEARCH_BY_STOP_ID = 2;
    private final static int ID_QACTION_SEND_TEXT = 4;
    private final static int ID_QACTION_SHARE_INFO = 6;
    private final static int ID_QACTION_SCHEDULE = 5;
    private final static int ID_QACTION_SEE_FUTURE = 7;
    private static final int ID_QACTION_VIEW_ON_WATCH = 8;

    // Icons created in makeActionBar. updateGUIStatus changes the alpha of several of them, so
    // makeActionBar has to run before it.
    private Drawable imgSendText = null, imgFindMyLocal = null,
            imgShareInfo = null, imgScheduling = null, imgLookAhead = null,
            imgViewOnWatch = null, imgUpdateRoute = null, imgSearchByStopId = null;
    private LocationApplicationManager locationApplicationManager;
    private LocationSettingsHelper locationSettingsHelper;
    private RemoteAppConfig remoteAppConfig;
    // Set by getLocation and read when the fix arrives. True sends the fix to the nearest-stop
    // search, false sends it to the vehicle search.
    private boolean isLookingForStop = false;

    // Action this activity listens for. Receiving it clears the selection and drops the cached
    // routes.
    public static final String DATA_SYNC_COMPLETE_BROADCAST_ACTION = "com.opl.transitnow.DATA_SYNC_COMPLETE";

    public static final String TRANSIT_NOW_2_APP_PACKAGE_NAME = "com.opl.transitnow";

    // Posts m_statusChecker. m_interval is its delay in milliseconds, so predictions refresh every
    // 11 seconds.
    private Handler m_handler;
    private int m_interval = 11000;
    // Counts refreshes toward the next ad attempt. It is reset on resume, after a stop is picked
    // and after every fourth counted refresh.
    private int countRefreshPrediction = 0;
    // Set to false on each resume, so the first refresh afterwards runs the data checker once and
    // then sets it to true.
    private boolean runDataChecker = false;

    // --app wide shared instances--
    private SharedResources sharedResources;
    // Static, so only one route-data alert is up at a time. Every exit path of that dialog sets it
    // back to false so a later failure can alert again.
    private static boolean SHOWING_CORRUPT_DB_MSG = false;

    // Same parent object as ttcApp, cast again on each resume. It is used to request locations and
    // to check whether this activity is the current tab.
    private TextTCApp textTCApp;

    private BroadcastReceiver dataSyncBroadCastReceiver;

    // Order matters here. A stop handed over by another tab replaces the current one and is used
    // only once, the UI is rebuilt from it, then routes and button states are refreshed, and
    // finally the filter watchers are reattached to the dialog fields.
    @Override
    protected void onResume() {
        super.onResume();
        countRefreshPrediction = 0; //reset
        // Both parent references are re-read on every resume. getLocation and onNewLocationFound
        // depend on them.
        ttcApp = (TextTCApp) this.getParent();
        textTCApp = (TextTCApp) this.getParent();

        //this block of code is what drives the communication between Nearby.java and Find.java
        {
            Stop stopToFind = Util.UTIL_INSTANCE.getSelectedStopToFind(); //static variable
            if (stopToFind != null) {
                selectedStop = stopToFind;
                // Clearing the handoff stops a later resume from reapplying the same stop over a
                // newer choice.
                Util.UTIL_INSTANCE.setSelectedStopToFind(null);
            }

            // This also runs for the stop restored from history in onCreate, so the last stop
            // comes back with predictions when the screen starts.
            if (selectedStop != null) {
                updateUIWhenGivenStop(selectedStop);
            }
        }
        // Reloads routes if the data-sync receiver dropped them, and updates the favourite icon
        // for the current stop.
        refreshData();
        updateGUIStatus();
        loadPrefs(); //Important to load prefs here as well, in case of changes by user
        // --for AutoComplete menus to work--
        addFilter();

        Util.trackTab(sharedResources, TAB_INDEX);

        if (!Constants.IS_PRO) {
            //SHOW DIALOG FOR SPECIAL ANNOUNCEMENT
            doSpecialAnnouncement();
        }

        // Lets the next status-check run call runDataChecker once for this resume.
        runDataChecker = false;
    }

    // Called after a route download finishes. If the last saved stop is on that route, its
    // predictions come back. Otherwise only the route is selected, and direction and stop are
    // cleared with mode 2.
    @SuppressLint("NewApi")
    public void onFinishUpdatingRoute(String routeTag) {

        // The stop history is used here because updateRoute cleared the whole selection before the
        // download started.
        selectedStop = StopHistoryController.openLastStop(this);

        if (selectedStop != null && selectedStop.getRouteTag().equals(routeTag)) {
            //show prediction
            updateUIWhenGivenStop(selectedStop);
        } else {
            try {
                this.selectedRoute = findRouteBasedOnTag(routeTag);
                if (this.selectedRoute != null && this.selectedRoute.getTag() != null) {
                    //selectedRoute is not null
                    //update UI!
                    this.btnChoseRoute.setText(this.selectedRoute.toString());
                    this.strSelectedRoute = this.selectedRoute.getTag();
                    // Mode 2 clears direction and stop, so the user picks them again from the
                    // refreshed route data.
                    resetSelectedItems(2);
                    updateGUIStatus();

                }
            } catch (Exception e) {
                Log.e("TNTLOG", "Problem last route from an update");
            }
        }
    }

    // sharedResources.tabTracker is a stack of visited tab indexes. With two or more entries, back
    // removes the current one and switches to the previous tab: for example [0, 1] becomes [0] and
    // tab 0 is shown. With fewer entries, the last one is removed and the activity finishes, first
    // maybe showing an ad when not IS_PRO.
    @Override
    public void onBackPressed() {
        try {
            if (sharedResources.tabTracker != null
                    && sharedResources.tabTracker.size() >= 2) {
                sharedResources.tabTracker
                        .remove(sharedResources.tabTracker.size() - 1);
                ((TextTCApp) getParent()).switchTab(sharedResources.tabTracker
                        .get(sharedResources.tabTracker.size() - 1));
            } else {
                if (sharedResources.tabTracker.size() > 0) {
                    sharedResources.tabTracker
                            .remove(sharedResources.tabTracker.size() - 1);
                }
                if (!Constants.IS_PRO) {
                    Util.MaybeShowAdmobAd(this);
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            // Any failure, such as a null tracker, still falls back to the default back behaviour,
            // and each error is reported.
            CrashReporter.report(e);
            try {
                super.onBackPressed();
            } catch (Exception e1) {
                CrashReporter.report(e1);
            }
        }
    }

    @Override
    protected void onStart() {
        // Preferences load before onResume, so updateUIWhenGivenStop sees the current direction
        // mode.
        super.onStart();
        loadPrefs();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below. makeActionBar must also run
        // before the first updateGUIStatus in onResume, because that call changes the alpha of its
        // icons.
        super.onCreate(savedInstanceState);
        ttcApp = (TextTCApp) this.getParent();
        sharedResources = (SharedResources) getApplicationContext();

        m_handler = new Handler();

        loadPrefs();

        // Off-screen holder for the last prediction text, shared by the prediction task and the
        // share action.
        lastPred = new TextView(this);
        setContentView(R.layout.find);

        btnChoseRoute = (Button) findViewById(R.id.btnChoseRoute);
        btnChoseDirection = (Button) findViewById(R.id.btnChoseDirections);
        btnChoseStop = (Button) findViewById(R.id.btnChoseStopss);
        btnSetTimer = (Button) findViewById(R.id.button_find_timer);
        pb = (ProgressBar) findViewById(R.id.progressBarFind);
        // The progress bar stays hidden until a stop is shown and polling starts.
        hidePB();//first time app is loaded
        btnPredictionQuickView = (TextView) findViewById(R.id.txtPrediction_Find);
        remoteAppConfig = new RemoteAppConfig();
        locationSettingsHelper = new LocationSettingsHelper(this);
        // Loads routes now, because every tag lookup iterates objRoutes.
        refreshData();

        // A cached location is only available from a SharedResources application. Without one,
        // getLocation always waits for a fresh fix.
        if (getApplication() instanceof SharedResources) {
            locationApplicationManager = ((SharedResources) getApplication())
                    .getLocationApplicationManager();
        }

        context = this;

        makeActionBar();

        final Button btnQuickAction = (Button) findViewById(R.id.button_find_qaction);
        btnQuickAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.show(v);
            }
        });

        AppRater.app_launched(this);

        // read the last selected selectedStop from database
        selectedStop = StopHistoryController.openLastStop(this);

        // Registered here and unregistered in onDestroy, so sync broadcasts reach the activity for
        // its whole lifetime.
        dataSyncBroadCastReceiver = new DataSyncBroadCastReceiver();
        registerDataSyncCompleteReceiver();
    }

    // Runs the nearest-stop search for a fix. GetClosestStop then fills the route, direction and
    // stop buttons.
    private void handleFindNearbyStops(Location location) {
        Util.executeAsyncTask(
                new GetClosestStop(true, location), new Void[]{});
    }

    // Searches vehicles only on the selected stop's route and direction. Without a selected stop,
    // the fix is dropped.
    private void handleVehicleSearch(Location location) {
        if (this.selectedStop == null) {
            return;
        }
        Vector<String> route = new Vector<>();
        route.add(this.selectedStop.getRouteTag());
        Util.executeAsyncTask(new GetClosestVehicle(location, this.selectedStop.getDirection(), route), new Void[]{});
    }

    // Re-run before each dialog and on start and resume, so the static direction-mode flag follows
    // changes made in Preferences or by the direction dialog's mode buttons.
    private void loadPrefs() {
        prefUtil = PreferencesUtil.instance(this.getBaseContext());
        prefUtil.setupPrefs(this);
        IS_DIRECTION_SIMPLIFIED = PreferencesUtil.getLstDirectionMode()
                .equals("simple");
    }

    private void hidePB() {
        pb.setVisibility(View.GONE);
    }

    private void showPB() {
        pb.setVisibility(View.VISIBLE);
    }

    protected double lat;
    protected double lon;

    // Needs both location permission and enabled location; otherwise it only shows a toast. A
    // cached fix is used at once. Otherwise the activity listens for the next fix, which arrives
    // in onNewLocationFound.
    private void getLocation(boolean lookingForStop) {
        locationSettingsHelper.checkLocationSettings();

        if (!LocationSettingsHelper.isLocationPermissionsGranted(this) ||
                !LocationSettingsHelper.isLocationEnabled(this)) {
            Toast.makeText(this, "Ensure location services is enabled and permissions granted.", Toast.LENGTH_LONG).show();
            return;
        }
        isLookingForStop = lookingForStop;
        Location location = null;
        if (locationApplicationManager != null) {
            location = locationApplicationManager.getLocation();
        }

        // The listener registration made here is undone in onPause.
        if (location == null) {
            //listens to new location
            ttcApp.getLocationUtil().getNotifier().register(this);
            //requests new location. only if CURRENTTabActivity
            textTCApp.getLocationUtil().requestLocation();
            Toast.makeText(this, "Searching for your location...", Toast.LENGTH_LONG).show();
        } else {
            onNewLocationFound(location);
        }
    }

    // Routes load only when objRoutes is null. An empty database raises NoEntriesDBException,
    // which shows the message and the route-data alert and leaves objRoutes null for the next
    // attempt.
    private void refreshData() {
        //load routes from db
        if (objRoutes == null) {
            try {
                DataHelper.initIfRequired(this);
                objRoutes = Util.dh.selectAllRoutes();
            } catch (NoEntriesDBException e) {
                Util.showNoEntryMsg(e.toString(), this);
                buildAlertMessageRouteDataCorrupt(this);
            }
        }
        checkIfStopIsFav();
    }

    // Derives every enabled state, alpha and caption colour from the selection fields, so it is
    // called after each change to them. The direction button needs a route, and the stop button
    // also needs a direction.
    private void updateGUIStatus() {
        // --enable direction button if route selected--
        if (Util.IsNullOrEmpty(strSelectedRoute)) {
            btnChoseStop.setEnabled(false);
            btnChoseDirection.setEnabled(false);
        } else {
            btnChoseStop.setEnabled(true);
            btnChoseDirection.setEnabled(true);
        }
        // --enable stop button if direction selected--
        if (Util.IsNullOrEmpty(strSelectedDirection)) {
            btnChoseStop.setEnabled(false);
        } else {
            btnChoseStop.setEnabled(true);
        }
        // --add stop button--
        btnAddFav = (Button) findViewById(R.id.button_add_to_favs);
        // --send data button--
        final Button btnSend = (Button) findViewById(R.id.button_find_send_data);
        // --plot map button--
        final Button btnPlotMap = (Button) findViewById(R.id.button_find_plot_map);

        // Every stop-dependent button and action icon follows selectedStop. They are OPAQUE with a
        // stop and TRANSPARENT without one.
        if (this.btnAddFav != null) {
            if (selectedStop != null) {
                this.btnAddFav.setEnabled(true);
                btnAddFav.getBackground().setAlpha(OPAQUE);
                btnSetTimer.setEnabled(true);
                btnSetTimer.getBackground().setAlpha(OPAQUE);
                btnSend.setEnabled(true);
                btnSend.getBackground().setAlpha(OPAQUE);
                this.imgSendText.setAlpha(OPAQUE);
                this.imgShareInfo.setAlpha(OPAQUE);
                this.imgLookAhead.setAlpha(OPAQUE);
                this.imgViewOnWatch.setAlpha(OPAQUE);
            } else {
                this.btnAddFav.setEnabled(false); // --disables selectedStop button--
                btnAddFav.getBackground().setAlpha(TRANSPARENT);
                // A running timer keeps the timer button usable so that it can be cancelled
                // without a selected stop.
                if (Util.getInstance().getIntent() == null) {
                    btnSetTimer.setEnabled(false);
                    btnSetTimer.getBackground().setAlpha(TRANSPARENT);
                }
                btnSend.setEnabled(false);
                btnSend.getBackground().setAlpha(TRANSPARENT);
                hidePB();//once selectedStop is removed
                btnPredictionQuickView.setText(TXT_ARRIVAL_TIME_NOT_ACTICE);
                this.imgSendText.setAlpha(TRANSPARENT);
                this.imgShareInfo.setAlpha(TRANSPARENT);
                this.imgLookAhead.setAlpha(TRANSPARENT);
                this.imgViewOnWatch.setAlpha(TRANSPARENT);
            }
        }

        // --show ready to select DIR button--
        if (Util.IsNullOrEmpty(strSelectedRoute) && (selectedDirection == null)
                && (selectedStop == null)) {
            btnChoseDirection.setTextColor(Color.GRAY);
            btnChoseStop.setTextColor(Color.GRAY);
            btnChoseRoute.setTextColor(Color.YELLOW);
            btnPredictionQuickView.setTextColor(Color.GRAY);
            // --show ready to select stop--
        } else if ((selectedStop == null)
                && (!Util.IsNullOrEmpty(strSelectedRoute))
                && (selectedDirection == null)) {
            btnChoseStop.setTextColor(Color.GRAY);
            btnChoseDirection.setTextColor(Color.YELLOW);
            btnChoseRoute.setTextColor(Color.WHITE);
            btnPredictionQuickView.setTextColor(Color.GRAY);
        } else if ((selectedStop == null)
                && (!Util.IsNullOrEmpty(strSelectedRoute))
                && (selectedDirection != null)) {
            btnChoseDirection.setTextColor(Color.WHITE);
            btnChoseStop.setTextColor(Color.YELLOW);
            btnChoseRoute.setTextColor(Color.WHITE);
            btnPredictionQuickView.setTextColor(Color.GRAY);
        } else { // --reset colours--
            btnChoseDirection.setTextColor(Color.WHITE);
            btnChoseStop.setTextColor(Color.WHITE);
            btnChoseRoute.setTextColor(Color.WHITE);
            btnPredictionQuickView.setTextColor(Color.WHITE);
            btnPredictionQuickView.setText(TXT_FINDING_TIMES);
        }
        // Map and schedule need only a direction, not a stop.
        if (selectedDirection != null) {
            btnPlotMap.setEnabled(true);
            btnPlotMap.getBackground().setAlpha(OPAQUE);
            this.imgScheduling.setAlpha(OPAQUE);
        } else {
            btnPlotMap.setEnabled(false);
            btnPlotMap.getBackground().setAlpha(TRANSPARENT);
            this.imgScheduling.setAlpha(TRANSPARENT);
        }
        // Runs last so that a running timer can override the disabled timer state set above.
        refreshTimerBtn();
    }

    // Util's timer intent decides the icon. With no intent the timer icon is shown. With a running
    // timer the cancel icon is shown and the button is forced enabled and opaque.
    private void refreshTimerBtn() {
        if (btnSetTimer != null) {
            if (Util.UTIL_INSTANCE.getIntent() == null) {
                btnSetTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer));
            } else {
                btnSetTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.cancel_timer));
                btnSetTimer.setEnabled(true);
                btnSetTimer.getBackground().setAlpha(OPAQUE);
            }
        }
    }

    /*
     * Shows whether the selectedStop is already a favourite
     */
    private void checkIfStopIsFav() {
        // Swaps the add-favourite background: the yellow icon when the stop is already a
        // favourite, the white one otherwise. With no stop, the icon is left as it is.
        if (selectedStop != null) {
            this.btnAddFav = (Button) findViewById(R.id.button_add_to_favs);
            if (Util.dh.isFavourited(selectedStop)) {
                Drawable myDrawable = getResources().getDrawable(
                        R.drawable.addstopyellow);
                btnAddFav.setBackgroundDrawable(myDrawable);
            } else {
                Drawable myDrawable = getResources().getDrawable(
                        R.drawable.addstopwhite);
                btnAddFav.setBackgroundDrawable(myDrawable);
            }
        }
    }

    // Sends a text request for the stop's trimmed ID. It does nothing without a stop.
    public void sendSMS(@SuppressWarnings("unused") View view) {
        if (selectedStop != null) {
            SmsSender.sendSmsForPredictions(this, selectedStop.getStopId().trim());
        }
    }

    /*
     * Adds the selectedStop to the favourites
     */
    public void addToFav(@SuppressWarnings("unused") View view) {
        // refreshData afterwards re-checks the favourite state so the button icon matches.
        if (selectedStop != null) {
            this.btnAddFav = (Button) findViewById(R.id.button_add_to_favs);
            Util.addFavouriteWithPrompt(true, this, selectedStop, this.btnAddFav);
            refreshData();
        }

    }

    // Builds the quick-action popup shown by the bottom button. Items appear in the order they are
    // added, while the listener dispatches on actionId, so reordering the additions does not
    // change what each item does.
    private void makeActionBar() {
        this.imgFindMyLocal = getResources().getDrawable(
                R.drawable.find_my_location_small);
        this.imgShareInfo = getResources().getDrawable(R.drawable.share);
        this.imgSendText = getResources()
                .getDrawable(R.drawable.sendnormal_small);
        this.imgScheduling = getResources().getDrawable(
                R.drawable.ttc_scheduling_action);
        this.imgLookAhead = getResources().getDrawable(
                R.drawable.are_we_there_yet);
        this.imgViewOnWatch = getResources().getDrawable(
                R.drawable.ic_watch_white);
        this.imgSearchByStopId = getResources().getDrawable(
                R.drawable.ic_search_id);
        this.imgUpdateRoute = getResources().getDrawable(
                R.drawable.ic_action_download);
        // --action items--
        sendTextAction = new ActionItem(ID_QACTION_SEND_TEXT,
                "Predictions by Text", this.imgSendText);
        findNearestStop = new ActionItem(ID_QACTION_NEAREST_STOP,
                "Nearest Stop", imgFindMyLocal);
        actionSearchByStopId = new ActionItem(ID_QACTION_SEARCH_BY_STOP_ID,
                "Search by ID", this.imgSearchByStopId);
        actionUpdateRoute = new ActionItem(ID_QACTION_UPDATE_ROUTE,
                "Update Route", this.imgUpdateRoute);
        shareInfoAction = new ActionItem(ID_QACTION_SHARE_INFO,
                "Share Prediction", this.imgShareInfo);
        schedAction = new ActionItem(ID_QACTION_SCHEDULE, "Static Schedule",
                this.imgScheduling);
        this.seeFutureAction = new ActionItem(ID_QACTION_SEE_FUTURE, "Destination Arrival", this.imgLookAhead);
        this.actionViewOnWatch = new ActionItem(ID_QACTION_VIEW_ON_WATCH, "View on Watch", this.imgViewOnWatch);

        quickAction = new QuickAction(this, 1);
        quickAction.addActionItem(actionViewOnWatch);
        quickAction.addActionItem(findNearestStop);
        quickAction.addActionItem(actionSearchByStopId);
        quickAction.addActionItem(actionUpdateRoute);
        this.quickAction.addActionItem(seeFutureAction);
        quickAction.addActionItem(sendTextAction);
        quickAction.addActionItem(schedAction);
        quickAction.addActionItem(shareInfoAction);
        // --set listener for action item clicked--
        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        // --here we can filter which action item was clicked with pos or actionId
                        // parameter--
                        if (actionId == ID_QACTION_NEAREST_STOP) {
                            // true marks the fix for the nearest-stop search rather than the
                            // vehicle search.
                            getLocation(true);
                        } else if (actionId == ID_QACTION_SEND_TEXT) {
                            sendSMS(null);
                        } else if (actionId == ID_QACTION_SHARE_INFO) {
                            // Shares the text last put into lastPred for the selected stop.
                            Util.sendStopInfo(ttcApp, selectedStop, lastPred
                                    .getText().toString());
                        } else if (actionId == ID_QACTION_SCHEDULE) {
                            ViewTTCSite.viewSchedules(ttcApp, strSelectedRoute,
                                    selectedDirection);
                        } else if (actionId == ID_QACTION_SEE_FUTURE) {
                            seeFuture();
                        } else if (actionId == ID_QACTION_SEARCH_BY_STOP_ID) {
                            getStopID();
                        } else if (actionId == ID_QACTION_UPDATE_ROUTE) {
                            confirmUpdateRoute();
                        } else if (actionId == ID_QACTION_VIEW_ON_WATCH) {
                            // The tip dialog appears only until 'Do not show this again' is
                            // pressed. The store page opens either way.
                            showViewOnWatchTip();
                            viewOnWatch();
                        }

                    }
                });

        // --set listener for on dismiss event. this listener will
        // be called only if QuickAction dialog was dismissed
        // by clicking the area outside the dialog.
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    protected void showViewOnWatchTip() {
        // The dialog is shown only while the stored long-press monitor tip flag is unset.
        if (!PreferencesUtil.isShownLongPressMonitorTip()) {
            showDialogAboutWatch();
        }
    }

    private void showDialogAboutWatch() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Get the new Transit Now app!");
        alertDialog.setMessage(Html
                .fromHtml("To get native Wear OS support, please switch to the new Transit Now app!"));

        // This button sets the flag that showViewOnWatchTip checks, so the dialog stops appearing.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Do not show this again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        prefUtil.editShownLongPressMonitorTip(true);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "Get new Transit Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        openWatchAppOnGooglePlay();
                    }
                });

        alertDialog.show();
    }


    protected void openWatchAppOnGooglePlay() {

        NewAppSuggester.goToNewAppPlayStore(this);
    }

    protected void viewOnWatch() {
        openWatchAppOnGooglePlay();
    }

    /**
     * Only starts an activity if a stop was selected earlier
     */
    private void seeFuture() {
        // A cached destination and vehicle are reused only when they match the selected stop's
        // route tag and direction. For example, after switching to the opposite direction, the
        // destination dialog opens instead.
        if (selectedStop != null) {
            boolean canCacheExist = this.sharedResources != null && this.sharedResources.destStop != null && this.sharedResources.vID != null;
            if (canCacheExist
                    && this.sharedResources.destStop.getRouteTag().equals(selectedStop.getRouteTag())
                    && this.sharedResources.destStop.getDirection().equals(selectedStop.getDirection())) {
                //reuse
                showWhenUserWillArrive(this.sharedResources.vID, this.sharedResources.destStop);
                Toast.makeText(this, "Using previously chosen destination stop.", Toast.LENGTH_SHORT).show();
            } else {
                //choose new
                makeChooseStopsForFutureDialog(this, filterTextWatcherStops, this.selectedDirection);

            }
        } else {
            Toast.makeText(this, "Find a stop first.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds a alert dialog to inform users that updating the route might fix any
     * problems that they may be having.
     * @param context
     */
    public void buildAlertMessageRouteDataCorrupt(final Context context) {
        // Keeps alerts from stacking when several loads fail in a row.
        if (SHOWING_CORRUPT_DB_MSG) {
            return;
        }

        CorruptDataDialog.reportNonFatalCrash();

        CrashReporter.log("buildAlertMessageRouteDataCorrupt");

        SHOWING_CORRUPT_DB_MSG = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Update Routes");
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("Looks like your route data is out of sync."
                + " Please update your route data or ensure you are on the latest version of this app.\n\n"
                + "We recommend switching to the new Transit Now app on the Google Play Store for the best experience!\n\n"
        		+ "Tap outside this dialog or back button to ignore this message.");

        // The button label recommends syncing only when the bundled database can be copied back.
        // The restore button is offered under the same condition.
        String syncLatest = "Sync latest";
        if (CopyPremadeAndSyncAsyncTask.canRunCopyPremade()) {
            syncLatest += " (recommended)";
        }
        builder.setNegativeButton(syncLatest,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Favourites are saved first, and the result chooses the warning text of
                        // the confirmation dialog.
                        boolean saveFavs = Util.saveFavs(Find.this);
                        SHOWING_CORRUPT_DB_MSG = false;
                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_sync_new");
                        AlertDialog.Builder warnBuilder = new AlertDialog.Builder(Find.this);
                        warnBuilder.setTitle("Sync Routes")
                                .setMessage(saveFavs ? "Syncing route data can take a couple minutes. Your " +
                                        "favourites will be backed up to local storage. Would you like " +
                                        "to proceed?" : "Saving your favourites prior to syncing route data is recommended"
                                        + " in case you quit the app too early during the sync.\n\nDo you still want to continue"
                                        + " with data sync?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                SHOWING_CORRUPT_DB_MSG = false;
                                                dialog.dismiss();
                                                // Deletes the route database and downloads it again.
                                                // The flag was already cleared, so later failures
                                                // can show a new alert.
                                                DatabaseManager.deleteAndReDownloadNextBusDBForUI(Find.this);
                                            }
                                        }).setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });
        if (CopyPremadeAndSyncAsyncTask.canRunCopyPremade()) {
            builder.setPositiveButton("Restore original",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SHOWING_CORRUPT_DB_MSG = false;
                            try {
                                // Both Error and Exception are caught around the copy, and each
                                // ends in a toast and a crash report.
                                Util.copyPremadeDB();

                                // Sends the sync-complete broadcast. This activity's own receiver
                                // turns it into a cleared selection and reloaded routes.
                                DataSyncProcessor.broadcastDataSyncComplete(Find.this.context);

                                Toast.makeText(Find.this, "For changes to take effect, restart this app.", Toast.LENGTH_LONG).show();
                                dialog.cancel();
                                GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_restore_orig");
                            }
                            catch (Error e) {
                                CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
                                Toast.makeText(Find.this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                            }
                            catch (Exception e) {
                                CrashReporter.report(e);
                                Toast.makeText(Find.this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
        builder.setNeutralButton("Upgrade app",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SHOWING_CORRUPT_DB_MSG = false;
                        Util.saveFavs(Find.this);
                        NewAppSuggester.goToNewAppPlayStore(Find.this);
                        dialog.dismiss();
                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_update_app");
                    }
                });
        // Back or an outside tap ignores the message; the alert may then be shown again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                SHOWING_CORRUPT_DB_MSG = false;
            }
        });
        AlertDialog alert = builder.create();
        // If showing the dialog throws, the flag is reset so that a later alert can still appear.
        try {
            alert.show();
        } catch (Exception e) {
            SHOWING_CORRUPT_DB_MSG = false;
            CrashReporter.report(e);
        }
        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_shown");
    }

    // Tells the user that routes can be refreshed one at a time or all at once. The quick view
    // shows it only by day and only until it is dismissed for good.
    private void buildAlertUploadRoutetip(final Context context, TextTCApp ttcApp2) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Tip: Update Route Data");
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(Html
                .fromHtml("TTC routes are stored on your device for better performance."
                        + " You can always keep it up to date.<br><br>"
                        + "<b>Tip:</b><small> You may update a <i>specific</i> route by clicking the menu button on "
                        + "search tab and selecting the update route option from the ellipsis button at the bottom right corner."
                        + "<br><br><b>Tip:</b> You may update <i>all</i> routes under Settings -> "
                        + "TTC Routes and Favourites -> Update All Routes</small> "));
        builder.setPositiveButton("Never show this tip again",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Persists the flag, then reloads preferences the same way loadPrefs does.
                        prefUtil.editShownUploadRouteTip(true);
                        prefUtil = PreferencesUtil.instance(getBaseContext());
                        prefUtil.setupPrefs(Find.this);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     *
     * @param stop
     *            dest stop
     * @param vehid
     *            vehicle you are traveling in
     */
    private void cacheDestinationStop(Stop stop, String vehid) {
        // Stored on the application object so seeFuture can reuse it later. resetSelectedItems and
        // the dialog's reset button clear it.
        this.sharedResources.destStop = stop;
        this.sharedResources.vID = vehid;
    }

    private static TextTCApp ttcApp;

    /**
     * Plot all stops of the selected route on Google Maps
     *
     * @param view
     */
    public void plotOnMap(@SuppressWarnings("unused") View view) {
        // Needs only a direction. The map helper is also called when no stop is selected.
        if (strSelectedDirection == null || strSelectedDirection.length() <= 0) {
            // at least choose a route and direction!
            Toast.makeText(
                    this,
                    "At least choose a route and direction first.",
                    Toast.LENGTH_SHORT).show();
        } else {
            Util.plotMapWithChoice(context, selectedStop, prefUtil, ttcApp);
        }
    }

    /**
     * Go to the activity showing similar stops
     *
     * @param view
     */
    public void findPrediction(@SuppressWarnings("unused") View view) {
        // Opens SimilarStops with the stop's tag and route tag. Nothing happens without a stop.
        if (selectedStop != null) {
            Intent nextScreen = new Intent(this, SimilarStops.class);
            nextScreen.putExtra("stopTag", selectedStop.getTag());
            nextScreen.putExtra("routeTag", selectedStop.getRouteTag());
            startActivity(nextScreen);
        }
    }

    /**
     * Start SimilarStops activity and send the stop id entered by the user to
     * SimilarStops activity
     *
     * @param stopID
     */
    private void findPredictionByStopID(String stopID) {
        // A typed stop ID goes to the same screen under the "stopID" extra instead of tags.
        Intent nextScreen = new Intent(this, SimilarStops.class);
        nextScreen.putExtra("stopID", stopID);
        startActivity(nextScreen);
    }

    @Override
    public void onNewLocationFound(Location location) {
        // Fixes that arrive while another tab is in front are dropped. Otherwise isLookingForStop
        // chooses between the nearest-stop search and the vehicle search.
        Log.d(TAG, "New location found.");
        if (this.textTCApp.getCurrentActivity() == this && location != null) {
           if(isLookingForStop) {
               handleFindNearbyStops(location);
           } else {
               handleVehicleSearch(location);
           }
        } else {
            Log.d(TAG, "Ignoring new location or location was null.");
        }
    }

    /**
     * Pop up a dialog showing predicted time it will take to reach the
     * destination
     */
    private void showWhenUserWillArrive(final String vID,
                                        final Stop destinationStop) {
        // Builds the arrival dialog for a vehicle and destination and starts the first load at
        // once; the refresh button reruns the same load. The hidden emailData view holds the share
        // text that each load writes.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.when_i_arrive);
        dialog.setTitle("Are we there yet?");
        dialog.setCancelable(true);
        dialog.show();
        // get dialog private attributes and do sruff with it...
        final ImageButton btnRefresh = (ImageButton) dialog
                .findViewById(R.id.btnRefreshWIA);
        final Button btnTimer = (Button) dialog
                .findViewById(R.id.btnTimerWIA);
        final ImageButton btnReturn = (ImageButton) dialog
                .findViewById(R.id.btnReturnWIA);
        final Button btnReset = (Button) dialog.findViewById(R.id.btnResetWIA);
        final TextView txtSms = (TextView) dialog.findViewById(R.id.txtWIASMS);
        final TextView txtMap = (TextView) dialog.findViewById(R.id.txtWIAMAP);
        final TextView txtHeader = (TextView) dialog
                .findViewById(R.id.WIAHeader);
        final TextView txtMainInfo = (TextView) dialog
                .findViewById(R.id.txtMainWIA);
        final TextView txtLastUpdated = (TextView) dialog
                .findViewById(R.id.txtWIALastUpdate);
        // Stores the time and
        // the app tag line for email
        final TextView emailData = new TextView(this);
        // set header and bottom text (TextView)
        final ProgressBar pbWIA = (ProgressBar) dialog.findViewById(R.id.pbWIA);
        txtHeader.setText(destinationStop.getName());
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // refreshes the prediction
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.executeAsyncTask(
                        new FindPredForDestStop(txtMainInfo, txtLastUpdated,
                                vID, pbWIA, destinationStop, emailData),
                        new Void[]{});
            }
        });
        btnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the timer call, which toggles: a running timer is
                // cancelled instead of a new one starting.
                dialog.dismiss();
                startTimerForDestinaton(destinationStop, vID);// timer. can be
                // null
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clearing the cache first makes seeFuture open the destination list instead of
                // reusing the old destination.
                clearCachedDestStop();
                seeFuture();
            }
        });
        txtSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, emailData.getText()
                        .toString());
                startActivity(Intent.createChooser(i, "Share Text"));
            }
        });
        // shows the vehicle on the map
        txtMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The map opens only when a vehicle ID is known, and it goes through plotOnMap for
                // the selected stop.
                if (vID != null) {
                    Toast.makeText(Find.this, "Tracking vehicle #" + vID,
                            Toast.LENGTH_SHORT).show();
                    plotOnMap(null);
                }
            }
        });
        // call the async task to load predictions for the selected
        // destination stop in the current dialog box
        Util.executeAsyncTask(
                new FindPredForDestStop(txtMainInfo, txtLastUpdated, vID,
                        pbWIA, destinationStop, emailData), new Void[]{});
    }

    protected void clearCachedDestStop() {
        // Forgets the destination and vehicle kept on the application object.
        if (sharedResources != null) {
            sharedResources.destStop = null;
            sharedResources.vID = null;
        }
    }

    /**
     * Used for updateUIWhenGivenStop
     */
    private class GetClosestStop extends AsyncTask<Void, Void, Void> {
        /**
         * Shows a progress dialog while it searches the database for nearby routes and stops
         * around the given fix.
         */
        private final ProgressDialog dialog = new ProgressDialog(
                Find.this);
        private boolean refreshDialogLocation = false;
        private String resOfGetLocation;
        private ArrayList<Item> nearbyStops;
        private ArrayList<Route> routes;
        private boolean corruptData;
        private Location location;

        public GetClosestStop(boolean refreshDialogLocation, Location location) {
            // The message text comes from NearbyStops.
            this.dialog.setMessage(NearbyStops.SEARCH_MSG);
            this.refreshDialogLocation = refreshDialogLocation;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            // Reset on every run, because this flag decides whether onPostExecute shows the data
            // alert.
            this.corruptData = false;
            mainThreadDisable = true;
            this.dialog.show();
        }

        @Override
        protected Void doInBackground(final Void... args) {
            // The activity fields lat and lon are overwritten with this fix.
            lat = this.location.getLatitude();
            lon = this.location.getLongitude();

            long t = System.currentTimeMillis();

            try {
                // Finds up to the preferred number of routes within the preferred distance. Any
                // failure here is treated as corrupt data.
                this.routes = Util.dh
                        .findClosestRoutesAndStops(lon, lat,
                                PreferencesUtil.getNumRoutes(),
                                PreferencesUtil.getDistanceBetween());
            } catch (Exception e) {
                this.corruptData = true;
                return null;
            }
            // Then finds up to 30 stops on those routes, optionally grouped under route title
            // items. This is why titles are skipped below.
            this.nearbyStops = Util.dh.findClosestStopsGivenRoutes(lon, lat,
                    30, routes, PreferencesUtil.isPrefGroupByRouteNearby());

            // Elapsed whole seconds, used only for the log line.
            long tt = (System.currentTimeMillis() - t) / 1000;

            closestStop = null;
            if (this.nearbyStops != null && this.nearbyStops.size() > 0) {
                // --the first stop that is not a route title--
                for (Item i : nearbyStops) {
                    if (!i.isRouteTitle()) {
                        closestStop = (Stop) i;
                        break;
                    }
                }
            }
            // closestStop is an activity field. When this search finds no stop it stays null, and
            // the UI keeps what it showed.
            if (closestStop != null) {
                this.resOfGetLocation = "Closest stop: " + closestStop.getName()
                        + closestStop.getRouteTag();
            }

            Log.w("TNT-TimeTaken", "to find routes and stops: " + tt);

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // --finish dialog
            this.dialog.dismiss();
            // Uses CorruptDataDialog's alert rather than this activity's own, and skips the UI
            // update.
            if (this.corruptData) {
                CorruptDataDialog.buildAlertMessageRouteDataCorrupt(Find.this);
                return;
            }
            // Hands the same list to the nearby tab.
            NearbyStops.setListOfStops(this.nearbyStops);
            if (closestStop == null) {
                Toast.makeText(Find.this, "No stops found nearby.", Toast.LENGTH_LONG).show();
            }
            // Passing null makes updateUIWhenGivenStop use the closestStop just found. If none was
            // found, it returns at once.
            updateUIWhenGivenStop(null); //updates UI

            if (!PreferencesUtil.isShownNearbyMsg()) {
                //show only once
                Util.makeGenericOKAlert(Find.this, "More Nearby Stops", "Not the stop you were looking for?" +
                        "<br><br>Try switching to the nearby tab for a list of useful stops.", R.drawable.mystopgrey);
            }
            // Set after every search, so the tip is shown at most once.
            prefUtil.editShownNearbyMsg(true);
        }
    }

    /**
     * Loads the prediction at the destination stop for the given vehicle and
     * shows it in the "Are we there yet?" dialog
     */
    private class FindPredForDestStop extends AsyncTask<Void, Void, Void> {
        private Prediction pWIA;
        private TextView txtMainInfo;
        private TextView txtLastUpdated;
        private String vID;
        private ProgressBar pbWIA;
        private Stop destinationStop;
        private TextView emailData;

        public FindPredForDestStop(TextView txtMainInfo, TextView txtLastUpdated, String vID,
                                   ProgressBar pbWIA, Stop destinationStop, TextView emailData) {
            this.txtMainInfo = txtMainInfo;
            this.txtLastUpdated = txtLastUpdated;
            this.vID = vID;
            this.pbWIA = pbWIA;
            this.destinationStop = destinationStop;
            this.emailData = emailData;
        }

        @Override
        protected void onPreExecute() {
            this.pbWIA.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(final Void... args) {
            // Queries the network for the destination stop with no detailed direction.
            this.pWIA = Util.findPredictionNet(this.destinationStop, null);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // With no data, the text stays as it was and only the progress bar is hidden.
            if (this.pWIA.isHasData()) {
                // Picks the line for the chosen vehicle. If that vehicle is not in the prediction,
                // the not-available message is shown.
                SubPrediction subPred = this.pWIA.getSubPredByVehicleID(this.vID);
                if (subPred != null) {
                    // The colour comes from the minutes, so the headline colour changes as the
                    // arrival gets closer.
                    String fontStart = "<b><font color='" + Prediction.getColor(subPred.getMinutes()) + "'>";
                    Spanned msg = Html.fromHtml("<font color='#ffffff'><small>You'll arrive in</small></font><br> "
                            + fontStart + subPred.getMinutes() + " minutes<br>("
                            + subPred.getClockTime(true) + ")</font></b>");
                    this.txtMainInfo.setText(msg);
                    this.txtLastUpdated.setText(Html.fromHtml("<center><small><b>Last Updated:</b> </small>"
                            + Util.getCurrentTimeStamp() + "  <small><b>Vehicle ID:</b> </small>" + this.vID
                            + "</center>"));
                    // This is the text the dialog's share action sends.
                    this.emailData.setText("Arriving at " + this.destinationStop.getName() + " around "
                            + subPred.getClockTime(false) + " (about " + subPred.getMinutes()
                            + " min from " + Util.getCurrentTimeStamp()
                            + ") generated by Transit Now Toronto app. On vehicle #" + this.vID);
                    if (!PreferencesUtil.isShownThereYetTip()) {
                        //show only once
                        Util.makeGenericOKAlert(Find.this, "Map Tip",
                                "<b>Easily track the progression of your trip visually with this map feature. </b>"
                                        + "<br><br>Click the bottom <b>map button</b> to view where your <b>vehicle</b> "
                                        + "is located and where your <b>destination</b> stop lies ahead.",
                                R.drawable.mapselected);
                        prefUtil.editShownThereYetTip(true);
                    }
                } else {
                    Spanned msg = Html.fromHtml("<small>Prediction not available.<br>Maybe your vehicle is not en route yet. Please try again later.</small>");
                    this.txtMainInfo.setText(msg);
                }
            }
            if (this.pbWIA != null) {
                this.pbWIA.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates other stuff when the closestStop variable has data. Once done
     * retrieving the closest stop use the variable.
     *
     * @param closestLastStop
     *            stop to show, or null to use the current closestStop
     */
    private void updateUIWhenGivenStop(Stop closestLastStop) {
        // Fills route, direction and stop from one stop. A non-null argument replaces closestStop,
        // and with both null nothing happens. Any exception is logged, and fields already set
        // before it stay set.
        try {
            if (this.closestStop == null && closestLastStop == null) {
                return;
            }
            if (closestLastStop != null) {
                this.closestStop = closestLastStop;
            }
            // Needs objRoutes loaded. A tag with no matching route leaves the screen as it was.
            this.selectedRoute = findRouteBasedOnTag(closestStop.getRouteTag());
            if (this.selectedRoute != null) {// selected route is not null
                // --choose route button--
                this.btnChoseRoute.setText(this.selectedRoute.toString());
                this.strSelectedRoute = this.closestStop.getRouteTag();
                // --choose direction button--
                getArrayDirections(Find.this, strSelectedRoute);
                // Detailed mode resolves a real Direction. A stop that already carries a detailed
                // name is looked up by that name, first as given and then in the switched format.
                // A Direction built from the stop's own direction and route tag is the last
                // fallback.
                if (!IS_DIRECTION_SIMPLIFIED) {
                    final String strDirectionDetailed = this.closestStop
                            .getDirectionDetailedNet(false);
                    if (strDirectionDetailed == null
                            || strDirectionDetailed.equals("")) {
                        selectedDirection = findDirectionByStopTag(this.closestStop
                                .getTag());
                        if (selectedDirection == null) {
                            selectedDirection = new Direction(
                                    this.closestStop.getDirection(), this.closestStop.getRouteTag());
                        }
                        // used that stop tag to lookup detailed direction
                        // info!
                        this.closestStop.setDirectionDetailedNet(selectedDirection.getName());
                    } else {
                        selectedDirection = Util.dh
                                .selectDirection(strDirectionDetailed);
                        if (selectedDirection == null) {
                            // --maybe swithing the direction will fix it?--
                            String temp = Direction
                                    .SwitchDirectionFormat(strDirectionDetailed);
                            selectedDirection = Util.dh
                                    .selectDirection(temp);
                            if (selectedDirection == null) {
                                selectedDirection = new Direction(
                                        this.closestStop.getDirection(), this.closestStop.getRouteTag());
                            }
                        }
                    }
                } else {
                    selectedDirection = new Direction(
                            this.closestStop.getDirection(), this.closestStop.getRouteTag());
                }
                // Stored on Util's shared instance as the selected direction, as the direction
                // dialog also does.
                Util.UTIL_INSTANCE.setSelectedDirectionObj(selectedDirection);

                this.strSelectedDirection = selectedDirection.toString();
                this.btnChoseDirection.setText(Util.formatDirection(Util
                        .filterDirection(this.strSelectedDirection)));
                // Builds the direction's stop objects in the current mode before getArrayStops
                // reads them into objStops.
                selectedDirection.setObjStops(
                        selectedDirection.getStrRawStops(),
                        IS_DIRECTION_SIMPLIFIED);
                // --choose selectedStop button--
                getArrayStops(Find.this, selectedDirection);
                this.strSelectedStop = closestStop.toString();
                this.selectedStop = closestStop;
                // Saved so the stop is restored on the next launch and after a route update.
                StopHistoryController.saveLastStop(context, selectedStop);
                this.btnChoseStop.setText(formatStop(this.strSelectedStop));
                // --final GUI stuff--
                updateGUIStatus();
                if (selectedStop != null) {
                    setRefresher();
                }
                if (!IS_DIRECTION_SIMPLIFIED) {
                    Util.showWarningAboutDirections(closestStop,
                            Direction.shortenDir(strSelectedDirection), this, prefUtil);
                }
            }
        } catch (Exception e) {
            Log.e("TNTerror", e.toString(), e);
        }
    }

    // Searches objDirections, which getArrayDirections fills, for a direction that lists the tag,
    // comparing trimmed strings. A match whose useForUI is "true" is returned at once; otherwise
    // the last match wins. With A matching but not marked and B matching and marked, B is
    // returned. With A and C both matching and unmarked, C is returned. No match gives null.
    private Direction findDirectionByStopTag(String tag) {
        Direction returnThis = null;
        for (Direction temp : objDirections) {
            String[] arrayDirections = temp.getStopsAsArray();
            for (String stopTag : arrayDirections) {
                if (stopTag.trim().compareTo(tag.trim()) == 0) {
                    returnThis = temp;
                }
                // prefer directions used for the UI
                try {
                    // A missing useForUI value throws here and is ignored, so the plain match is
                    // kept.
                    if (stopTag.trim().compareTo(tag.trim()) == 0) {
                        if (temp.getUseForUI().equals("true")) {
                            return temp;
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        return returnThis;
    }

    // Exact tag match over objRoutes. Returns null when nothing matches.
    private Route findRouteBasedOnTag(String tag) {
        for (final Route r : objRoutes) {
            if (r.getTag().compareTo(tag) == 0) {
                return r;
            }
        }
        return null;
    }

    private Route findStopBasedOnTag(String tag) {
        for (final Route r : objRoutes) {
            if (r.getTag().compareTo(tag) == 0) {
                return r;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_find, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, known or not, is reported as handled by the final return.
        switch (item.getItemId()) {
            case R.id.menuHelp: {
                Util.showSupportWebsite(null, this, "faq/#findstop");
                break;
            }
            case R.id.menuUpdateRouteData: {
                confirmUpdateRoute();
                break;
            }
            case R.id.menuClearStopFind: {
                clearStop();
                break;
            }
            case R.id.menuStopByID: {
                getStopID();
                break;
            }
            case R.id.menuSettings: {
                Intent nextScreen = new Intent(getBaseContext(),
                        Preferences.class);
                startActivity(nextScreen);
                break;
            }
        }
        return true;
    }

    /**
     * Downloads the stop data of the selected route again
     *
     */
    public void updateRoute(boolean refreshData) {
        // Needs a selected route and a connection. If either is missing, it only shows a toast.
        if (this.strSelectedRoute == null
                || this.strSelectedRoute.trim().equals("")) {
            Toast.makeText(Find.this,
                    "First select a route you wish to update.",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (!Util.isOnline(this)) {
                Toast.makeText(Find.this,
                        "Make sure you're online before updating your selected route.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Switches DataHelper to its old DB method and rebuilds Util.dh so the setting
                // takes effect. The whole selection is cleared before the download of the route
                // that was selected starts.
                DataHelper.USE_OLD_DB_METHOD = true;
                //need to reinstantiate DH since object changed
                Util.dh = new DataHelper(this);

                // Captured before resetSelectedItems(3) empties strSelectedRoute.
                String routeToUpdate = this.strSelectedRoute;
                resetSelectedItems(3);
                updateGUIStatus();
                // No tab host is involved here, so null is passed to the task.
                android.widget.TabHost s = null; //empty val
                // The download runs in the background, and the refreshData flag is passed through
                // to it.
                Util.executeAsyncTask(Util.UTIL_INSTANCE.new GetStopData(this, s,
                        false, refreshData, routeToUpdate), new Void[]{});
            }
        }
    }

    private void registerDataSyncCompleteReceiver() {
        // A failed registration is ignored, and the screen then misses sync notifications.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DATA_SYNC_COMPLETE_BROADCAST_ACTION);
            this.registerReceiver(this.dataSyncBroadCastReceiver, intentFilter);
        } catch (Exception e) {
            //nothing
        }
    }

    private void clearStop() {
        // Clears route, direction and stop, stops polling, and wipes the history so the stop is
        // not restored on the next start.
        resetSelectedItems(3);
        updateGUIStatus();
        StopHistoryController.clearHistory(this);
    }

    @Override
    protected void onPause() {
        // Polling and filters stop whenever the tab leaves the front. The location listener is
        // removed so fixes no longer arrive here.
        super.onPause();
        stopRepeatingTask();
        removeFilter();
        ttcApp.getLocationUtil().getNotifier().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // --stops the auto refresher--
        stopRepeatingTask();
        removeFilter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
        removeFilter();
        // Releases the receiver registered in onCreate.
        unregisterReceiver(this.dataSyncBroadCastReceiver);
    }

    private void removeFilter() {
        // Detaches the watchers from the last dialogs' fields, and addFilter in onResume
        // reattaches them. Fields that were never created are skipped.
        if (filterTextRoute != null && filterTextWatcherRoutes != null) {
            filterTextRoute.removeTextChangedListener(filterTextWatcherRoutes);
        }
        if (filterTextDir != null && filterTextWatcherDirections != null) {
            filterTextDir.removeTextChangedListener(filterTextWatcherDirections);
        }
        if (filterTextStop != null && filterTextWatcherStops != null) {
            filterTextStop.removeTextChangedListener(filterTextWatcherStops);
        }
    }

    private void addFilter() {
        if (filterTextRoute != null && filterTextWatcherRoutes != null) {
            filterTextRoute.addTextChangedListener(filterTextWatcherRoutes);
        }
        if (filterTextDir != null && filterTextWatcherDirections != null) {
            filterTextDir.addTextChangedListener(filterTextWatcherDirections);
        }
        if (filterTextStop != null && filterTextWatcherStops != null) {
            filterTextStop.addTextChangedListener(filterTextWatcherStops);
        }

    }

    public void selectRoute(@SuppressWarnings("unused") View view) {
        // Any failure while building the route dialog is reported as a route-data problem.
        try {
            makeChooseRoutesDialog(this);
        } catch (Exception e) {
            buildAlertMessageRouteDataCorrupt(this);
        }
    }

    public void selectDirection(@SuppressWarnings("unused") View view) {
        // Without a selected route the button does nothing.
        if (!Util.IsNullOrEmpty(strSelectedRoute)) {
            makeChooseDirectionsDialog(this, this.strSelectedRoute);
        }
    }

    /**
     * Wrapper function
     * @param v
     */
    public void updateQuickPredictionTime(@SuppressWarnings("unused") View v) {
        // Reads the quick-view caption. Only the exact text "Tap Here" leads to the checks below.
        Button button = (Button) findViewById(R.id.txtPrediction_Find);
        // With that caption: a stop without an ID shows the no-ID alert. Offline with no saved
        // predictions, an SMS is sent. Otherwise a forced data check runs, the route-update tip
        // may appear by day, and SimilarStops opens.
        if (selectedStop != null && button.getText().toString().compareTo("Tap Here") == 0) {
            if (selectedStop.getStopId() == null || selectedStop.getStopId().equals("")) {
                makeNoStopIDAlert();
            } else {
                if (!Util.isOnline(this)
                        && sharedResources.savedPredictionsSimilarStops == null) {
                    //only send txt if no predictions exist
                    sendSMS(null);
                } else {
                    runDataChecker(true);

                    if (!Util.isNightTime()) {
                        //don't show tip at night
                        if (!PreferencesUtil.isShownUploadRouteTip()) {
                            buildAlertUploadRoutetip(this, ttcApp);
                        }
                    }
                    findPrediction(null);
                }
            }
        } else {
            // get the prediction
            findPrediction(null);
        }
    }

    public void selectStop(@SuppressWarnings("unused") View view) {
        // Stops can be chosen only after a direction.
        if (selectedDirection != null) {
            makeChooseStopsDialog(this, selectedDirection);
        }
    }

    private void makeChooseRoutesDialog(final Context context) {
        // Starts a background route check, then shows the filterable route list scrolled to the
        // current route. A pick stores the raw entry and its tag, clears direction and stop, and
        // runs the data checker.
        try {
            Util.executeAsyncTask(new CheckRoutesTask(this, remoteAppConfig), "ttc");
        } catch (Exception e) {
            // A failure to start the check is only logged, and the dialog still opens.
            Log.d("Find", e.getMessage());
        }

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.selection_route);
        dialog.setTitle("Choose a route");
        dialog.setCancelable(true);
        loadPrefs();
        this.filterTextRoute = (EditText) dialog.findViewById(R.id.search_box);
        // Set input for boolean pref #6
        if (PreferencesUtil.isRouteInputNumber()) {
            // Uses a numeric keyboard when the preference asks for number input.
            filterTextRoute.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        filterTextRoute.addTextChangedListener(filterTextWatcherRoutes);
        final ListView listView = (ListView) dialog
                .findViewById(R.id.list_selections);
        adapterRoutes = new ArrayAdapter<String>(Find.this,
                R.layout.list_item_stop, getArrayRoutes(Find.this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Highlights the entry equal to the raw text saved at the last pick.
                if (strSelectedRouteRaw != null
                        && (tv.getText().equals(strSelectedRouteRaw))) {
                    tv.setTextColor(Color.YELLOW);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                return view;
            }

        };
        listView.setAdapter(adapterRoutes);
        // --when an item in the route list is selected get its corresponding
        // route tag--
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                try {
                    // A stale position can throw here, and that is handled as corrupt route data.
                    strSelectedRouteRaw = adapterRoutes.getItem(position);
                } catch (Exception e) {
                    CrashReporter.report(e);
                    buildAlertMessageRouteDataCorrupt(Find.this);
                    return;
                }
                // An entry like "7-Main" gives "7". An empty tag only closes the dialog and leaves
                // the caption as it was.
                strSelectedRoute = extractTag(adapterRoutes.getItem(position))
                        .trim();
                if (strSelectedRoute != null && !strSelectedRoute.equals("")) {
                    btnChoseRoute.setText(adapterRoutes.getItem(position));
                    resetSelectedItems(2);
                    updateGUIStatus();
                    dialog.dismiss();

                    runDataChecker(false);
                } else {
                    dialog.dismiss();
                }
            }
        });
        // --set selected route--
        listView.setSelectionFromTop(getPositionOfSelectedItem("ROUTE"), 0);
        listView.setFastScrollEnabled(true);
        filterTextRoute.requestFocus();
        // Set input for boolean pref #2
        if (PreferencesUtil.isChkboxAutoKey()) {
            // Forces the keyboard open when the auto-keyboard preference is on.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(
                        LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        dialog.show();
    }

    // Each of the three watchers reacts only in onTextChanged, passing the typed text to its
    // adapter's filter. The adapter has to exist before typing begins.
    private TextWatcher filterTextWatcherRoutes = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            adapterRoutes.getFilter().filter(s);
        }
    };

    private TextWatcher filterTextWatcherStops = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            adapterStops.getFilter().filter(s);
        }
    };

    private TextWatcher filterTextWatcherDirections = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            adapterDirections.getFilter().filter(s);
        }
    };

    private String extractTag(String str) {
        // Returns the part before the first dash, so "7-Main" gives "7". Without a dash, the
        // digits are used instead: a positive number is returned, zero gives "", and digits that
        // fail to parse show the route-data alert and give "".
        try {
            if (!str.contains("-")) {
                throw new Exception("Invalid route raw string");
            }
            return str.split("-")[0];
        } catch (Exception ex) {
            // contains no dash for some reason
            try {
                String digits = Util.stripNonDigits(str);
                if (Integer.parseInt(digits) > 0) {
                    return digits;
                }
            } catch (Exception e) {
                buildAlertMessageRouteDataCorrupt(Find.this);
            }
            return "";
        }
    }

    private static void sendReport(TextTCApp context) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{context.getResources().getString(R.string.email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Corrupt DB");
        String version = "";
        if (Constants.IS_PRO) {
            version = "Pro/Donate ";
        }

        try {
            version += context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        emailIntent
                .putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        "Issue loading data, db suspected to be corrupted."
                                + "Version: " + version + "\n");
        try {
            context.startActivity(Intent.createChooser(emailIntent,
                    "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Takes as parameter the type of the selected item to return the position
     * of that selected item in the list
     *
     * @return The position of the selected item in the list
     */
    private int getPositionOfSelectedItem(String type) {
        // Finds the list index to scroll to. Routes compare extracted tags with strSelectedRoute,
        // and stops compare the full text. No match, or any other type, gives 0.
        if (type.compareTo("ROUTE") == 0) {
            if (strSelectedRoute != null && strRoutes != null) {
                for (int i = 0; i < strRoutes.length; i++) {
                    if (extractTag(strRoutes[i]).trim().compareTo(
                            strSelectedRoute) == 0) {
                        return i;
                    }
                }
            }
        } else if (type.compareTo("STOP") == 0) {
            if (strSelectedStop != null && strStops != null) {
                for (int i = 0; i < strStops.length; i++) {
                    if (strStops[i].compareTo(strSelectedStop) == 0) {
                        return i;
                    }
                }
            }
        }
        return 0; // for directions
    }

    private void makeChooseDirectionsDialog(final Context context,
                                            final String route) {
        // Shows the filterable direction list with Simple and Advanced mode buttons. A pick turns
        // the entry into a Direction, builds its stops and reloads the stop with mode 1.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.selection_direction);
        dialog.setTitle("Choose a direction/branch");
        dialog.setCancelable(true);

        // These code added to support simple/Advanced button
        // in direction dialog box
        final Button btnSimple = (Button) dialog
                .findViewById(R.id.btnSimple);
        final Button btnAdvanced = (Button) dialog
                .findViewById(R.id.btnAdvanced);

        btnSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the mode and reopens this dialog through selectDirection. The new dialog
                // reloads preferences, so the list is rebuilt in the new mode.
                prefUtil.editDirectionMode("simple");
                dialog.dismiss();
                selectDirection(null);
            }
        });

        btnAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefUtil.editDirectionMode("advanced");
                dialog.dismiss();
                selectDirection(null);
                //show warning
                if (!prefUtil.isAdvancedTipShown()) {
                    Util.makeGenericOKAlert(Find.this.context, "All Branches",
                            "Note that using Branch Specific mode will only track the specific branch you've selected."
                                    + "<br><br>It's recommended to use Simple mode if you want to track all branches for "
                                    + "a general direction (i.e branch A, B going Westbound).", android.R.drawable.ic_dialog_info);
                    prefUtil.editAdvancedTip(true);
                }
            }
        });

        loadPrefs();
        filterTextDir = (EditText) dialog.findViewById(R.id.search_box);
        filterTextDir.addTextChangedListener(filterTextWatcherDirections);
        final ListView listView = (ListView) dialog
                .findViewById(R.id.list_selections);
        // This call also refreshes objDirections. A null result means the route data could not be
        // read, and the dialog is not shown.
        String[] arrDir = getArrayDirections(context, route);
        if (arrDir == null) {
            return;
        }
        adapterDirections = new ArrayAdapter<String>(context,
                R.layout.list_item_stop, arrDir) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Highlights the row that matches the current direction's name.
                if (selectedDirection != null && tv.getText().equals(selectedDirection.getName())) {
                    tv.setTextColor(Color.YELLOW);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                return view;
            }

        };
        listView.setAdapter(adapterDirections);
        // --when an item in the direction list is selected get its corresponding
        // direction--
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                try {
                    strSelectedDirection = (String) adapterDirections.getItem(position);
                }
                catch (IndexOutOfBoundsException e) {
                    Toast.makeText(Find.this, "There was an error, please restart the app. If problem persist, contact support.", Toast.LENGTH_LONG).show();
                    CrashReporter.log("Adapter directions has bad values, item position = " + position);
                    CrashReporter.report(e);
                    dialog.dismiss();
                    return;
                }

                // In detailed mode the unfiltered list was built in objDirections order, so the
                // chosen text's place in it picks the Direction. In simple mode the entries are
                // only direction names, so a Direction is created from the chosen text and its
                // stops are attached a few lines down.
                if (!IS_DIRECTION_SIMPLIFIED) {
                    selectedDirection = objDirections.get(java.util.Arrays.asList(arrDir).indexOf(strSelectedDirection));
                }
                else { //direction is simplified
                    //create a direction object with no stops. the stops are being set a couple lines below.
                    selectedDirection = new Direction(Find.this.strSelectedDirection.trim(), route); //set direction here.
                }
                if (selectedDirection == null) {
                    return;
                } else {
                    Util.UTIL_INSTANCE.setSelectedDirectionObj(selectedDirection);
                }
                // Stops are built in the current mode before resetSelectedItems(1) searches them.
                selectedDirection.setObjStops(selectedDirection.getStrRawStops(),
                        IS_DIRECTION_SIMPLIFIED);
                btnChoseDirection
                        .setText(Util.formatDirection(Util
                                .filterDirection(strSelectedDirection)));
                // Updates the arrays and GUI
                resetSelectedItems(1);
                updateGUIStatus();
                dialog.dismiss();
            }
        });
        // These code added to support simple/Advanced button
        // in direction dialog box
        btnSimple.setPressed(PreferencesUtil.getLstDirectionMode().equals(
                "simple") ? true : false);
        btnAdvanced.setPressed(PreferencesUtil.getLstDirectionMode().equals(
                "advanced") ? true : false);

        dialog.show();
    }

    /**
     * This dialog shows stops and allows the user to select the stops.
     *
     * @param context
     * @param direction
     */
    private void makeChooseStopsDialog(final Context context,
                                       final Direction direction) {
        // Shows the stops of the given direction with a filter. The top button is captioned with
        // the opposite short direction and jumps to the start; the bottom button is captioned with
        // the direction title and jumps to the end.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.selection_stop);
        dialog.setTitle("Choose a stop");
        dialog.setCancelable(true);
        loadPrefs();
        this.filterTextStop = (EditText) dialog.findViewById(R.id.search_box);
        this.filterTextStop.addTextChangedListener(filterTextWatcherStops);

        final Button btnTop = (Button) dialog
                .findViewById(R.id.btnSelStopTop);
        final Button btnBottom = (Button) dialog
                .findViewById(R.id.btnSelStopBottom);
        if (selectedDirection != null) { // for faster user experience sake
            String stopName = selectedDirection.getTitle();
            if (stopName != null) {
                btnBottom.setText(stopName); // valid for most
                btnTop.setText(selectedDirection.getOppositeShortDir());
            }
        }
        final ListView listView = (ListView) dialog
                .findViewById(R.id.list_selections);
        adapterStops = new ArrayAdapter<String>(context,
                R.layout.list_item_stop, getArrayStops(context, direction)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (selectedStop != null && tv.getText().equals(selectedStop.getName())) {
                    tv.setTextColor(Color.YELLOW);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                return view;
            }

        };
        listView.setAdapter(adapterStops);
        // --when an item in selectedStop list is selected get its corresponding
        // stop selectedStop--
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The display text maps back to a Stop through objStops, which getArrayStops
                // filled for this same list.
                strSelectedStop = adapterStops.getItem(position);
                CrashReporter.log("strSelectedStop: " + strSelectedStop);

                selectedStop = findIndividualStop(strSelectedStop);
                if (selectedStop == null || selectedDirection == null) {
                    // Theoretically, the selected selectedDirection should not be null
                    // If this is triggered for some reason it would show an Error msg.
                    Toast.makeText(Find.this, R.string.error_null_stop_or_dir,
                            Toast.LENGTH_LONG).show();
                    CrashReporter
                            .report(new IllegalStateException(
                                    "Selected selectedStop or Direction was null."));
                    dialog.dismiss(); // close dialog
                    return;
                }
                // A stop without an ID is swapped for its counterpart, and the user is warned
                // either way.
                if (selectedStop.getStopId() == null || selectedStop.getStopId().trim().equals("")) {
                    selectedStop = findOppStopIfNoStopID(selectedStop);
                    makeNoStopIDAlert();
                }
                if (selectedStop == null) {
                    dialog.dismiss(); // close dialog
                    return;
                }
                // The detailed direction name set on the stop depends on the mode. Simple mode
                // expands the stop's own direction; detailed mode uses the chosen Direction's
                // name.
                if (IS_DIRECTION_SIMPLIFIED) {
                    selectedStop
                            .setDirectionDetailedNet(Direction
                                    .Expand(selectedStop
                                            .getDirectionDetailedActual()));
                } else {
                    selectedStop.setDirectionDetailedNet(selectedDirection
                            .getName());
                }
                btnChoseStop.setText(formatStop(strSelectedStop));
                updateGUIStatus(); // --update GUI--
                checkIfStopIsFav();
                // Restarts polling for the new stop after removing any pending run.
                setRefresher();
                StopHistoryController.saveLastStop(Find.this.context, selectedStop);
                dialog.dismiss(); // close dialog

                if (!IS_DIRECTION_SIMPLIFIED) {
                    Util.showWarningAboutDirections(selectedStop,
                            Direction.shortenDir(strSelectedDirection), Find.this, prefUtil);
                }

                // Resets the ad counter, so the next ad attempt waits for four counted refreshes
                // of this stop.
                countRefreshPrediction = 0; // reset
            }
        });
        // --set selected selectedStop--
        listView.setSelectionFromTop(getPositionOfSelectedItem("STOP"), 0);
        listView.setFastScrollEnabled(true);

        this.filterTextStop.requestFocus();
        // Set input for boolean pref #2
        if (PreferencesUtil.isChkboxAutoKey()) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(
                        LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        // listener events
        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelectionFromTop(0, 0);
            }
        });
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // objStops.size() is one past the last index, which scrolls to the end of the
                // list.
                listView.setSelectionFromTop(objStops.size(), 0);
            }
        });
        dialog.show();
    }

    /**
     * Take in a stop name and find its corresponding Stop object from the
     * objStops array
     *
     * @param strStop
     * @return the found stop instance
     */
    private Stop findIndividualStop(String strStop) {
        // Returns the first stop whose display text equals the given text exactly. Empty text, or
        // no loaded stops, gives null.
        if (objStops == null || objStops.size() <= 0
                || Util.IsNullOrEmpty(strStop)) {
            return null;
        }
        for (final Stop stop : objStops) {
            if (stop.toString().compareTo(strStop) == 0) {
                return stop;
            }
        }
        return null;
    }

    /**
     * Shows the stops from the selected stop onwards to choose a destination stop.
     * @param context
     * @param watcher
     * @param direction
     */
    private void makeChooseStopsForFutureDialog(final Context context,
                                                final TextWatcher watcher, final Direction direction) {
        // Lists the selected stop and the stops after it as destinations. The passed watcher
        // filters this list through adapterStops, which this dialog replaces.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.selection_stop);
        dialog.setTitle("Select Destination Stop");
        dialog.setCancelable(true);
        // gets reference to the menu items and binds specified text filer
        final EditText filterText = (EditText) dialog
                .findViewById(R.id.search_box);
        filterText.addTextChangedListener(watcher);
        final Button btnTop = (Button) dialog
                .findViewById(R.id.btnSelStopTop);
        final Button btnBottom = (Button) dialog
                .findViewById(R.id.btnSelStopBottom);
        if (direction != null) { // for faster user experience sake
            String stopName = direction.getTitle();
            if (stopName != null) {
                btnBottom.setText(stopName); // valid for most
                btnTop.setText(direction.getOppositeShortDir());
            }
        }
        final ListView listView = (ListView) dialog
                .findViewById(R.id.list_selections);
        adapterStops = new ArrayAdapter<String>(context,
                R.layout.list_item_stop, getArrayStopsForFutre(selectedStop, objStops)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (selectedStop != null && tv.getText().equals(selectedStop.getName())) {
                    tv.setTextColor(Color.YELLOW);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                return view;
            }

        };
        listView.setAdapter(adapterStops);
        // --when an item in the stop list is selected get its corresponding
        // destination stop--
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strCurrStop = adapterStops.getItem(position);  //all stops in this dir

                // The destination is looked up in objStops, which holds the whole direction.
                Find.this.destinationStop = findIndividualStop(strCurrStop);  //specific stop

                //find the destination stop
                if (IS_DIRECTION_SIMPLIFIED) {
                    Find.this.destinationStop.setDirectionDetailedNet(Direction
                            .Expand(selectedStop
                                    .getDirectionDetailedActual()));
                } else {
                    //show detailed directions
                    destinationStop.setDirectionDetailedNet(selectedDirection
                            .getName());
                }
                dialog.dismiss(); // close dialog

                // A destination without an ID is swapped for its counterpart before the same-stop
                // check.
                if (destinationStop.getStopId() == null || destinationStop.getStopId().trim().equals("")) {
                    destinationStop = findOppStopIfNoStopID(destinationStop);
                }

                // Compared by stop ID. This list includes the departure stop, so picking it is
                // refused here. A stop still without one, or a counterpart not found, goes on to
                // askUserWhereHeIs, which refuses a missing destination.
                if (destinationStop != null && destinationStop.getStopId() != null
                        && destinationStop.getStopId().equals(selectedStop.getStopId())) {
                    Toast.makeText(Find.this.context, "Destination stop cannot be the same as your selected departure stop.", Toast.LENGTH_LONG).show();
                } else {
                    askUserWhereHeIs();
                }
            }
        });

        // --set selected selectedStop--
        listView.setSelectionFromTop(0, 0);
        listView.setFastScrollEnabled(true);
        filterText.requestFocus();

        // Set input for boolean pref #2
        if (PreferencesUtil.isChkboxAutoKey()) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(
                        LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        // listener events
        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelectionFromTop(0, 0);
            }
        });
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelectionFromTop(objStops.size(), 0);
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog to ask where the user is. If user is in the vehicle then
     * the location is used to find the vehicle.
     */
    private void askUserWhereHeIs() {
        // Both stops must be set. The three answers choose the vehicle in different ways: the
        // stop's first vehicle, a typed ID, or the vehicle nearest a location fix, found by
        // GetClosestVehicle.
        if(selectedStop == null || this.destinationStop == null) {
            Toast.makeText(context, "You did not properly set a starting stop and/or destination stop.", Toast.LENGTH_LONG).show();
            return;
        }
        Spanned msg = Html
                .fromHtml("<small><b>Route</b>: "
                        + selectedStop.getDirectionDetailedNet(true)
                        + "<br><br><b>Destination:</b> "
                        + this.destinationStop.getName()
                        + "<br><br></small>Are you waiting for the <b>next bus</b>, already <b>en route</b> <small>(uses location)</small> or have the <b>vehicle ID</b>?");

        (new AlertDialog.Builder(this))
                .setTitle("Where are you?")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_map)
                .setPositiveButton("At Stop Waiting",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selected stop's first vehicle is cached with the
                                // destination, then the arrival dialog opens.
                                cacheDestinationStop(destinationStop, selectedStop.getFirstVehicle());
                                showWhenUserWillArrive(selectedStop.getFirstVehicle(), destinationStop);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("Enter Vehicle ID",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getVehicleID();
                            }
                        })
                .setNeutralButton("On Vehicle",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // false sends the fix to the vehicle search instead of the stop
                                // search.
                                getLocation(false);
                                dialog.dismiss();
                            }
                        }).show();

    }

    public void confirmUpdateRoute() {
        // Asks before re-downloading the selected route. Yes calls updateRoute(true).
        final Spanned msg = Html
                .fromHtml("Are you sure you want to update route data?<br><br><small> Requires data connection.");
        (new AlertDialog.Builder(this))
                .setTitle("Are you sure?")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                updateRoute(true);
                            }

                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Retrieves the vehicleID as user input.
     */
    private void getVehicleID() {
        // Numeric entry. Whatever is typed, even empty text, is cached and used as the vehicle ID.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Vehicle ID");
        alert.setMessage("Use this if you aren't getting good results with the 'On Vehicle' option. The 4-digit ID is usually found near the front of the bus or streetcar.");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String vehID = input.getText().toString();
                cacheDestinationStop(destinationStop, vehID);
                showWhenUserWillArrive(vehID, destinationStop);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alert.show();
    }

    private void getStopID() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Search by stop ID");
        alert.setMessage("Stop IDs are typically found on TTC signs sometimes mounted on wooden posts near the stop.");
        alert.setIcon(android.R.drawable.ic_menu_search);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("Find Routes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String stopID = input.getText().toString();
                        // Accepts 2 to 5 characters. "123" and "12345" open SimilarStops, while
                        // "1" or "123456" shows the toast.
                        if (input != null && input.length() > 1
                                && input.length() < 6) {
                            findPredictionByStopID(stopID);
                        } else {
                            Toast.makeText(context,
                                    "Invalid stop ID, please specify a 4 or 5 digit number.", Toast.LENGTH_LONG).show();
                        }
                    }
                });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing. User didn't wanna type anything.
                    }
                });
        alert.show();
    }

    protected void makeNoStopIDAlert() {
        // Informational only; the selection is left unchanged.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("No stop ID found");
        alertDialog
                .setMessage("The stop you have selected does not support arrival time info.\n\nPlease try switching directions.");

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setIcon(R.drawable.map_stop_choice);
        alertDialog.show();
    }

    private Stop findOppStopIfNoStopID(Stop s) {
        // For a tag ending in "_ar", removes every "_ar" and returns the database stop with the
        // remaining tag, so "123_ar" is looked up as "123". Other tags, and any failure, return
        // the stop unchanged. Callers check the result for null.
        try {
            if (s.getTag().endsWith("_ar")) {
                String oppTag = s.getTag().replace("_ar", "");
                s = Util.dh.selectStopByTag(oppTag);
            }
        }
        catch (Exception e) {
            //nothing
        }
        return s;
    }

    /*
     * @param input A long stop name.
     * @return HTML formatted stop name that shortens itself.
     */
    protected CharSequence formatStop(String input) {
        // When a word is exactly "At", the words up to and including it become double-small, the
        // next word starts a new line in bold, and the rest are bold. So "Main St At Oak Ave"
        // shows a small "Main St At" over a bold "Oak Ave". Text with "At" only inside a word,
        // such as "Atlas Rd", comes out all small. Text without "At" is shown in bold.
        String[] arrWords = input.split(" ");
        ArrayList<String> strList = new ArrayList<String>();
        int minAt = 99999, length = arrWords.length;
        boolean firstTime = false;
        if (input.contains("At")) {
            for (int i = 0; i < length; i++) {
                if (arrWords[i].equals("At"))
                    minAt = i;
                if (i > minAt) {
                    if (!firstTime) {
                        arrWords[i] = "<br><b>" + arrWords[i] + "</b>";
                        firstTime = true;
                    } else {
                        arrWords[i] = "<b>" + arrWords[i] + "</b>";
                    }
                } else {
                    arrWords[i] = ("<small><small>" + arrWords[i] + "</small></small>");
                }
                strList.add(arrWords[i]);
            }
            return Html.fromHtml(Util.join(strList, " "));
        }
        return Html.fromHtml("<b>" + input + "</b>");
    }

    /**
     * Initializes the String array of routes and returns the same to
     * populate the "Route Choice Dialog".
     *
     * @return The string array of routes.
     */
    private String[] getArrayRoutes(Context context) {
        // Reloads routes when they are missing or fewer than 50 are loaded, then builds entries
        // cut to 23 characters, so a 30-character label keeps its first 23. On an empty database,
        // the alert is shown and the previous array is returned.
        try {
            if (objRoutes == null || objRoutes.size() < 50) {
                objRoutes = Util.dh.selectAllRoutes();
            }
            strRoutes = new String[objRoutes.size()];
            for (int i = 0; i < objRoutes.size(); i++) {
                final Route temp = objRoutes.get(i);      //cuts route length so that it does not extend
                if (temp.toString().length() < 24) {  //the border of the smartphone
                    strRoutes[i] = temp.toString();
                } else {
                    strRoutes[i] = temp.toString().substring(0, 23);
                }
            }
        } catch (NoEntriesDBException e) {
            Util.showNoEntryMsg(e.toString(), context);
            buildAlertMessageRouteDataCorrupt(this);
        }
        return strRoutes;
    }

    /**
     * Initializes the String array of directions and returns the same to
     * populate the "Direction Choice Dialog".
     *
     * @return The string array of directions.
     */
    private String[] getArrayDirections(Context context, String route) {
        try {
            // Also refreshes objDirections, which the direction dialog indexes by an entry's place
            // here and findDirectionByStopTag searches. Detailed mode lists every direction.
            // Simple mode lists the pair given by the first direction, and with no directions keeps
            // the previous array. On failure the route data alert is shown and the previous array
            // is returned.
            objDirections = Util.dh.selectAllDirections(route);
            if (IS_DIRECTION_SIMPLIFIED == false) {
                strDirections = new String[objDirections.size()];
                for (int i = 0; i < objDirections.size(); i++) {
                    Direction temp = objDirections.get(i);
                    strDirections[i] = temp.toString();
                }
            } else {
                if (objDirections.size() > 0) {
                    strDirections = objDirections.get(0).getPairDirection();
                }
            }
        } catch(Exception e){
            CrashReporter.log(e);
            Util.showNoEntryMsg(e.toString(), context);
            buildAlertMessageRouteDataCorrupt(this);
        }
        return strDirections;
    }

    /**
     * Initializes the String array of stops and returns the same to populate the
     * "Stop Choice Dialog".
     *
     * @return The string array of stops.
     */
    private String[] getArrayStops(Context context, Direction direction) {
        // populate with objStops from specified selectedDirection
        objStops = direction.getObjStops();
        // Refreshes both objStops and strStops from the direction's stop objects, which
        // setObjStops must have built. Entries use each stop's toString, the same text that
        // findIndividualStop matches.
        strStops = new String[objStops.size()];
        for (int i = 0; i < objStops.size(); i++) {
            Stop temp = objStops.get(i);
            strStops[i] = temp.toString();

        }
        return strStops;
    }

    /**
     * Initializes the String array of stops from the current stop onwards and
     * returns the same to populate the destination "Stop Choice Dialog".
     *
     * @param currStop
     * @param objStops
     *
     * @return The string array of stops.
     */
    private String[] getArrayStopsForFutre(final Stop currStop, List<Stop> objStops) {
        // Keeps the stops from the first one whose name equals the current stop's name through to
        // the end, so [A, B, C, D] with current B gives [B, C, D]. If no name matches, the list is
        // empty, while for route tag "191" every stop is kept. Any exception is logged, and the
        // result may then be null.
        List<Stop> newObjStops = new ArrayList<Stop>();
        String[] stopNames = null;
        try {
            final String cStopName = currStop.getName();
            boolean allowed = false;

            for (int i = 0; i < this.objStops.size(); i++) {
                Stop s = objStops.get(i);
                if (s.getName().compareTo(cStopName) == 0) {
                    allowed = true;
                }
                if (allowed || (currStop.getRouteTag() != null && "191".equals(currStop.getRouteTag()))) {
                    newObjStops.add(s);
                }
            }
            int len = newObjStops.size();
            stopNames = new String[len];
            for (int i = 0; i < len; i++) {
                Stop s = newObjStops.get(i);
                stopNames[i] = s.toString();
            }
            stopNames = newObjStops.toArray(stopNames);
        }
        catch(Exception e) {
            Log.e("TNT", e.toString());
        }
        return stopNames;
    }

    /**
     * This is used to reset selected items, ie. set currents as empty.
     * Mode 1 reloads the stop, mode 2 also resets the direction and mode 3
     * resets the route as well.
     *
     */
    private void resetSelectedItems(int mode) {
        // Mode 1 reloads the stops and keeps the stop when its text is still listed, otherwise it
        // clears it. Mode 2 clears stop and direction, and mode 3 also clears the route. Every
        // clearing path drops the cached destination; other modes do nothing.
        if (mode == 1) {
            if (strSelectedStop != null && selectedDirection != null) {
                if (strSelectedStop.trim().compareTo("") != 0) {
                    getArrayStops(Find.this, selectedDirection);
                    selectedStop = findIndividualStop(strSelectedStop);
                    if (selectedStop != null) {
                        btnChoseStop.setText(formatStop(strSelectedStop));
                        if (IS_DIRECTION_SIMPLIFIED) {
                            selectedStop
                                    .setDirectionDetailedNet(Direction
                                            .Expand(selectedStop
                                                    .getDirectionDetailedActual()));
                        } else {
                            selectedStop
                                    .setDirectionDetailedNet(selectedDirection
                                            .getName());
                        }
                        updateGUIStatus(); // --update GUI--
                        checkIfStopIsFav();
                        // The stop was found again, so polling restarts for the refreshed object.
                        setRefresher();
                    } else {
                        strSelectedStop = "";
                        this.selectedStop = null;
                        btnChoseStop.setText(SELECT_STOP);
                        clearCachedDestStop();
                    }
                } else {
                    stopRepeatingTask();
                    strSelectedStop = "";
                    this.selectedStop = null;
                    btnChoseStop.setText(SELECT_STOP);
                    clearCachedDestStop();
                }
            } else {
                stopRepeatingTask();
                strSelectedStop = "";
                this.selectedStop = null;
                btnChoseStop.setText(SELECT_STOP);
                clearCachedDestStop();
            }
        }
        if (mode == 2) {
            stopRepeatingTask();
            strSelectedStop = "";
            this.selectedStop = null;
            btnChoseStop.setText(SELECT_STOP);
            strSelectedDirection = "";
            selectedDirection = null;
            btnChoseDirection.setText(SELECT_DIR);
            clearCachedDestStop();
        }
        if (mode == 3) {
            stopRepeatingTask();
            strSelectedStop = "";
            this.selectedStop = null;
            btnChoseStop.setText(SELECT_STOP);
            strSelectedDirection = "";
            selectedDirection = null;
            btnChoseDirection.setText(SELECT_DIR);
            strSelectedRoute = "";
            strSelectedRouteRaw = "";
            selectedRoute = null;
            btnChoseRoute.setText(SELECT_ROUTE);
            clearCachedDestStop();
        }
    }

    private class GetClosestVehicle extends AsyncTask<Void, Void, Void> {
        /**
         * Finds the vehicle on the selected route and direction that is nearest to a fix, and
         * opens the arrival dialog for it.
         */
        private final ProgressDialog dialog = new ProgressDialog(Find.this);
        private Location location;
        private String dir;
        private Vector<String> routes;
        private ArrayList<VehicleLocation> vehicles;
        private VehicleLocation smallestV;

        public GetClosestVehicle(Location location, String dir, Vector<String> route) {
            this.dialog.setMessage(VehicleLocation.SEARCH_MSG);
            this.location = location;
            this.dir = dir;
            this.routes = route;
        }

        @Override
        protected void onPreExecute() {
            mainThreadDisable = true;
            this.dialog.show();
        }

        @Override
        protected Void doInBackground(final Void... args) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            long t = System.currentTimeMillis();
            int MAX_TRY = 2;
            // Up to two attempts: an exception moves on to the next try, and success ends the
            // loop. If both fail, vehicles keeps its earlier value.
            for (int currentTry = 0; currentTry < MAX_TRY; currentTry++) {
                try {
                    vehicles = Util.getVehicleLocations(routes, dir);
                } catch (Exception e) {
                    continue; //try again
                }
                break;
            }
            if (vehicles != null && vehicles.size() > 0) {
                GeoCoordinate currLocation = new GeoCoordinate(lat, lon);
                smallestV = null;
                double tempDistance, smallestDistance = Double.MAX_VALUE;

                for (VehicleLocation vl : vehicles) {
                    GeoCoordinate c = new GeoCoordinate(Double.parseDouble(vl.getLat()), Double.parseDouble(vl.getLon()));
                    tempDistance = c.distance(currLocation);
                    // Keeps the smallest distance. The null check makes the first vehicle the
                    // starting candidate.
                    if (tempDistance < smallestDistance || smallestV == null) {
                        smallestDistance = tempDistance;
                        smallestV = vl;
                    }
                }
            }
            long tt = (System.currentTimeMillis() - t) / 1000;
            Log.w("TNT-TimeTaken", "Find closest vehicle: " + tt);

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (smallestV != null) {
                // Caches the found vehicle with the destination so seeFuture can reuse them.
                cacheDestinationStop(destinationStop, smallestV.getId());
                showWhenUserWillArrive(smallestV.getId(), destinationStop);
            } else {
                Toast.makeText(Find.this, "Can't find the vehicle you're sitting in. Are you connected?", Toast.LENGTH_SHORT).show();
            }
            this.dialog.dismiss();
        }
    }

    // One refresh: it starts a prediction task for the selected stop, schedules the next run after
    // m_interval, updates the timer icon and counts toward an ad. Because scheduling comes before
    // the rest, a later failure does not stop polling. An exception before it ends the loop until
    // setRefresher runs again.
    Runnable m_statusChecker = new Runnable() {
        @Override
        public void run() {
            // Read on every run, so a direction change takes effect at the next refresh.
            final String strDirectionDetailed = getDirDetailedForPrediction();
            try {
                Util.UTIL_INSTANCE.new GetPredictionNoDialog(context,
                        selectedStop, pb, btnPredictionQuickView, true,
                        false, false, strDirectionDetailed, lastPred,
                        btnChoseDirection, IS_DIRECTION_SIMPLIFIED).execute();
                m_handler.postDelayed(m_statusChecker, m_interval);

                // This just refreshes the quick view timer btn stuff
                refreshTimerBtn();

                // Counting pauses while SHOWN_ADD is set, which doSpecialAnnouncement sets after a
                // version change.
                if (!Constants.SHOWN_ADD) {
                    countRefreshPrediction++;
                }

                Log.w(Util.adTag, "Refresh #: " + countRefreshPrediction);

                // Show ad once in 4 refresh
                if (countRefreshPrediction > 3) {
                    countRefreshPrediction = 0;
                    Util.MaybeShowAdmobAd(Find.this);
                }

                // Runs the data checker once per resume, without forcing it.
                if (!runDataChecker) {
                    runDataChecker(false);
                    runDataChecker = true;
                }
            } catch (final Exception e) {
            }
        }
    };

    public void startTimer(@SuppressWarnings("unused") View view) {
        // Toggles the arrival timer. A running timer is cancelled; otherwise one starts for the
        // selected stop. Without a stop and direction it can only cancel.
        if (selectedDirection == null || selectedStop == null) {
            // if intent is running load timer
            if (Util.UTIL_INSTANCE.getIntent() != null) {

                Util.StopTimer(ttcApp, btnSetTimer);
            }
        } else {
            // if intent is running load timer

            if (Util.UTIL_INSTANCE.getIntent() != null) {
                Util.StopTimer(ttcApp, btnSetTimer);
            } else {
                Util.setTimerOuter(selectedStop, ttcApp, btnSetTimer, null);
            }
        }
        refreshTimerBtn();
    }

    /**
     * Can be used by parts of the code that have a stop
     * that is not selected in the cbo box/lists
     * Has the same functionality as startTimer though.
     * @param stop
     * @param vID
     */
    @SuppressWarnings("deprecation")
    private void startTimerForDestinaton(final Stop stop, final String vID) {

        // The same toggle for a given stop with a vehicle ID, used from the arrival dialog. A null
        // stop can only cancel.
        if (stop == null) {
            // if intent is running load timer
            if (Util.UTIL_INSTANCE.getIntent() != null) {
                Util.StopTimer(ttcApp, btnSetTimer);
            }
        } else {
            // if intent is running load timer
            if (Util.UTIL_INSTANCE.getIntent() != null) {
                Util.StopTimer(ttcApp, btnSetTimer);
            } else {
                //SHOW CANCEL TIMER BUTTON
                Util.setTimerOuter(stop, ttcApp, btnSetTimer, vID);
            }
        }
        refreshTimerBtn();
    }


    void startRepeatingTask() {
        // Runs the first refresh immediately, and that run then reschedules itself.
        if (this.selectedStop != null) {
            m_statusChecker.run();
        }
    }

    void stopRepeatingTask() {
        m_handler.removeCallbacks(m_statusChecker);
    }

    // --does the refresher stuff--
    private void setRefresher() {
        // Removing pending runs first keeps a single polling loop when a stop is selected again.
        stopRepeatingTask();
        startRepeatingTask();
    }

    private String getDirDetailedForPrediction() {
        // Detailed mode passes the chosen direction's name to the prediction request. Simple mode,
        // or no direction, passes null.
        if (IS_DIRECTION_SIMPLIFIED == false) {
            if (selectedDirection != null) {
                return selectedDirection.getName();

            }
        }
        return null;
    }

    private void doSpecialAnnouncement() {

        // Compares the stored version code with the installed one. A stored 0 marks a fresh
        // install.
        int savedVersionCode = PreferenceAccess.getLastVersionCode(this);
        int appVershionCode = 0;
        try {
            appVershionCode = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Log.w(specialAnnouncementTag, "$ Exception caz of appVershionCode : "
                    + e);
        }

        // Check for first run or upgrade
        if (savedVersionCode == appVershionCode) {
            Log.d(specialAnnouncementTag, "$$ savedVersionCode == appVershionCode");
        } else {
            Log.d(specialAnnouncementTag, "$$ savedVersionCode != appVershionCode");
            // Update the shared preferences with the current version code

            CrashReporter.log("Previous app version was " + savedVersionCode);

            // Pauses the ad refresh count used by m_statusChecker.
            Constants.SHOWN_ADD = true;
            if (savedVersionCode == 0) {
                //fresh install
                SharedPreferences.Editor historyEditor = getSharedPreferences(
                        "revmob", 0).edit();
                // On a fresh install, the current time is recorded in a separate preferences file.
                historyEditor.putLong("dateAdShown",
                        System.currentTimeMillis());
                historyEditor.apply();
            }
            // Stored before the dialog is built, so the announcement is considered once per
            // version change.
            PreferenceAccess.setLastVersionCode(this, appVershionCode);

            //BEGIN ANNOUNCEMENT
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("News");
            builder.setCancelable(true);

            builder.setMessage(Html
                    .fromHtml("We will always support this app, but have you" +
                            " tried the brand new Transit Now app?<br><br>We're" +
                            " also on iOS too and have a Bike Share app called Cycle Now!"))
                    .setPositiveButton("Try new app",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.saveFavs((Activity) Find.this);
                                    NewAppSuggester.goToNewAppPlayStore(Find.this);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("No, Thanks",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            // Shown only on a fresh install or an upgrade from a version code below 415. For
            // example, upgrading from 400 shows it, but upgrading from 420 does not.
            if (savedVersionCode == 0 || savedVersionCode < 415) {
                alert.show();
            }
        }
    }

    private void runDataChecker(boolean force) {
        try {
            // Passes force through with the selected route tag. Failures are only logged.
            CheckDataRoutine.run(this, this.strSelectedRoute, force);
        } catch (Exception e) {
            Log.e("TNT", e.toString());
        }
    }

    // On a sync-complete broadcast, clears the whole selection and its history and drops the
    // routes, so the next refreshData loads the new data.
    class DataSyncBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                clearStop();
                objRoutes = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
