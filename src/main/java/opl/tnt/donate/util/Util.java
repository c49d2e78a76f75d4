/*
 * Fetches transit data over HTTP through a SAX-based StopParser, stores routes, stops and
 * favourites in the shared DataHelper dh, and builds most of the app's dialogs. Static helpers do
 * the synchronous work, while the inner AsyncTask classes (GetPrediction, GetAlerts,
 * GetPredictionNoDialog, GetWeather, GetStopData) run those helpers in doInBackground and touch
 * views only in onPostExecute. The inner tasks are non-static, so callers create them as
 * UTIL_INSTANCE.new ..., and instance fields on that singleton carry cross-screen state such as
 * the running timer intent and the stop to map. Methods that use dh, CONTEXT or TTC_NUM need those
 * statics assigned first, because this class reads them without null checks. Favourites are backed
 * up as one comma-delimited line per stop in a file at the root of external storage.
 */
package opl.tnt.donate.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import opl.tnt.donate.Find;
import opl.tnt.donate.MyStops;
import opl.tnt.donate.PermissionConstants;
import opl.tnt.donate.R;
import opl.tnt.donate.SimilarStops;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.TimerService;
import opl.tnt.donate.alerts.Alert;
import opl.tnt.donate.alerts.AlertPriority;
import opl.tnt.donate.alerts.AlertType;
import opl.tnt.donate.alerts.Alerts;
import opl.tnt.donate.alerts.AlertsFetcher;
import opl.tnt.donate.alerts.AlertsFormatter;
import opl.tnt.donate.mapvehicles.VehiclesMapActivity;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Status;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.model.Weather;
import opl.tnt.donate.nearbymap.NearbyMapActivity;
import opl.tnt.donate.parser.FeedParserFactory;
import opl.tnt.donate.parser.ParserType;
import opl.tnt.donate.parser.StopParser;
import opl.tnt.donate.picker.NumberPicker;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.util.corruptdata.CorruptDataDialog;
import opl.tnt.donate.util.cwac.WakefulIntentService;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;
import opl.tnt.donate.util.ttcchecker.NextbusDataChecker;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Holds no per-call state of its own, only a private constructor, static helpers and a few
 * instance fields that other screens read back through UTIL_INSTANCE.
 */
public class Util {
	private static final String TAG = "Util";
	public static final String ADMOB_ID = "YOUR_ADMOB_ID";
	/**
	 * Created eagerly and reassignable, so getInstance only builds a new object if something has
	 * set this field to null; the refresh buttons also use it to create inner tasks.
	 */
	public static Util UTIL_INSTANCE = new Util();
	public static final boolean DEBUG = false;
	public static final boolean COPY_NEXTBUS_TO_SD_CARD = false;
	public static String[] ROUTES;
	/**
	 * Shared database helper that every database method here dereferences without a null check, so
	 * it must be assigned before any of them run.
	 */
	public static DataHelper dh;
	/**
	 * Feed of recent status posts that getStatuses hands to the parser.
	 */
	public static String URL_STATUS = "http://api.twitter.com/1/statuses/user_timeline.xml?id=ttcnotices&count=8&page=1";
	public static Resources RESOURCES;
	/**
	 * Text the horizontal prediction format produces when there is nothing to show; showInFindTab
	 * compares against it to grey the label out.
	 */
	public static final String NO_PREDICTION_HORIZONTALFORMAT = "Tap Here";
	/**
	 * Overwritten by every findPredictionNet call, including calls from concurrent background
	 * tasks, so callers should use the returned value rather than read this field.
	 */
	private static Prediction prediction = null;
	/**
	 * Set by GetPrediction to the prediction whose route matches the selected stop, then read for
	 * the date line of the predictions dialog.
	 */
	public static Prediction p = null;
	/**
	 * Rebuilt from scratch at the start of each GetPrediction.doInBackground and read in its
	 * onPostExecute.
	 */
	public static ArrayList<Prediction> predictions = null;
	private static ProgressDialog progressDialog;
	public static final String CORRUPT_ROUTE =
			"Looks like your route data is out of sync. Please update your route data or ensure you are on the latest version of this app.\n\nWe recommend switching to the new Transit Now app on the Google Play Store for the best experience!\n\nTap outside this dialog or back button to ignore this message.";
	public static final String DISABLE_WIFI = "Seems like your WIFI was enabled to find your location.\n\nDo you want to leave WIFI on?";
	public static final String NEW_PRO_FEATURES = "We will always support this app, but have you tried the brand new Transit Now app?<br><br>We're also on iOS too and have a Bike Share app called Cycle Now!";
	/**
	 * Rendered as HTML by makeAlertsDialog; GetAlerts replaces it in the background before the
	 * dialog is rebuilt, and this value is shown only until then.
	 */
	static String STR_ALERTS = "Not available at the moment.";
	public static String NOT_ACCURATE_MSG = "\n\nNote: Using a rough estimate of your location, so results" +
			" may not be as accurate.";

	public static final String SPECIAL_ANNO_UPDATED =
			"<big><b>New Feature!</b> - Automatic Route Data Validation</big><br>"
					+ "<br>Get notified when your route is not up-to-date with TTC's changes, such as detours.<br><br>"
					+ "<small>Please note this is a beta feature. Please send any feedback to the developer. Thank you.</small><br><br>"
					+ "<small><b>Another announcement:</b> I am in the process of rebuilding Transit Now from scratch as version 2.0. "
					+ "I apologize for the long delay.<br><br>Follow Transit Now Toronto on Facebook for more details.";

	public static final String SPECIAL_ANNO1 =
			"<big><b>GroceryGo</b> - Save money on your groceries!</big><br><br>Check out my friends' app, GroceryGo. "
					+ "It was built by UofT students for Toronto residents to save on groceries by finding deals from nearby stores. www.grocery-deals.example<br><br>"
					+ "<small><b>Another announcement:</b> I am in the process of rebuilding Transit Now from scratch as version 2.0. "
					+ "I apologize for the long delay.<br><br>Follow Transit Now Toronto on Facebook for more details.";
	public static final String SPECIAL_ANNO2 =
			"<b>Note from developer regarding TTC data</b><br><br> Nextbus.com is the actual provider of all next vehicle GPS information. "
					+ "Therefore, I have no control over their service. For instance, if the Nextbus server is out of service, "
					+ "I cannot provide an immediate fix. If their prediction is off by a couple of minutes, I have no way of fixing that. "
					+ "<br><br>From time to time, Nextbus changes their TTC data, which makes the TTC data on Transit Now Toronto out of date. "
					+ "You can manually update the TTC data yourself via settings -> back/restore -> advanced -> update or simply check Google Play for updates. "
					+ "I will try my best to stay up to date as fast as possible. Thank you for understanding.";
	public static final String SPECIAL_ANNO3 =
			"<b>Bus Letters?</b><br><br> <big>Want to know predictions for a specific direction (bus letters a, b, c)?</big><br><br>1. On Find tab, tap route and choose your route.<br>"
					+ "2. Tap direction. At the top of its popup, you can tab from <b>Simple</b> to <b>Common</b> or <b>More</b> for other <i>specific</i> directions with bus letters.<br><br>"
					+ "Now you will <i>only</i> see predictions for that specific direction.";

	public static final String ROUTE_VALIDATOR_INFO =
			"It seems you have disabled route validation. It is recommended to have it enabled.<br><br>"
					+ "Would you like to enable route validation?<br><br>"
					+ "<small>Route validation ensures you have the latest Nextbus route info.</small>";
	public static final String UPDATE_DB_WITHOUT_SAVED_ROUTES =
			"Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync."
					+ "\n\nDo you still want to continue with data sync?";
	public static final String UPDATE_DB_WITH_SAVED_ROUTES =
			"Syncing route data can take a couple minutes. Your favourites will be backed up to local storage. "
					+ "Would you like to proceed?";
	public static String NO_NETWORK_ENABLED_MSG =
			"You must enable \"Use wireless networks\" under Location & security networks settings to use this feature.";
	public static String NO_NETWORK_ENABLED_MSG_MY_STOPS =
			"Please enable location to sort favourites by location.\n\nTo remove this alert, "
					+ "go to settings and change your the sort type.";
	public static String NO_GPS_ENABLED_MSG =
			"Enabling your WIFI or GPS leads to accurate results.\n\nNote that GPS requires a clear view "
					+ "of the sky." + "\n\nTip: WIFI may perform just as well as GPS, and doesn't require "
					+ "authentication.\n\nYou can disable this alert under Settings.";

	/** Stores statuses. */
	public static ArrayList<Status> objStatuses = new ArrayList<Status>();
	/**
	 * Application object used by copyPremadeDB for preference and sync-setting access.
	 */
	public static TextTCApp CONTEXT;
	/**
	 * Destination number for sendSMS.
	 */
	public static String TTC_NUM;
	/**
	 * Kept on the instance so GetAlerts.onPostExecute can dismiss the previous alerts dialog
	 * before makeAlertsDialog builds a fresh one.
	 */
	Dialog twitterDialog;
	/**
	 * HTML that includes a link, which is why it is shown through makeGenericOKAlert, the helper
	 * that makes links in the message clickable.
	 */
	static String newWarningDirMsg = "Want to know what exact direction your next bus is headed to? "
			+ "<b>Click the button that looks like "
			+ "the one above.</b><br><br><small>"
			+ "<b>Remember:</b> This feature also shows different routes and directions that"
			+ " service this stop, which may be helpful for you.<br><br>Try the new <a href='http://www.app-home.example'>app</a>.</small>";

	public static String SORT_BY_DISTANCE = "distance";

	/**
	 * Backup file kept at the root of external storage; saveFavs writes it, loadFavs reads it and
	 * savedFileExists checks for it.
	 */
	public static String fileName = "tnt_fav_backup.dat";
	/**
	 * Separates the fields of one favourite within a line; saveFavs writes one favourite per line
	 * and loadFavs splits each line on this delimiter.
	 */
	static String DELIM = ",";
	/**
	 * Filled in by updateExternalStorageState and read right after it, so their values are only
	 * meaningful straight after that call.
	 */
	static boolean mExternalStorageAvailable = false;
	static boolean mExternalStorageWriteable = false;
	// three days in milliseconds
	public static long THREE_DAYS_MS = 259200000L;

	// one day in milliseconds
	public static long ONE_DAY_MS = 86400000L;
	public static String adTag = "admob-rev";
	/**
	 * This field and dialogPredictionTimes are set by makePredictionsDialog, and the refresh path
	 * of GetPrediction writes into them, so a refresh needs that dialog to have been built first.
	 */
	private static TextView dialogPredictionDate;
	private static TextView dialogPredictionTimes;
	/**
	 * Set to true once GetAlerts or GetPrediction has shown its dialog and back to false by those
	 * dialogs' back buttons.
	 */
	public static boolean showingDialog = false;
	/**
	 * Intent of the running countdown service; a non-null value means a timer is active, which is
	 * what setTimerOuter and StopTimer check.
	 */
	private Intent intent = null;
	public String currStopTimerID = "";

	/**
	 * Private so the only instance is the one held in UTIL_INSTANCE.
	 */
	private Util() {
	}

	/**
	 * Lazily recreates the singleton only if UTIL_INSTANCE was cleared; callers elsewhere in this
	 * class use the field directly.
	 */
	public static final Util getInstance() {
		if (UTIL_INSTANCE == null) {
			UTIL_INSTANCE = new Util();
		}
		return UTIL_INSTANCE;
	}

	/**
	 * Will get all route data from NextBus.com which can take forever if
	 * don't have good internet connection.
	 * 
	 * @param routes List of routes to query.
	 * @return RouteConfigValue object - route details
	 */
	public static RouteConfigValue getRoutesFromXML(List<String> routes) {
		ArrayList<Route> stops = new ArrayList<Route>();

		try {
			HashMap<String, Direction> directions = new HashMap<String, Direction>();
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			long start = System.currentTimeMillis();
			for (int i = 0; i < routes.size(); i++) {
				stops.add(parser.parseRoute(
						NextbusDataChecker.getCmdRouteConfig("ttc", routes.get(i)),
						directions));
			}
			long stop = System.currentTimeMillis();
			Log.i("TNTLOG", "Parser duration="+(stop-start));
			// The direction collection is the map's values view, holding one entry per distinct
			// key collected over all routes.
			return new RouteConfigValue(stops, directions.values());
		} catch (Throwable t) {
			String msg = t.getMessage();
			if (msg != null) CrashReporter.log(msg);
			Log.e("TNTLOG", msg, t);
		}
		return null;
	}

	/**
	 * Fetches arrivals for one stop on one route, with the stop tag and route tag placed in the
	 * request. The network call is tried twice before giving up, and any failure is rethrown as a
	 * bare Exception with no message, which findPredictionNet turns into a Prediction(true).
	 */
	public static Prediction getPredictions(Stop selectedStop, String directionDetailed)
			throws Exception {
		Prediction p = new Prediction(false);

		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			long start = System.currentTimeMillis();
			String url = "http://webservices.nextbus.com/service/publicXMLFeed?command=predictions&a=ttc&s="
					+ selectedStop.getTag() + "&r=" + selectedStop.getRouteTag();
			try {
				// Stops that combine all branches drop the detailed direction, so the parser gets
				// null and keeps predictions for every branch at the stop.
				if (!selectedStop.isUsesPreciseStopCode()) {
					directionDetailed = null;
				}
				p = parser.parsePredictions(url, directionDetailed);
			} catch (Exception e) {
				Log.e("TNTLOG", "TRYING AGAIN" + e.getMessage(), e);
				p = parser.parsePredictions(url, directionDetailed);
			}
			long stop = System.currentTimeMillis();
			Log.i("TNTLOG", "oldMethod dur="+(stop - start));
		} catch (Throwable t) {
			Log.e("TNTLOG", t.getMessage(), t);
			throw new Exception();
		}

		return p;
	}

	/**
	 * Asks for predictions for every route serving a stop id in one request; if parsing fails, the
	 * empty vector created at the start is returned rather than null.
	 */
	public static Vector<PredictionsP> getAllPredictions(String tag) {
		Vector<PredictionsP> p = new Vector<PredictionsP>();

		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			long start = System.currentTimeMillis();
			String url ="http://webservices.nextbus.com" +
					"/service/publicXMLFeed?command=predictions&a=ttc&stopId=" + tag;

			start = System.currentTimeMillis();
			p = parser.parseListOfPredictionsP(url);
			long stop = System.currentTimeMillis();
			Log.i("TNTLOG", "newMethod dur="+(stop - start));
		} catch (Throwable t) {
			Log.e("TNTLOG", t.getMessage(), t);
		}

		return p;
	}

	/**
	 * Same request shape keyed by stop and route instead of stop id: tag goes into the r parameter
	 * and tag2 into the s parameter.
	 */
	public static Vector<PredictionsP> getAllPredictionsWithoutStopId(String tag, String tag2) {
		Vector<PredictionsP> p = new Vector<PredictionsP>();

		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			long start = System.currentTimeMillis();
			String url ="http://webservices.nextbus.com"
					+ "/service/publicXMLFeed?command=predictions&a=ttc&s=" + tag2 + "&r=" + tag;

			start = System.currentTimeMillis();
			p = parser.parseListOfPredictionsP(url);
			long stop = System.currentTimeMillis();
			Log.i("TNTLOG", "newMethod dur="+(stop - start));
		} catch (Throwable t) {
			Log.e("TNTLOG", t.getMessage(), t);
		}

		return p;
	}

	/**
	 * Sends one vehicle-location request per route tag and concatenates the results in iteration
	 * order. Any failure discards what was already collected and throws a bare Exception.
	 */
	public static ArrayList<VehicleLocation> getVehicleLocations(Vector<String> tags, String dir)
			throws Exception {
		ArrayList<VehicleLocation> v = new ArrayList<VehicleLocation>();

		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);

			Iterator<String> it = tags.iterator();
			String url = "";
			while (it.hasNext()) {
				url =
						"http://webservices.nextbus.com/service/publicXMLFeed?command=vehicleLocations"
								+ "&a=ttc&r=" + it.next() + "&t=0";
				ArrayList<VehicleLocation> vTemp = parser.parseRealtimeLocation(url, dir);
				v.addAll(vTemp);
			}
		} catch (Throwable t) {
			Log.e("TNTLOG", t.getMessage(), t);
			throw new Exception();
		}

		return v;
	}

	/**
	 * Parses the feed at URL_STATUS; failures are logged and rethrown as a bare Exception.
	 */
	public static ArrayList<Status> getStatuses() throws Exception {
		ArrayList<Status> statuses = new ArrayList<Status>();

		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			statuses = parser.parseStatuses(URL_STATUS);
		} catch (Throwable t) {
			Log.e("TNTLOG", t.getMessage(), t);
			throw new Exception();
		}

		return statuses;
	}

	/**
	 * Comparison is case-insensitive after trimming, so " WEST " matches; a null argument throws
	 * NullPointerException, as it does in the three helpers below.
	 */
	public static boolean isDirWest(String s) {
		return s.toLowerCase().trim().compareTo("west") == 0;
	}

	public static boolean isDirEast(String s) {
		return s.toLowerCase().trim().compareTo("east") == 0;
	}

	public static boolean isDirNorth(String s) {
		return s.toLowerCase().trim().compareTo("north") == 0;
	}

	public static boolean isDirSouth(String s) {
		return s.toLowerCase().trim().compareTo("south") == 0;
	}

	public static void doToast(String test, Context context) {
		Toast.makeText(context, test, Toast.LENGTH_LONG).show();
	}

	/**
	 * An empty list is taken to mean the download failed and returns 0 without touching the
	 * database. When final_ is true the tables are wiped with deleteAll first and insertVersion
	 * runs at the end; single-route updates pass false so other routes survive. The tally counts
	 * only stops with a non-null tag: two routes with 10 and 5 stops, one of them untagged, give
	 * 14.
	 */
	public static int updateDBWithRoutes(ArrayList<Route> stops, Context context, boolean final_){
		if (stops.size()==0){
			Log.e(TAG, "Not connected to internet. Could not update TTC info.");
			return 0;
		}
		if (final_){
			dh.deleteAll();
		}
		int tally = 0;
		for(int i=0;i<stops.size();i++){
			Route s = stops.get(i);
			dh.insertRoute(s);
			for(int j=0; j<s.getListOfStops().size(); j++){
				Stop sub = (Stop) s.getListOfStops().get(j);
				if(sub.getTag()!=null){
					dh.insertStop(sub);
					tally++;
				}
			}
		}
		if (final_){
			dh.insertVersion();
		}
		Log.i(TAG, "Updated database with stops. You won't need to do this again unless there's an update.");
		return tally;
	}

	/**
	 * The three deletions run while the log string is being built, in left-to-right order:
	 * directions, then the route, then its stops. Their counts are only logged, and the method
	 * returns false in every case.
	 */
	public static boolean purgeRoute(String route){
		Log.i("TNTLOG", "Number delete. Dirs: "+dh.deleteRouteDirections(route)+", routes: "+ dh.deleteRouteRoute(route)
				+" stops:"+ dh.deleteRouteStops(route));
		return false;
	}

	/**
	 * Sends the prediction request text to TTC_NUM and reports progress through toasts. Two
	 * receivers are registered just before sending, one for the sent result and one for the
	 * delivery report, each matched by its action string. A missing SMS permission surfaces as
	 * SecurityException and gets its own message; any other failure shows a generic one.
	 */
	public static void sendSMS(String predictionInfo, String code, Context c) {
		try{
			String SENT = "SMS_SENT";
			String DELIVERED = "SMS_DELIVERED";

			// Both PendingIntents use request code 0 and no flags, so each action string maps to a
			// single broadcast PendingIntent shared by repeated sends.
			PendingIntent sentPI = PendingIntent.getBroadcast(c, 0, new Intent(SENT), 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(c, 0, new Intent(
					DELIVERED), 0);

			c.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent receivedIntent) {
					// Each receiver unregisters itself on its first broadcast, so it handles
					// exactly one result; if the broadcast never arrives, it stays registered on
					// c.
					c.unregisterReceiver(this);
					switch (getResultCode())
					{
						case Activity.RESULT_OK:
							Toast.makeText(receiverContext, "SMS sent", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							Toast.makeText(receiverContext, "Generic failure", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							Toast.makeText(receiverContext, "No service", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							Toast.makeText(receiverContext, "Null PDU", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							Toast.makeText(receiverContext, "Radio off", Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}, new IntentFilter(SENT));
			c.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context receiverContext, Intent receivedIntent) {
					c.unregisterReceiver(this);
					switch (getResultCode())
					{
						case Activity.RESULT_OK:
							Toast.makeText(receiverContext, "SMS delivered",
									Toast.LENGTH_SHORT).show();
							break;
						case Activity.RESULT_CANCELED:
							Toast.makeText(receiverContext, "SMS not delivered",
									Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}, new IntentFilter(DELIVERED));
			SmsManager smsm = SmsManager.getDefault();
			smsm.sendTextMessage(TTC_NUM, null, predictionInfo, sentPI, deliveredPI);
			Toast.makeText(c, "Text sent...\nCode: "+code, Toast.LENGTH_LONG).show();
		} catch (SecurityException e) {
			Toast.makeText(c, "SMS permissions required for sending SMS", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(c, "Couldn't send message to TTC. " +
					"Please contact developer for assistance.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * A constraint violation, such as the stop already being a favourite, is reported as false;
	 * any other exception reaches the caller.
	 */
	public static boolean insertFavStop(Stop fav){
		try{
			dh.insertFavStop(fav);
			return true;
		} catch (SQLiteConstraintException s){
			return false;
		}

	}

	/**
	 * Returns the trimmed stop id, or the literal text "no stop code" for a null stop;
	 * sendSMSWithConfirmation shows this in the confirmation dialog.
	 */
	public static String getCodeMsg(Stop fav){
		String msg = "no stop code";
		if (fav!=null){
			msg = fav.getStopId().trim();
		}
		return msg;
	}

	/**
	 * Only whether selectAllRoutes throws decides the answer; whatever the query returns is
	 * ignored.
	 */
	public static boolean dbEmpty(){
		boolean isEmpty = true;
		try{
			dh.selectAllRoutes();
			isEmpty = false;
		} catch (Exception e){}
		return isEmpty;
	}

	/**
	 * Probes for one fixed route tag, treating its absence, or any exception during the lookup, as
	 * a database without bus stops.
	 */
	public static boolean dbHasNoBusStops(){
		boolean isEmpty = true;
		try{
			isEmpty = !dh.hasRoute("32");
		} catch (Exception e){}
		return isEmpty;
	}

	/**
	 * Any exception while reading the stored version counts as not being at that version.
	 */
	public static boolean dbIsAtVersion(String version){
		try{
			return dh.isAtVersion(version);
		} catch (Exception e){
			Log.e("TNT-Debug", "Exception getting db version");
			return false;
		}
	}

	/**
	 * An exception during the lookup is treated the same as having no directions.
	 */
	public static boolean dbHasNoDirections(){
		boolean isEmpty = true;
		try{
			isEmpty=!dh.hasDirection();
		} catch (Exception e){}
		return isEmpty;
	}

	/**
	 * Never throws: a failed fetch is replaced by a new Prediction(true), so callers always get an
	 * object back. The result is also stored in the shared static prediction field.
	 */
	public static Prediction findPredictionNet(Stop stop, String dirDetailed){
		try{
			prediction = getPredictions(stop, dirDetailed);
		} catch (Exception e){
			prediction = new Prediction(true);
		}
		return prediction;
	}

	/**
	 * Does nothing when no dialog is given; context is not used.
	 */
	public static void showAcquiringGPSDialog(Context context, ProgressDialog pDialog){
		if (pDialog!=null){
			pDialog.setMessage("Acquiring your location. ");
			pDialog.show();
		}
	}

	/**
	 * True from 00:00 through 06:59 local time: at 6:45 HOUR_OF_DAY is 6, giving true, while at
	 * 7:00 it is 7, giving false.
	 */
	public static boolean isNightTime() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if (hour < 0 || hour > 6)
			return false;
		else
			return true;
	}

	public static void showNoEntryMsg(String entry, Context context){
		int duration = Toast.LENGTH_LONG;
		Toast t = Toast.makeText(context, entry, duration);
		t.show();
	}

	/**
	 * True only when there is an active network and it reports connected; airplane mode gives a
	 * null network info and so false.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Copies the app's private database file byte for byte to the root of external storage, in
	 * chunks of up to 1024 bytes. The source path is built from Constants.APP_PACKAGE_CURRENT and
	 * the fixed file name. Any IOException reaches the caller; GetStopData catches and prints it.
	 */
	public static void backupDatabase() throws IOException {
		//Open your local db as the input stream
		String inFileName = "/data/data/" + Constants.APP_PACKAGE_CURRENT + "/databases/textc.db";
		File dbFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(dbFile);
		// Open the copy on external storage as the output stream
		String outFileName = Environment.getExternalStorageDirectory()+"/textc.db";
		OutputStream output = new FileOutputStream(outFileName);
		// Transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of file, so the loop stops there and each chunk writes only the
		// bytes actually read.
		while ((length = fis.read(buffer))>0){
			output.write(buffer, 0, length);
		}
		// Close the streams
		output.flush();
		output.close();
		fis.close();
	}

	/**
	 * Builds one text block from every prediction at the stop: each one with data adds its quick
	 * stop info and times. The first prediction without data replaces everything gathered so far
	 * with a single N/A message and stops the loop, so [data, no data, data] shows only N/A. An
	 * empty list leaves the text blank. p supplies only the date line, and refresh reruns
	 * GetPrediction in refresh mode, which rewrites this same dialog's text views.
	 */
	public static void makePredictionsDialog(Prediction p, final Context context,
											 final Stop selectedStop, ArrayList<Prediction> predictions){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.predictions);
		dialog.setCancelable(true);
		dialog.setTitle(selectedStop.getName());
		String dirShort = selectedStop.getDirectionShort().toString();
		String dirDetailed = selectedStop.getDirectionDetailed().toString();
		String formatted = "";
		Iterator<Prediction> it = predictions.iterator();
		while(it.hasNext()){
			Prediction pNext = it.next();
			if(predictions.size()>0 && pNext.isHasData()){
				formatted += pNext.getQuickStopInfo(dirShort, dirDetailed)+"\n";
				formatted+= pNext.getTimes(false)+"\n";
			} else{
				formatted = "<br><font color='grey'>N/A - Ensure you are " +
						"connected to the internet and try again.</font><br>";
				break;
			}
		}
		// Stored in statics rather than locals so that GetPrediction.onPostExecute can update this
		// open dialog on refresh.
		dialogPredictionTimes = (TextView)dialog.findViewById(R.id.txtPredictions);
		dialogPredictionTimes.setText(Html.fromHtml(formatted));
		dialogPredictionDate = (TextView)dialog.findViewById(R.id.txt_date);
		dialogPredictionDate.setText(p.getDate());

		Button btnBack = (Button)dialog.findViewById(R.id.predict_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showingDialog=false;
			}
		});

		Button btnRefresh = (Button)dialog.findViewById(R.id.predict_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAsyncTask(UTIL_INSTANCE.new GetPrediction(true, context, selectedStop));
			}
		});
		dialog.show();
	}

	/**
	 * info is parsed as HTML, and after show() the message view gets LinkMovementMethod so anchors
	 * in it open when tapped. The lookup comes after show() because an AlertDialog's views are
	 * created only when it is first shown.
	 */
	public static void makeGenericOKAlert(Context context, String title, String info, int drawable){
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(Html.fromHtml(info));
		alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			} });
		alertDialog.setIcon(drawable);
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Has three outcomes. When UNFAV_ON_DOUBLE_CLICK is set and the stop is already a favourite,
	 * it is deleted and the icon turns white. An existing favourite without that flag gets only a
	 * toast. Otherwise a prompt asks whether to combine branches: Yes stores the stop with precise
	 * codes off, No with them on, and both insert it and turn the icon yellow. The boolean from
	 * insertFavStop is ignored, so a duplicate still turns the icon yellow.
	 */
	public static void addFavouriteWithPrompt(final boolean UNFAV_ON_DOUBLE_CLICK,
											  final Context context, final Stop favouriteStop, final Button button){
		boolean isFav = dh.isFavourited(favouriteStop);
		if(UNFAV_ON_DOUBLE_CLICK && isFav){
			dh.deleteStop(favouriteStop);
			Toast.makeText(context, "Favourite deleted.", Toast.LENGTH_SHORT).show();
			if (button != null){
				button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.addstopwhite));
			}
		} else if(isFav){
			Toast.makeText(context, "Is already favourited.", Toast.LENGTH_SHORT).show();
		}else{

			new AlertDialog.Builder(context)
					.setTitle("Adding Favourite")
					.setMessage("This stop has different branches going "+
							favouriteStop.getDirection().toLowerCase()+"bound.\n\n"+
							"Would you like to combine all branches when viewing arrival times?" +
							"\n\nYou will still be able to view branch specific predictions by " +
							"clicking the branch icon.")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("Yes (Recommended)", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							favouriteStop.setUsesPreciseStopCode(false);
							insertFavStop(favouriteStop);
							if (button != null){
								Drawable drawable = context.getResources().getDrawable(R.drawable.addstopyellow);
								button.setBackgroundDrawable(drawable);
							}
						}
					})
					.setNegativeButton("No (Exact Titled Direction)",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									favouriteStop.setUsesPreciseStopCode(true);
									insertFavStop(favouriteStop);
									if (button != null){
										Drawable drawable = context.getResources().getDrawable(R.drawable.addstopyellow);
										button.setBackgroundDrawable(drawable);
									}
								}
							}).show();
		}
	}

	/**
	 * Shows the direction tip at most once per stored flag, and only when the stop's detailed
	 * direction differs from dirShort. The flag is written after the alert, so an exception before
	 * that point lets the tip appear again next time.
	 */
	public static void showWarningAboutDirections(Stop s,
												  String dirShort,
												  Context context,
												  PreferencesUtil util){
		/**
		 * Ensure user taps direction information button so that they
		 * can see the extra routes.
		 */
		try{
			if (!util.isDirTipShown()){
				if(!s.getDirectionDetailed().equals(dirShort)){
					String newWarningDirMsgP =
							String.format(newWarningDirMsg, s.getDirection()
									, s.getRouteTag());
					makeGenericOKAlert(context, "Tip: Direction",
							newWarningDirMsgP, R.drawable.send_data_button);
					util.editDirTip(true);
				}
			}
		} catch (Exception e){
			Log.e("TNTLOG", e.getMessage(), e);
		}
	}

	/**
	 * One-time tip controlled by the shownCacheTipPref preference, written only after the alert
	 * has been built.
	 */
	public static void showCacheTip(Context context,
									PreferencesUtil util){
		try{
			if (!util.isShownCacheTip()){
				makeGenericOKAlert(context, "Did you know?",
						"The last stop's prediction data you view in this window will be saved/cached for offline use.\n\nJust revisit this window with the same stop if you happen to lose service in the subway for example.",
						R.drawable.ic_menu_help);
				util.editPrefGeneral(PreferencesUtil.shownCacheTipPref, true);
			}
		} catch (Exception e){
			Log.e("TNTLOG", e.getMessage(), e);
		}
	}

	/**
	 * SimilarStops receives only the stop tag and route tag as extras, not the whole stop.
	 */
	public static void startSimilarStopActivity(Context context, Stop s){
		Intent similar = new Intent(context, SimilarStops.class);
		similar.putExtra("stopTag", s.getTag());
		similar.putExtra("routeTag", s.getRouteTag());
		context.startActivity(similar);
	}

	/**
	 * An instance method so the dialog lands in the twitterDialog field, which the next GetAlerts
	 * run dismisses. The source line is made clickable, and a failing show() is logged to
	 * CrashReporter instead of propagating.
	 */
	public void makeAlertsDialog(ArrayList<Status> objStatuses,
								 final Context context, final RemoteAppConfig remoteAppConfig){
		twitterDialog = new Dialog(context);
		twitterDialog.setContentView(R.layout.alerts);
		twitterDialog.setTitle("TTC Service Alerts");
		twitterDialog.setCancelable(true);

		TextView main = (TextView)twitterDialog.findViewById(R.id.txtAlerts);
		main.setText(Html.fromHtml(STR_ALERTS));
		TextView mainSource = (TextView)twitterDialog.findViewById(R.id.txt_source_alerts);
		mainSource.setMovementMethod(LinkMovementMethod.getInstance());
		mainSource.setText(Html.fromHtml(
				"Source: <a href='http://www.ttc.ca/Service_Advisories/all_service_alerts.jsp'>TTC</a>"));
		ImageButton btnBack = (ImageButton)twitterDialog.findViewById(R.id.alerts_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				twitterDialog.dismiss();
				showingDialog=false;
			}
		});
		ImageButton btnRefresh = (ImageButton)twitterDialog.findViewById(R.id.alerts_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeAsyncTask(UTIL_INSTANCE.new GetAlerts(true, context, remoteAppConfig));
			}
		});
		try{
			twitterDialog.show();
		} catch (Exception e){
			CrashReporter.log(e);
		}
	}

	/**
	 * Queries net for XML file containing all the routes for TTC
	 */
	public static ArrayList<String> getRoutesFromNet() {
		ArrayList<String> routes = null;

		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			routes = parser
					.parseListOfRoutes("http://webservices.nextbus.com/service/publicXMLFeed?command=routeList&a=ttc");
		} catch (Throwable t) {
			CrashReporter.log(t.getMessage());
			Log.e("TNTLOG", t.getMessage(), t);
		}
		return routes;
	}

	/**
	 * Returns null on any failure; GetWeather then leaves its cache untouched.
	 */
	public static Weather getWeather(){
		Weather w = null;
		try {
			StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
			w = parser
					.parseWeather("http://api.worldweatheronline.com/free/v1/weather.ashx?q=Toronto,Canada&format=xml&num_of_days=1&key=YOUR_API_KEY");
		} catch (Throwable t) {
			Log.e("TNTLOG", t.getMessage(), t);
		}
		return w;
	}

	/**
	 * Lets the user rename a favourite and toggle its branch setting. A blank name falls back to
	 * the stop's own name, and the checkbox value is stored as the string "true" or "false". Only
	 * an update count of exactly 1 counts as success, and only then is the in-memory stop changed;
	 * a duplicate name arrives as SQLiteConstraintException.
	 */
	public static void makeEditStopDialog(final Context context, final Stop s){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.edit_stop);
		dialog.setCancelable(true);
		dialog.setTitle("Edit "+s.getName());
		EditText inputName = (EditText)dialog.findViewById(R.id.edit_stop_add_name);
		inputName.setText(s.getCustomName());
		final CheckBox chkboxIsBranched = (CheckBox)dialog.findViewById(R.id.chkBxSetPrecise);
		chkboxIsBranched.setChecked(s.isUsesPreciseStopCode());

		Button btnSubmit = (Button) dialog.findViewById(R.id.edit_stop_save_button);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText inputName = (EditText)dialog.findViewById(R.id.edit_stop_add_name);
				String newName = inputName.getText().toString();
				if (newName.trim().equals("")){
					newName = s.getName();
				}
				int result = -1;
				String status ="";
				try{
					result = dh.updateFavStop(s, newName, Boolean.toString(chkboxIsBranched.isChecked()));
					if (result == 1){
						s.setUsesPreciseStopCode(chkboxIsBranched.isChecked());
						status = "Successfully changed to "+newName;
					} else{
						status = "ERROR: Could not change to "+newName;
					}
				} catch (SQLiteConstraintException e){
					status = "ERROR (Duplicate name): Could not change "+newName;
				}
				dialog.dismiss();
				Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
			}
		});
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancelEditStop);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Uses the older map flow only when the new-maps preference is off and the device is below API
	 * 29; every other case opens VehiclesMapActivity. In the older flow the stored choice picks
	 * the dialog or one of the two map modes, and a stored value matching none of the three does
	 * nothing.
	 */
	public static void plotMapWithChoice(Context context, Stop selectedStop,
	                                     PreferencesUtil util, TextTCApp ttcApp) {
		if (!PreferenceAccess.isNewMapsEnabled(context) &&
				Build.VERSION.SDK_INT < 29) {
			util.setupPrefs(context);
			String choice = util.getMapChoice();
			if (choice.compareTo("letMeChoose") == 0) {
				makeRealtimeOrStopDialog(context, selectedStop, ttcApp);
			} else if (choice.compareTo("realtime") == 0) {
				showMapBasedOnStop(selectedStop, ttcApp, true);
			} else if (choice.compareTo("allStops") == 0) {
				showMapBasedOnStop(selectedStop, ttcApp, false);
			}
		} else {
			viewVehicleMapActivity(context, selectedStop);
		}
	}

	/**
	 * The stop is handed over as a copy through a SharedResources static instead of intent extras;
	 * a missing stop or latitude is reported and the activity is not opened.
	 */
	public static void viewVehicleMapActivity(Context context, Stop selectedStop) {
		if (selectedStop == null || selectedStop.getLat() == null) {
			CrashReporter.report(new IllegalStateException("Stop was null during transition to VehiclesMapActivity."));
			Toast.makeText(context, "Please try again. If this error happens again, contact support.", Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(context, VehiclesMapActivity.class);
		SharedResources.setStopToDisplayVehicles(selectedStop.copy());
		context.startActivity(intent);
	}

	/**
	 * Each button dismisses the dialog, remembers the choice if the checkbox is ticked, then shows
	 * the map in realtime or all-stops mode.
	 */
	public static void makeRealtimeOrStopDialog(final Context context,
	                                            final Stop selectedStop,
	                                            final TextTCApp ttcApp){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.realtime_or_route_choice);
		dialog.setCancelable(true);
		dialog.setTitle("Realtime Vehicle Locations or Stops");

		final CheckBox chkboxChoice = (CheckBox)dialog.findViewById(R.id.checkbox_default_realtime_choice);
		chkboxChoice.setVisibility(View.VISIBLE);

		Button btnRealtime = (Button) dialog.findViewById(R.id.btn_realtime);
		btnRealtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveChoiceForMap("realtime", chkboxChoice, context);
				showMapBasedOnStop(selectedStop, ttcApp, true);
			}
		});

		Button btnAllStops = (Button) dialog.findViewById(R.id.btn_allstops);
		btnAllStops.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveChoiceForMap("allStops", chkboxChoice, context);
				showMapBasedOnStop(selectedStop, ttcApp, false);
			}
		});
		dialog.show();
	}

	/**
	 * Writes the choice only when the box is ticked; once written, plotMapWithChoice goes straight
	 * to that mode instead of showing the dialog. The realtime parameter carries either choice
	 * string.
	 */
	protected static void saveChoiceForMap(String realtime,
										   final CheckBox chkboxChoice, Context context) {
		if (chkboxChoice.isChecked()){
			PreferencesUtil util = PreferencesUtil.instance(context);
			util.setupPrefs(context);
			util.editMapChoice(realtime);
		}
	}

	/**
	 * Allows up to 200 uses. editNumTimerUsed runs before the remaining count is read, so the
	 * toast reports 200 minus the updated count; past the limit it returns false with an upgrade
	 * message.
	 */
	private static boolean isTimerDemoable(Context context) {
		boolean isTimerDemoable = false;
		PreferencesUtil util = PreferencesUtil.instance(context);
		util.setupPrefs(context);
		int maxTimerCut = 200;
		String msg = "";
		if (PreferencesUtil.getNumTimerUsed() < maxTimerCut){
			util.editNumTimerUsed();
			int numAttempts = maxTimerCut - PreferencesUtil.getNumTimerUsed();
			msg = String.format("You have %s more attempt(s) to use this feature." +
					" Upgrade to PRO remove this limit.", numAttempts);
			isTimerDemoable = true;
		} else {
			isTimerDemoable = false;
			msg = "Upgrade to PRO use this timer countdown, remove ads, and unlock more features.";
		}

		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		return isTimerDemoable;
	}

	/**
	 * Allows one countdown at a time: a non-null stored intent means a timer is running, and a new
	 * one is refused with a toast.
	 */
	public static void setTimerOuter(Stop selectedStop, Context context, Button sender, String selectedVehicleID){
		if (selectedStop != null){
			Intent intent = UTIL_INSTANCE.getIntent();
			if (intent == null){
				makeTimerDialog(context, selectedStop, sender, selectedVehicleID);
			} else{
				Toast.makeText(context, "There's already a count down for a stop. "
						+ "Cancel if needed.", Toast.LENGTH_SHORT).show();
			}
		} else{
			Toast.makeText(context, "Stop hasn't been selected.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stops the service with the same intent that started it and clears the stored intent, so
	 * setTimerOuter can start a new timer afterwards.
	 */
	public static boolean StopTimer(Context context, Button sender){
		boolean isStopped = false;
		Intent intent = UTIL_INSTANCE.getIntent();
		if (intent != null){
			context.stopService(intent);
			UTIL_INSTANCE.setIntent(null);
			isStopped = true;
			if (sender != null){
				sender.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timer));
			}
			Toast.makeText(context, "Notification will be cancelled in a few seconds.",
					Toast.LENGTH_SHORT).show();
		} else{
			Toast.makeText(context, "No timers to stop", Toast.LENGTH_SHORT).show();
		}
		return isStopped;
	}

	/**
	 * Send saves the remember-choice checkbox first and then sends the trimmed stop id through
	 * SmsSender; dirShort is shown as the stop code.
	 */
	public static void makeSMSConfirmDialog(final Context context, final Stop s, String dirShort){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.confirm_text);
		dialog.setCancelable(true);
		dialog.setTitle("Confirmation SMS to TTC");

		final CheckBox chkboxChoice = (CheckBox) dialog.findViewById(R.id.checkbox_sms_remember_choice);
		TextView text = (TextView)dialog.findViewById(R.id.text_sms_info);
		text.setText(Html.fromHtml(getStopInfo(s, dirShort)));

		Button btnSend = (Button) dialog.findViewById(R.id.button_send_text);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveChoiceForSMS(chkboxChoice, context);
				SmsSender.sendSmsForPredictions(context, s.getStopId().trim());
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel_send_text);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The Code line is added only when dirShort is neither null nor empty.
	 */
	private static String getStopInfo(Stop s, String dirShort) {
		String info = "<b>Stop:</b> " + s.getName() +"<br><b>Route:</b> " + s.getDirection()+"<br>";
		if (dirShort != null
				&& dirShort.compareTo("") != 0){
			info += "<b>Code:</b> " + dirShort;
		}
		return info;
	}

	public static void makeDetailsDialog(Context context, Stop currentStop) {
		final Stop selectedStop = currentStop;
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.details);
		dialog.setCancelable(true);
		dialog.setTitle("Details");
		TextView text = (TextView)dialog.findViewById(R.id.text_details_info);
		text.setText(selectedStop.getDirectionDetailed()+"\n");
		dialog.show();
	}

	/**
	 * Map-marker dialog with three actions: open similar stops, toggle the favourite, or show the
	 * stop in the Find tab. The favourite icon is refreshed when the dialog opens and right after
	 * each tap.
	 */
	public static void makeDetailsDialogForMap(final Context context,
	                                           final Stop currentStop,
	                                           final TextTCApp ttcApp) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.details_map);
		dialog.setCancelable(true);
		dialog.setTitle(currentStop.getDirectionDetailed());
		TextView text = (TextView)dialog.findViewById(R.id.text_details_info);
		text.setText(currentStop.getName());
		Button viewPredictionNow = (Button)dialog.findViewById(R.id.btn_get_prediction_map);
		viewPredictionNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSimilarStopActivity(context, currentStop);
				dialog.dismiss();
			}
		});

		final Button btnAddFav = (Button) dialog.findViewById(R.id.btn_add_to_fav_map);
		btnAddFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFav(currentStop);
				// For a stop that is not yet a favourite, addFavouriteWithPrompt only opens its
				// prompt, so this immediate refresh still shows white and the prompt's own
				// handlers turn the icon yellow.
				refreshFavouriteIcon(dialog, currentStop, btnAddFav, context);
			}

			private void addFav(Stop sender) {
				if (sender != null){
					final boolean UNFAV_ON_DOUBLE_CLICK = true;
					addFavouriteWithPrompt(UNFAV_ON_DOUBLE_CLICK, context, sender, btnAddFav);
				}
			}
		});
		refreshFavouriteIcon(dialog, currentStop, btnAddFav, context);


		Button viewInFindTab = (Button)dialog.findViewById(R.id.btn_map_find_tab);
		viewInFindTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowStopInFind(currentStop, ttcApp);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Yellow marks a stored favourite and white a stop that is not; a null stop leaves the button
	 * unchanged.
	 */
	private static void refreshFavouriteIcon(Dialog dialog, Stop selectedStop, Button btnAddFav,
	                                         Context context) {
		if (selectedStop != null){
			if (dh.isFavourited(selectedStop)){
				btnAddFav.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.addstopyellow));
			} else{
				btnAddFav.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.addstopwhite));
			}
		}
	}

	/**
	 * The dialog is shown before its views are filled; a failed version lookup leaves the version
	 * text as set in the layout.
	 */
	public static void makeAboutDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.about);
		dialog.setTitle("About");
		dialog.setCancelable(true);
		dialog.show();

		TextView contact = (TextView)dialog.findViewById(R.id.text_contact);
		contact.setMovementMethod(LinkMovementMethod.getInstance());
		contact.setText(Html.fromHtml("<a href=\"mailto:feedback@app-home.example\">Send Feedback</a>"));
		TextView like = (TextView)dialog.findViewById(R.id.text_like_about);
		like.setMovementMethod(LinkMovementMethod.getInstance());

		String facebookUrl = "http://www.facebook.com/exampleapp";
		like.setText(Html.fromHtml("<a href=\""+facebookUrl+"\">Like</a> this app on Facebook"));
		TextView website = (TextView)dialog.findViewById(R.id.text_website);
		website.setMovementMethod(LinkMovementMethod.getInstance());
		website.setText(Html.fromHtml("<a href=\"http://www.app-home.example\">App-Home.example</a>"));
		try{
			TextView version = (TextView)dialog.findViewById(R.id.text_version);
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			String ver = "Version: "+info.versionName;
			// The Pro or Lite prefix comes from the build-time flag Constants.IS_PRO.
			String verStr = (Constants.IS_PRO) ? "Donate/Pro "+ver: "Lite "+ver;
			version.setText(verStr);
		} catch (Exception e){

		}
	}

	/**
	 * Delegates entirely to ChangeLog's full log dialog.
	 */
	public static void makeTipDialogNew(Context context){
		new ChangeLog(context).getFullLogDialog().show();
	}

	/**
	 * A null route name is shown as ALL, which is how a full sync is labelled; timeTaken is whole
	 * seconds.
	 */
	public static void makeHowLongItTookDialog(final Context context,
	                                           long timeTaken,
	                                           int stopsInserted,
	                                           String specificRouteToUpdate) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		String msg = "<big>Success</big><br><br>Great, you are up to date! Restarting the app is recommended.<br><br>"
				+"<small><b>Stops updated: </b>"+stopsInserted+"<br>"
				+"<b>Elapsed time (sec): </b>"+timeTaken+"<br>"
				+"<b>Route(s): </b>"+((specificRouteToUpdate != null) ? specificRouteToUpdate : "ALL")
				+"<br></small>";
		b.setMessage(Html.fromHtml(msg))
				.setCancelable(true)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
					}
				});
		AlertDialog a = b.create();
		a.show();
	}

	/**
	 * Plain-text success dialog wrapped in a ScrollView so a long message can scroll.
	 */
	public static void makeHowLongItTookDialogOld(final Context context, long timeTaken,
	                                              int stopsInserted) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		String msg = "Duration: "+timeTaken+" sec\nStops added: "+stopsInserted+
				" \nSuccessfully updated TTC data. Newly updated route will appear at"
				+" the bottom of the route list after restarting app.\n\nIf updating "
				+ "was a mistake, you can revert to the original TTC data via settings Backup & Restore.";

		ScrollView sView = new ScrollView(context.getApplicationContext());
		TextView tView = new TextView(context.getApplicationContext());
		tView.setText(msg);
		tView.setTextSize(14.0f);
		tView.setPadding(8,8,8,8);
		sView.addView(tView);

		alertDialog.setTitle("Success!");
		alertDialog.setView(sView);
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			} });
		alertDialog.show();
	}

	/**
	 * Title and text come from string resources and are shown unformatted in a scrolling view.
	 */
	public static void makeTipDialog(Context context){
		Resources res = context.getResources();
		String title = res.getString(R.string.whatsNewTitle);
		String msg = res.getString(R.string.whatsNewText);

		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		ScrollView sView = new ScrollView(context.getApplicationContext());
		TextView tView = new TextView(context.getApplicationContext());
		tView.setText(msg);
		tView.setTextSize(14.0f);
		tView.setPadding(8,8,8,8);
		sView.addView(tView);

		alertDialog.setTitle(title);
		alertDialog.setView(sView);
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * FavouritePreferencesManager saves the favourites before the user is asked anything, and only
	 * the Yes button writes the external backup file. A false result from saveFavs is treated as
	 * missing storage permission: an explanation is shown and WRITE_EXTERNAL_STORAGE is requested.
	 * Returns true in every case.
	 */
	public static boolean saveFavourites(final Activity activity) {
		FavouritePreferencesManager.saveFavs(activity);
		new AlertDialog.Builder(activity)
				.setTitle("Warning")
				.setMessage("Do you want to save your favourites? This will overwrite any " +
						"existing favourites.\n\n" +
						"Read/write storage permission is required for favourites backup.\n\n" +
						"You can disable this permission in app settings once the action has " +
						"performed for a one time grant.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						boolean success = Util.saveFavs(activity);
						if (!success) {//permission may not have been granted
							// When this activity is embedded in a parent, the permission request
							// goes to the parent, so the result arrives at that parent activity.
							Activity activity_ = ((activity.getParent() == null) ? activity
									: activity.getParent());
							String title = "Permission Required";
							String message = "Favourites were not saved due to lack of storage " +
									"permissions. Try again after you've granted permission.";
							GeneralAlertDialogUtil.createAlertDialog(title, message,
									activity);
							ActivityCompat.requestPermissions(activity_,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									PermissionConstants.PERMISSION_READ_WRITE_FAVS);
						}
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		return true;
	}

	/**
	 * Only the Yes button restores favourites from the backup file. On failure the mystops asked
	 * flag is cleared and storage permission is requested; in both cases the visible list is
	 * reloaded.
	 */
	public static boolean loadFavourites(final Activity activity, final MyStops mystops) {
		new AlertDialog.Builder(activity)
				.setTitle("Loading Favourites")
				.setMessage("Would you like to restore your favourites?\n\n" +
						"Read/write storage permission is required for favourites backup.\n\n" +
						"You can disable this permission in app settings once the action has " +
						"performed for a one time grant.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						boolean success = Util.loadFavs(activity);
						if (!success) {//permission may not have been granted
							if (mystops != null) {
								mystops.askedUserAboutLoadingFavourites = false;
							}
							Activity activity_ = ((activity.getParent() == null) ? activity
									: activity.getParent());
							String title = "Permission Required";
							String message = "Favourites were not restored due " +
									"to lack of storage permissions. Try again after you've " +
									"granted permission.";
							GeneralAlertDialogUtil.createAlertDialog(title, message,
									activity);
							ActivityCompat.requestPermissions(activity_,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									PermissionConstants.PERMISSION_READ_WRITE_FAVS);
						}
						if (mystops != null) {
							mystops.updateListOfStops();
						}
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		return true;
	}

	/**
	 * Deletes all favourites only after the user confirms; returns true at once, before any
	 * answer.
	 */
	public static boolean deleteAllStops(Context c) {
		new AlertDialog.Builder(c)
				.setTitle("Confirm Delete")
				.setMessage("Do you want to delete all your favourite stops?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dh.deleteAllFav();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
		return true;
	}

	/**
	 * Any exception while locating the file is treated as the file not existing.
	 */
	public static boolean savedFileExists() {
		boolean exists = false;
		try {
			File f = new File(Environment.getExternalStorageDirectory(), fileName);
			exists = f.exists();
		} catch (Exception e) {
		}
		return exists;
	}

	public static boolean loadFavs(Context c) {
		return loadFavs(c, false);
	}

	/**
	 * Reads the whole backup file first and then inserts each stop; loading requires fully
	 * mounted, writable storage, so read-only media also returns false. A stop that fails to
	 * insert is skipped, with a toast unless this is a voice call. The success count is the number
	 * of lines parsed, including skipped ones, and only an IOException becomes false.
	 */
	public static boolean loadFavs(Context c, boolean isVoiceIntegration) {
		ArrayList<Stop> stops = new ArrayList<Stop>();
		updateExternalStorageState();
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);
			try {
				BufferedReader textReader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = textReader.readLine()) != null) {
					Stop s = Stop.arrayToStop(line.split(DELIM));
					stops.add(s);
				}
				textReader.close();
				Iterator<Stop> it = stops.iterator();
				while (it.hasNext()) {
					Stop s = it.next();
					try {
						dh.insertFavStop(s);
					} catch (Exception e) {//primary key
						if (!isVoiceIntegration) {
							Toast.makeText(c, "Already have " + s.getRouteTag() + " "
									+ s.getName() + ", skipping...", Toast.LENGTH_SHORT).show();
						}
					}
				}
				if (!isVoiceIntegration) {
					Toast.makeText(c, "Successfully loaded " + stops.size() + " stops from "
							+ fileName, Toast.LENGTH_SHORT).show();
				}
				return true;
			} catch (IOException e) {
				Log.e(TAG, "ERROR! " + e.getMessage());
				return false;
			}
		} else {
			Log.e(TAG, "ERROR! SD card not writeable");
			return false;
		}
	}

	/**
	 * Emits one line per stop, each ending in a newline; an empty list gives an empty string.
	 */
	public static String transformFavsToText(ArrayList<Stop> stops) {
		Iterator<Stop> it = stops.iterator();
		String text = "";
		while (it.hasNext()) {
			Stop s = it.next();
			text += s.getTextDelimitedFormat(DELIM) + "\n";
		}
		return text;
	}

	/**
	 * Mounted storage is both readable and writable, read-only mounts are readable only, and every
	 * other state is neither.
	 */
	static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	/**
	 * Unlike the map choice, this always writes the checkbox state, so unticking it brings the
	 * confirmation back on later sends.
	 */
	protected static void saveChoiceForSMS(final CheckBox chkboxChoice, Context context) {
		PreferencesUtil util = PreferencesUtil.instance(context);
		util.setupPrefs(context);
		util.editSMSConfirmation(chkboxChoice.isChecked());
	}

	/**
	 * The preference decides whether a confirmation dialog appears first; without it the trimmed
	 * stop id is sent at once.
	 */
	public static void sendSMSWithConfirmation(Context context, Stop selectedStop) {
		PreferencesUtil util = PreferencesUtil.instance(context);
		util.setupPrefs(context);
		String msg = getCodeMsg(selectedStop);
		if (util.isChkboxPrefSMSConfirmation()){
			makeSMSConfirmDialog(context, selectedStop, msg);
		} else{
			SmsSender.sendSmsForPredictions(context, selectedStop.getStopId().trim());
		}
	}


	public static void findPredictionsWithChoice(Context context,
	                                             Stop selectedStop, TextTCApp ttcApp) {
		ShowStopInFind(selectedStop, ttcApp);
	}

	/**
	 * With a hyphen, the tag is the text before the first one, so "10-Main" gives "10". Without
	 * one, only the digits are kept and must parse to a positive int, so "Route 7" gives "7". "0"
	 * returns an empty string silently, and a digit-free or int-overflowing string also shows the
	 * corrupt-data dialog before returning the empty string.
	 */
	public static String extractTag(final String raw, final Activity activity) {
		try {
			if (!raw.contains("-")) {
				throw new Exception("Invalid route raw string");
			}
			String [] splitRaw = raw.split("-");
			return splitRaw[0];
		} catch (Exception e) {
			try {
				String strippedNum = Util.stripNonDigits(raw);
				int num = Integer.parseInt(strippedNum);
				if (num > 0) {
					return strippedNum;
				}
			} catch (Exception e_) {
				CorruptDataDialog.buildAlertMessageRouteDataCorrupt(activity);
			}
			// no route tag could be extracted
			return "";
		}
	}

	public static boolean dbHasFavs() {
		return dh.isThereFavs();
	}

	/**
	 * Instance state on the singleton that other screens set and read.
	 */
	private boolean SwitchedTonearestStops = false;

	public void setSwitchedTonearestStops(boolean switchedTonearestStops) {
		SwitchedTonearestStops = switchedTonearestStops;
	}

	public boolean isSwitchedTonearestStops() {
		return SwitchedTonearestStops;
	}

	/**
	 * Nearby stop items held on the singleton for other screens to read back.
	 */
	private ArrayList<Item> NearestStops = new ArrayList<Item>();

	public void setNearestStops(ArrayList<Item> nearestStops) {
		NearestStops = nearestStops;
	}

	public ArrayList<Item> getNearestStops() {
		return NearestStops;
	}

	/**
	 * Whitespace-only strings are not treated as empty.
	 */
	public static boolean IsNullOrEmpty(String str) {
		boolean is = false;
		if (str == null || str.compareTo("") == 0) {
			is = true;
		}
		return is;
	}

	/**
	 * Written by showMapBasedOnStop and read by the map screen through the singleton.
	 */
	private Direction selectedDirectionObj = null;

	public void setSelectedDirectionObj(Direction selectedDirectionObj) {
		this.selectedDirectionObj = selectedDirectionObj;
	}

	public Direction getSelectedDirectionObj() {
		return selectedDirectionObj;
	}

	public void setSelectedStopToFind(Stop selectedStopToFind) {
		this.selectedStopToFind = selectedStopToFind;
	}

	public Stop getSelectedStopToFind() {
		return selectedStopToFind;
	}

	/**
	 * True when the map should show live vehicles; set by showMapBasedOnStop and by
	 * GetPredictionNoDialog's Find-tab display.
	 */
	private boolean isRealTime = false;
	private Stop selectedStopToFind = null;

	/**
	 * Stores the stop on the singleton for the Find tab and switches to tab index 1. A null stop
	 * shows a toast but is still stored and the tab still switches. If NearbyMapActivity reports
	 * that it opened similar stops, its markers are invalidated.
	 */
	public static void ShowStopInFind(Stop stopToFind, TextTCApp ttcApp){

		if (stopToFind == null) {
			Toast.makeText(ttcApp, "Stop is null. Please report to developer.", Toast.LENGTH_SHORT).show();
		}
		UTIL_INSTANCE.setSelectedStopToFind(stopToFind);
		ttcApp.switchTabNotNearest(1);
		if (NearbyMapActivity.isOpenedSimilarStopsActivity())  {
			Log.w("NearbyMapActivityTag", "Invalidating stop markers");
			NearbyMapActivity.invalidateStopMarkers();
		}
	}

	public void setRealTime(boolean isRealTime) {
		this.isRealTime = isRealTime;
	}

	public boolean isRealTime() {
		return isRealTime;
	}

	/**
	 * The direction object is rebuilt only for a non-null stop, so a null stop leaves the previous
	 * direction in place; the mode and stop are then stored and tab index 3 is opened.
	 */
	public static void showMapBasedOnStop(Stop stop,
	                                      TextTCApp ttcApp,
	                                      boolean isRealTime) {

		if (stop != null) {
			Direction direction = new Direction(stop.getDirection(), stop.getRouteTag());
			UTIL_INSTANCE.setSelectedDirectionObj(direction);
		}

		UTIL_INSTANCE.setRealTime(isRealTime);
		UTIL_INSTANCE.setStopToMap(stop);
		ttcApp.switchTab(3);
	}

	/**
	 * Packs the stop's fields into extras for TimerService and starts it through
	 * WakefulIntentService. A null vehicle id becomes an empty string and the precise flag is sent
	 * as "true" or "false". The returned intent is what StopTimer later passes to stopService.
	 */
	public static Intent setTimer(Stop stop, Context context, int countdown,
	                              String destVehicleID){
		Intent intent = new Intent(context, TimerService.class);
		intent.putExtra("PARAM_V_ID", (destVehicleID == null) ? "" : destVehicleID);
		intent.putExtra("PARAM_STOP_ID", stop.getStopId());
		intent.putExtra("PARAM_NAME", stop.getName());
		intent.putExtra("PARAM_CODE", stop.getCode());
		intent.putExtra("PARAM_LON", stop.getLon());
		intent.putExtra("PARAM_LAT", stop.getLat());
		intent.putExtra("PARAM_TAG", stop.getTag());
		intent.putExtra("PARAM_DIRECTION", stop.getDirection());
		intent.putExtra("PARAM_STOP_TAG", stop.getRouteTag());
		intent.putExtra("PARAM_CUSTOM_NAME", stop.getCustomName());
		intent.putExtra("PARAM_TIME", countdown);
		intent.putExtra("PARAM_USE_PRECISE", Boolean.toString(stop.isUsesPreciseStopCode()));
		intent.putExtra("PARAM_DIR_DETAILED_NET", stop.getDirectionDetailedNet(false));
		WakefulIntentService.sendWakefulWork(context, intent);
		return intent;
	}

	/**
	 * Only values from 0 to 49 minutes start a timer; any other picker value just closes the
	 * dialog. The sound checkbox writes its preference as soon as it is toggled, not when OK is
	 * pressed.
	 */
	public static void makeTimerDialog(final Context context, final Stop stopPassed, final Button sender,
	                                   final String destVehicleID){
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.picker_dialog);
		dialog.setCancelable(true);
		dialog.setTitle("Set Timer");
		final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.picker);
		np.setCurrent(1);
		final PreferencesUtil util = PreferencesUtil.instance(context);
		util.setupPrefs(context);
		CheckBox chkboxSound = (CheckBox)dialog.findViewById(R.id.checkBoxNotificationSound);
		chkboxSound.setChecked(PreferencesUtil.isDoDingDong());
		chkboxSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				util.editDingdong(isChecked);
			}
		});

		Button btnOk = (Button) dialog.findViewById(R.id.okPicker);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				int num_min = np.getCurrent();
				if (num_min > -1 && num_min < 50){
					UTIL_INSTANCE.setIntent(setTimer(stopPassed, context, num_min, destVehicleID));
					if (sender != null){
						sender.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cancel_timer));
					}
				}
			}
		});
		Button btnCancel = (Button) dialog.findViewById(R.id.cancelPicker);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Set by makeTimerDialog and cleared by StopTimer; its non-null state is the single "timer
	 * running" signal.
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}

	private Stop stopToMap = null;

	public void setStopToMap(Stop stopToMap) {
		this.stopToMap = stopToMap;
	}

	public Stop getStopToMap() {
		return stopToMap;
	}

	/**
	 * Send debug info to developer via email.
	 */
	public static void sendStopErrorReport(final TextTCApp context,
	                                       final Stop selectedStop) {
		if (selectedStop == null) {
			Toast.makeText(context, "Please select a stop first.", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Error Report");
		alert.setMessage(Html.fromHtml("Reporting " + selectedStop.getDirectionDetailed()
				+ "<br><b>" + selectedStop.getName() + "</b>.<br><br>"
				+ "Please enter a reason for this report.<br><br>"
				+ "<small>Please note: Before reporting an error, ensure your internet "
				+ "connection is working. Also note that some stops aren't active at certain times "
				+ "and that some stops do not support arrival times at all, "
				+ "most typically 'at station' stops.</small>"));

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable reason = input.getText();
				sendReport(context, selectedStop, reason.toString());
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Builds an email intent and offers it through a chooser; the body lists the stop's route,
	 * direction, name and id, plus the app version. If the package lookup fails, the version line
	 * keeps only the Pro/Donate prefix, and a device without a mail app gets a toast.
	 */
	private static void sendReport(TextTCApp context,
	                               Stop selectedStop, String reason) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL,
				new String[] { context.getResources().getString(R.string.email) });
		String errSpec = selectedStop.getQuickInfo();
		email.putExtra(Intent.EXTRA_SUBJECT, "Stop Error: " + errSpec);
		String msg = "I would like to report a problem with the following stop\n\n";
		msg += "Route: " + selectedStop.getRouteTag() + "\n";
		msg += "Direction: " + selectedStop.getDirectionDetailed() + "\n";
		msg += "Stop name: " + selectedStop.getName() + "\n";
		msg += "Stop ID: " + selectedStop.getStopId() + "\n";
		String version = ((Constants.IS_PRO) ? "Pro/Donate " : "");
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			version += info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		msg += "Version: " + version + "\n";
		msg += "Your reason: " + reason;
		email.putExtra(Intent.EXTRA_TEXT, msg);

		try {
			context.startActivity(Intent.createChooser(email, "Send mail..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context,
					"There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reports whether the Wi-Fi radio is switched on, not whether it is connected to a network;
	 * failures count as false.
	 */
	public static boolean isConnectedToWifi(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null) {
				return false;
			}
			return wifi.isWifiEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Joins the elements' string forms with the delimiter between them: ["a","b","c"] with ", "
	 * gives "a, b, c", one element gives just that element, and an empty collection gives an empty
	 * string.
	 */
	public static String join(AbstractCollection<?> s, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		Iterator<?> it = s.iterator();
		if (it.hasNext())
			buffer.append(it.next());
		while (it.hasNext()) {
			buffer.append(delimiter).append(it.next());
		}
		return buffer.toString();
	}

	/**
	 * The html argument is appended to the support site's path and the result is opened in a
	 * browser.
	 */
	public static void showSupportWebsite(View v, Context context,
	                                      String html) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://www.app-support.example/support/"+html));
		context.startActivity(browserIntent);
	}

	public static boolean saveFavs(Context c) {
		return saveFavs(c, false);
	}

	/**
	 * With no favourites nothing is written, yet the method still returns true, so true does not
	 * guarantee a backup file exists. Unwritable storage or a write failure returns false, which
	 * saveFavourites treats as a missing permission. Existing file contents are replaced.
	 */
	public static boolean saveFavs(Context c, boolean isVoiceIntegration) {
		ArrayList<Stop> stops = dh.selectFavStops(null, null);
		if (stops != null && stops.size() > 0) {
			updateExternalStorageState();
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
				File file = new File(Environment.getExternalStorageDirectory(), fileName);
				try {
					String text = transformFavsToText(stops);
					FileWriter out = new FileWriter(file);
					out.write(text);
					out.flush();
					out.close();
					if (!isVoiceIntegration) {
						Toast.makeText(c, "Saved to SD card: " + file, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "ERROR! " + e.getMessage());
					return false;
				}
			} else {
				Log.e(TAG, "ERROR! SD card not writeable");
				return false;
			}
		} else if (!isVoiceIntegration) {
			Toast.makeText(c, "Warning, no favourites could be found. Backup not made.",
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * Rebuilds the database from the bundled copy while keeping the user's favourites. Favourites
	 * must be read before createDataBase, since that step replaces the database they live in. Each
	 * favourite is then reinserted on its own and individual failures are ignored. Last-synced
	 * dates are reset last so a later data sync treats everything as new.
	 */
	public static void copyPremadeDB() throws Error {
		ArrayList<Stop> stopsToSave = null;

		try {
			stopsToSave = dh.selectFavStops(null, null);
		} catch (Exception e) {
			Log.e("TNT", e.toString(), e);
		}

		FavouritePreferencesManager.saveFavs(Util.CONTEXT);

		// need to create database before we can populate it
		try {
			dh.createDataBase();
		} catch (IOException ioe) {
			CrashReporter.log(ioe);
			CrashReporter.report(ioe);
			// Creation failure is reported and then turned into an Error, which unlike an
			// Exception is not caught by ordinary catch blocks upstream.
			throw new Error("Unable to create database");
		}
		// finish creating the database
		try {
			dh.openDataBase();
		} catch (SQLException sqle) {
			CrashReporter.log(sqle);
			CrashReporter.report(sqle);
			throw sqle;
		}

		if (stopsToSave != null && stopsToSave != null && stopsToSave.size() > 0) {
			for (int g = 0; g < stopsToSave.size(); g++) {
				try {
					Stop stopToSave = stopsToSave.get(g);
					dh.insertFavStop(stopToSave);
				} catch (Exception e) {

				}
			}
		}
		try {
			DataSyncSettings dsSettings = new DataSyncSettings(Util.CONTEXT);
			dsSettings.resetDateLastSyncedDeltas();
			dsSettings.resetDateLastSyncedHeavy();
		} catch (Exception e) {
			DebuggerTools.showGenericNotification("Cannot reset sync date (delta + heavy) when copying data", Util.CONTEXT);
		}
	}

	/**
	 * Calculate midpoint between two latitude, longitude points.
	 */
	public static double[] midPoint(double lat1, double lng1, double lat2, double lng2) {
		double dLon = Math.toRadians(lng2 - lng1);

		// convert to radians
		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);
		lng1 = Math.toRadians(lng1);

		double Bx = Math.cos(lat2) * Math.cos(dLon);
		double By = Math.cos(lat2) * Math.sin(dLon);
		double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
				Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
		double lng3 = lng1 + Math.atan2(By, Math.cos(lat1) + Bx);

		double _lat3 = Math.toDegrees(lat3);
		double _lng3 = Math.toDegrees(lng3);
		double[] res = { _lat3, _lng3 };
		return res;
	}

	/**
	 * Local 24-hour time of day, for example "14:05:09".
	 */
	public static String getCurrentTimeStamp() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/**
	 * Collects the stops from the given stop's name onwards that have a prediction
	 * for its first vehicle, stopping at the first one that has none.
	 */
	public static ArrayList<Stop> getFutureStopsWithTimes(Stop prevStop, ArrayList<Stop> stopList){
		String vehicleID = prevStop.getFirstVehicle();
		String name = prevStop.getName();
		int size = stopList.size();
		ArrayList<Stop> intermediateStops = new ArrayList<>();
		boolean isFutureStop = false;
		for (int i=0; i<size; i++){
			Stop s = stopList.get(i);
			// Stops are matched by name, not tag; from the first match on, every later stop is
			// included until one has no prediction for the vehicle. For [A, B, C, D] with prevStop
			// B and the vehicle predicted at B and C but not D, the result is [B, C]. If no name
			// matches, the list is empty.
			if (isFutureStop || s.getName().compareTo(name) == 0){
				// Each stop costs one network request made in sequence, so the time grows with the
				// number of stops covered.
				Prediction p = findPredictionNet(s, null);
				SubPrediction subP = p.getSubPredByVehicleIDNoSort(vehicleID);
				if (subP == null){
					return intermediateStops;
				}
				// Mutates the stops of the passed list by attaching their sub-prediction.
				s.setSubP(subP);
				intermediateStops.add(s);
				isFutureStop = true;
			}
		}
		return intermediateStops;
	}

	@Deprecated
	public static Location getLastLocation(Context context) throws SecurityException {
		Location l = null;
		try {
			// Get the location manager
			LocationManager locationManager = (LocationManager)
					context.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			for (int i=providers.size()-1; i>=0; i--) {
				l = locationManager.getLastKnownLocation(providers.get(i));
				if (l != null) {
					break;
				}
			}
		} catch (SecurityException s) {
			Log.e(TAG, s.getMessage());
			throw s;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			l = null;
		}
		return l;
	}

	/**
	 * Records the order of tab visits in sharedResources.tabTracker, up to 4 entries. A visit
	 * equal to the last recorded tab is not added again: starting empty, visiting 2, then 2, then
	 * 0 gives [2, 0]. Once four entries exist, later visits are ignored, and any exception is
	 * swallowed.
	 */
	public static void trackTab(SharedResources sharedResources,
	                            int index) {
		try {
			if (sharedResources.tabTracker!=null){
				final int size = sharedResources.tabTracker.size();
				if (size == 4) return;
				else if (size>0){
					if (sharedResources.tabTracker.get(size-1) != index){
						sharedResources.tabTracker.add(index);
					}
				}
				else{
					sharedResources.tabTracker.add(index);
				}
			}
		} catch (Exception e){}
	}


	/**
	 * Does nothing if any argument is null; otherwise offers the text through the share chooser.
	 */
	public static void sendStopInfo(TextTCApp c, Stop info, String prediction) {
		if (c == null || info == null || prediction == null) {
			return;
		}
		String shareStr="Predictions for "+
				info.getRouteTag()+" "+
				info.getDirectionShort()+" "+
				info.getName()+": "+
				prediction+" generated by Transit Now Toronto app";

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, shareStr.toString());
		c.startActivity(Intent.createChooser(share, "Share Text"));
	}

	/**
	 * Splits on a hyphen or "towards", and skips a first part that repeats the second, ignoring
	 * case and spaces. With at least three parts left it builds "first, bold first word of second,
	 * to, third", shortening "Station". "East - 10 Main towards Central Station" becomes "East
	 * <b>10</b> to Central Stn". Shorter inputs come back unchanged, and the result is still raw
	 * HTML for formatDirection to render.
	 */
	public static CharSequence filterDirection(String d) {
		String [] splitUp = d.split("-|towards");
		int offset = 0;
		if (splitUp.length >= 2 && splitUp[0].trim().equalsIgnoreCase(splitUp[1].trim())) {
			offset = 1;
		}
		if (splitUp.length >= (3+offset)) {
			String trimMiddle = splitUp[offset+1].trim().split(" ")[0];
			trimMiddle = "<b>"+trimMiddle+"</b>";
			String trimEnds = splitUp[offset+0].trim();
			trimEnds += " "+trimMiddle+" to ";
			trimEnds += splitUp[offset+2].trim().replace("Station", "Stn");
			return trimEnds;
		}
		return d;
	}

	/**
	 * Bolds the first space-separated word and shrinks every other word twice; a line break
	 * follows the first word only when more words come after it. The HTML is joined with spaces
	 * and then parsed.
	 */
	public static CharSequence formatDirection(CharSequence s) {
		String [] splitUp = s.toString().split(" ");
		ArrayList<String> formatted = new ArrayList<String>();
		int size = splitUp.length;
		for (int k=0; k<size; k++) {
			if (k == 0) {
				if (size > 1)
					formatted.add("<b>"+splitUp[k]+"</b><br>");
				else
					formatted.add("<b>"+splitUp[k]+"</b>");
			} else {
				formatted.add("<small><small>"+splitUp[k]+"</small></small>");
			}
		}
		return Html.fromHtml(join(formatted, " "));
	}

	/**
	 * Shows a preloaded interstitial at most once per process and once per three days. The
	 * last-shown time lives in the "revmob" preferences and starts at 0, so the first eligible
	 * call always passes the gap test. The timestamp is written only when an ad is actually loaded
	 * and shown, so an ad that is not ready leaves the next call eligible. The application context
	 * must be a SharedResources.
	 */
	public static void MaybeShowAdmobAd(Activity context){
		if (Constants.IS_PRO) return;
		if (!Constants.OS_GT_FROYO) return;
		if (Constants.SHOWN_ADD){
			Log.w(adTag, "Ad was shown already in same instance of app");
			return;
		}
		final SharedPreferences pref = context.getSharedPreferences("revmob",
				Context.MODE_PRIVATE);
		final long lastDate = pref.getLong("dateAdShown", 0);
		final long today = System.currentTimeMillis();
		boolean three_days_more_since_ad_shown = ((today-lastDate) >= THREE_DAYS_MS);

		if (three_days_more_since_ad_shown){
			final SharedResources sharedResources =
					(SharedResources)context.getApplicationContext();
			final InterstitialAd fAd = sharedResources.getFullScrenAd();
			if (fAd!=null && fAd.isLoaded()){
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("dateAdShown", today);
				editor.commit();
				fAd.show();
				Constants.SHOWN_ADD = true;
				Log.w(adTag, "AD SHOWN: today: "+today+" lastDate: "+lastDate);
			} else{
				Log.w(adTag, "ad not shown becase it was null or isn't ready!!");
			}
		} else{
			Log.w(adTag, "AD NOT SHOWN because it wasnt 3 days yet: today: "+today+" lastDate: "+lastDate);
		}
	}

	/**
	 * From API 11, execute() runs tasks one at a time, so tasks are sent to THREAD_POOL_EXECUTOR
	 * to run in parallel. If the pool rejects the task, the rejection is reported and plain
	 * execute() is tried, with any further failure reported too. Older devices run tasks with
	 * execute() directly.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T>  void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, @SuppressWarnings("unchecked") T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (T[]) params);
			} catch (RejectedExecutionException rej) {
				CrashReporter.report(rej);
				try {
					asyncTask.execute((T[]) params);
				} catch (Exception e) {
					CrashReporter.report(e);
				}
			}
		} else {
			// not supposed to get here unless pre-api 11 phone which is ok
			asyncTask.execute((T[]) params);
		}
	}

	/**
	 * Tries the Facebook app's page scheme first; if starting it fails, for example because no app
	 * handles the scheme, it retries with the web page, and a second failure is only logged.
	 */
	public static void openFacebookIntent(Activity activity) {
		Intent intent = null;
		try {
			final String FB_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + FB_PAGE_ID));
		} catch (Exception e) {
			try {
				//in case facebook isn't installed, to web link
				final String FB_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + FB_PAGE_ID));
			} catch (Exception e2) {
				try {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp"));
				} catch (Exception e3) {
					Log.e("TNTLOG", "Unable to start facebook like page activity at all!!");
					return;
				}
			}
		}

		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			try {
				Log.e("TNTLOG", "Unable to start facebook like page activity, trying to website");
				final String FB_PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + FB_PAGE_ID));
				activity.startActivity(intent);
			} catch (Exception e2) {
				Log.e("TNTLOG", "Unable to start facebook like page activity at all!!");
			}
		}
	}

	/**
	 * Keeps only the ASCII digits '0' through '9' (codes 48 to 57) in order, so "Rt 12a" gives
	 * "12"; other Unicode digits are dropped and an input without digits gives an empty string.
	 */
	public static String stripNonDigits(
			final CharSequence input) {
		final StringBuilder sb = new StringBuilder(
				input.length());
		for (int i = 0; i < input.length(); i++) {
			final char c = input.charAt(i);
			if (c > 47 && c < 58) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Fetches one stop's prediction without a modal dialog and shows it in one of three layouts
	 * chosen by the flags. Without hasMoreInfo it shows the quick view; with hasMoreInfo but not
	 * hasEvenMoreInfo it shows the Find-tab layout; with both it shows the full times for similar
	 * stops. Afterwards the first sub-prediction's vehicle is stored on the stop, which
	 * getFutureStopsWithTimes later reads. Any exception while displaying only hides the progress
	 * bar.
	 */
	public class GetPredictionNoDialog extends AsyncTask<Void, Void, Void> {
		private Prediction p;
		private ProgressBar progressBar;
		TextView txtPrediction;
		private boolean hasMoreInfo = false;
		private boolean hasEvenMoreInfo = false;
		private boolean isSimple = true;
		private boolean hasDue;
		private String dirDetailed = null;
		private TextView lastPred;
		private Context context;
		private Stop selectedStop;
		private Button btnChosenDir;

		public GetPredictionNoDialog(Context context,
		                             Stop selectedStop,
		                             ProgressBar progressBar,
		                             TextView txtPrediction,
		                             boolean hasMoreInfo,
		                             boolean hasEvenMoreInfo,
		                             boolean hasDue,
		                             String dirDetailed,
		                             TextView lastPred,
		                             Button btnChosenDir,
									 boolean isSimple) {
			this.context = context;
			this.selectedStop = selectedStop;
			this.progressBar = progressBar;
			this.txtPrediction = txtPrediction;
			this.hasMoreInfo = hasMoreInfo;
			this.hasEvenMoreInfo = hasEvenMoreInfo;
			this.hasDue = hasDue;
			this.dirDetailed = dirDetailed;
			this.lastPred = lastPred;
			this.btnChosenDir = btnChosenDir;
			this.isSimple = isSimple;
		}

		@Override
		protected void onPreExecute() {
			// The quick view hides its text and last-prediction label while loading, so lastPred
			// must be non-null in this mode.
			if (!hasMoreInfo){
				txtPrediction.setVisibility(View.GONE);
				lastPred.setVisibility(View.GONE);
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// With a null stop p stays null, the display step throws in onPostExecute, and the
			// catch there just hides the progress bar.
			if (selectedStop != null){
				p = findPredictionNet(selectedStop, dirDetailed);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				if (!hasMoreInfo){
					showInQuickView();
				} else if (!hasEvenMoreInfo){
					showInFindTab();
					if (lastPred!=null){
						// The SMS-style text is shown in lastPred below the horizontal times as
						// well.
						lastPred.setText(p.getSMSFormat());
					}
				} else{
					showInSimilarStops();
				}
				progressBar.setVisibility(View.GONE);
				// Runs after the progress bar is hidden, so an exception here still leaves the bar
				// hidden; the stored vehicle links this stop to later future-stop lookups.
				selectedStop.setFirstVehicle(p.getSubPredAt(0).getVehicle());
			} catch (Exception e) {
				if (progressBar!=null){
					progressBar.setVisibility(View.GONE);
				}
			}
		}

		private void showInSimilarStops() {
			CharSequence formatted =
					p.getTimes(hasDue);
			Spanned test = Html.fromHtml(formatted.toString());
			txtPrediction.setText(test);
		}

		/**
		 * The placeholder text is greyed out. Otherwise the direction button is relabelled from
		 * the first sub-prediction's route title: filterDirection output, plus "*" in simple mode
		 * and "(LO)" when the vehicle is affected by a layover, so simple mode with a layover
		 * gives "*(LO)". The singleton is also switched to realtime mapping of this stop, and any
		 * failure while relabelling is ignored.
		 */
		private void showInFindTab() {
			CharSequence predictionHorizontal =
					p.getPredictionsHorizontalFormat(hasDue);
			txtPrediction.setText(predictionHorizontal);
			if (predictionHorizontal.toString().compareTo(NO_PREDICTION_HORIZONTALFORMAT) == 0){
				txtPrediction.setTextColor(context.getResources().getColor(
						R.color.lightgrey));
			} else{
				try{
					if (btnChosenDir != null && p.getSubPrediction().size() > 0){
						SubPrediction sub = (SubPrediction) p.getSubPrediction().get(0);
						String vehAffByLO = "";
						if (isSimple){
							vehAffByLO += "*";
						}
						vehAffByLO = (sub.getAffectedByLayover().equalsIgnoreCase(
								"true")) ?
										vehAffByLO + "(LO)": vehAffByLO;
						btnChosenDir.setText(
								Util
										.formatDirection(
												Util.filterDirection(
														sub.getRouteTile())
														+ vehAffByLO));
						if (Util.UTIL_INSTANCE != null && selectedStop!=null) {
							Util.UTIL_INSTANCE.setRealTime(true);
							Util.UTIL_INSTANCE.setStopToMap(selectedStop);
						}
					}
				} catch (Exception e){}
			}
		}

		/**
		 * Fills the text before making both views visible again, reversing what onPreExecute hid.
		 */
		private void showInQuickView() {
			setTextNewMulti();
			txtPrediction.setVisibility(View.VISIBLE);
			lastPred.setVisibility(View.VISIBLE);
		}

		private void setTextNewMulti() {
			txtPrediction.setTextColor(context.getResources().getColor(R.color.black));

			txtPrediction.setText(Html.fromHtml(p.getFirstTwoPrediction()));

		}

		/**
		 * Colours by an exact case-insensitive match on the first prediction: "Due" red, "1 min"
		 * the colour before red, "2 min" orange, "3 min" yellow, and anything else, such as "4
		 * min", green.
		 */
		private void setTextOldSingle(String predTime) {
			if (predTime.equalsIgnoreCase("Due")) {
				txtPrediction.setTextColor(context.getResources().getColor(
						R.color.quickPredRed));
			} else if (predTime.equalsIgnoreCase("1 min")){
				txtPrediction.setTextColor(context.getResources().getColor(
						R.color.quickPredBeforeRed));
			}
			else if (predTime.equalsIgnoreCase("2 min")){
				txtPrediction.setTextColor(context.getResources().getColor(
						R.color.quickPredOrange));
			}
			else if (predTime.equalsIgnoreCase("3 min")){
				txtPrediction.setTextColor(context.getResources().getColor(
						R.color.quickPredYellow));
			}
			else {
				txtPrediction.setTextColor(context.getResources().getColor(
						R.color.quickPredGreen));
			}

			txtPrediction.setText(p.getFirstPrediction());
		}
	}

	/**
	 * Loads service alerts behind a progress dialog. doInBackground fills STR_ALERTS, from
	 * AlertsFetcher when the remote config enables it and otherwise by scraping the alerts web
	 * page, which is also the fallback if the first source fails. onPostExecute replaces any open
	 * alerts dialog with a new one built from that text.
	 */
	public class GetAlerts extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog;
		private Context context;
		private boolean refreshDialog = false;
		private RemoteAppConfig remoteAppConfig;

		public GetAlerts(boolean refreshDialog, Context context, RemoteAppConfig remoteAppConfig) {
			this.context = context;
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading. Please Wait...");
			this.refreshDialog = refreshDialog;
			this.remoteAppConfig = remoteAppConfig;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			if (remoteAppConfig.isFirebaseAlertsEnabled()) {
				try {
					fetchAlertsFromFirebase();
				} catch (Exception e) { //fallback to direct ttc fetch
					fetchAlertsDirectFromTTCWebsite();
				}
			} else {
				fetchAlertsDirectFromTTCWebsite();
			}

			return null;
		}

		/**
		 * A null or empty alert list is raised as an exception so doInBackground falls back to the
		 * web page.
		 */
		private void fetchAlertsFromFirebase() {
			Alerts alerts = AlertsFetcher.fetchAlerts();
			if (alerts == null || alerts.alerts == null || alerts.alerts.isEmpty()) {
				throw new IllegalStateException("Alerts from Firebase were null.");
			}

			removeExtraSubwayClosureAlertsAndMoveUrgentSubwayDetourToTopOfList(alerts);

			STR_ALERTS = AlertsFormatter.formatAlerts(alerts.getAlerts());
		}

		/**
		 * To avoid clutter with closures, only keep the first 3 non-urgent ones.
		 *
		 * Also the urgent closure (if any) is put at the top of the list.
		 */
		private void removeExtraSubwayClosureAlertsAndMoveUrgentSubwayDetourToTopOfList(Alerts alerts) {
			// Keeps the first three non-urgent closures in list order and moves the last urgent
			// closure seen to the front; other alert types keep their positions. For C1, U1, C2,
			// C3, C4, U2 the closures become U2, C1, C2, C3, with U1 and C4 removed.
			final int MAX_NUM_CLOSURES = 3;
			int numClosures = 0;
			Alert urgentClosureAlert = null;
			Iterator<Alert> iter = alerts.alerts.iterator();

			while (iter.hasNext()) {
				Alert alert = iter.next();
				if (AlertType.SUBWAY_CLOSURE.equals(alert.getAlertType())) {
					if (alert.getPriority() == AlertPriority.URGENT) {
						urgentClosureAlert = alert;
						iter.remove();
					} else if (++numClosures > MAX_NUM_CLOSURES) {
						iter.remove();
					}
				}
			}

			if (urgentClosureAlert != null) {
				alerts.alerts.add(0, urgentClosureAlert);
			}
		}

		/**
		 * Tries the page twice; a null or blank result counts as a failure like an exception.
		 * After the second failure STR_ALERTS is set to a fixed apology message.
		 */
		private void fetchAlertsDirectFromTTCWebsite() {
			try {
				Util.STR_ALERTS = getAlertsFromTTCSite();
				if (Util.STR_ALERTS == null || Util.STR_ALERTS.trim().length() == 0) {
					throw new Exception();
				}
			} catch (Exception e) {
				try {
					Util.STR_ALERTS = "TTC Alerts not available at this time. Please try later.";
					Util.STR_ALERTS = getAlertsFromTTCSite();
					if (Util.STR_ALERTS == null || Util.STR_ALERTS.trim().length() == 0) {
						throw new Exception();
					}
				} catch (Exception f) {
					Util.STR_ALERTS = "TTC Alerts not available at this time. Please try later.";
				}
			}
		}

		/**
		 * Collects the text of every div whose class is exactly "alert-content", skipping text
		 * already contained in what has been gathered. Text starting with "There" loses its " Find
		 * out more." suffix, and each alert is wrapped in white, bold, large font followed by two
		 * line breaks. Finally every "null" substring is removed and "Last updated" becomes a
		 * separate bold label before the single closing font tag.
		 */
		private String getAlertsFromTTCSite() {
			String newString = "";
			try {
				HtmlHelper helper =
						new HtmlHelper(
								new URL("http://www.ttc.ca/Service_Advisories/" +
										"all_service_alerts.jsp"));
				List<TagNode> p = helper.getLinksByClass("alert-content");
				Iterator<TagNode>it = p.iterator();
				while (it.hasNext()){
					TagNode currLink = it.next();
					String temp = currLink.getText().toString();
					if (!newString.contains(temp)){
						if(temp.startsWith("There")){
							temp = temp.replace(" Find out more.", "");
						}
						newString += "<font color='white'><b><big>"+temp+"<br>" +
								"<br>";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// No alert read, as when the page cannot be fetched, gives "" so the caller falls back.
			if (newString.length() == 0) {
				return newString;
			}
			return newString.replace("null", "").replace("Last updated", "</big></b><br>"
					+ "<b>Last updated:</b>")+"</font>";
		}

		/**
		 * Dismisses the progress dialog and any earlier alerts dialog, reporting failures instead
		 * of throwing, then builds the new dialog through the outer instance's makeAlertsDialog.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e){
				CrashReporter.report(e);
			}
			if (twitterDialog != null) {
				try {
					twitterDialog.dismiss();
				} catch (Exception e){
					CrashReporter.report(e);
				}
			}
			makeAlertsDialog(objStatuses, context, remoteAppConfig);
			showingDialog=true;
		}

		/**
		 * The constructor downloads and parses the page on the calling thread, here
		 * doInBackground, and a fetch failure surfaces as IOException.
		 */
		private class HtmlHelper {
			TagNode rootNode;

			/**
			 * Constructor
			 *
			 * @param url - url of web page
			 */
			public HtmlHelper(URL url) throws IOException {
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				rootNode = htmlCleaner.clean(url);
			}

			/**
			 * Searches all nested div elements, and the class attribute must equal classType
			 * exactly, so a div with several classes is not matched.
			 */
			List<TagNode> getLinksByClass(String classType) {
				List<TagNode> linkList = new ArrayList<TagNode>();
				TagNode linkElements[] = rootNode.getElementsByName("div", true);
				for (int i = 0; (linkElements != null) && (i < linkElements.length); i++) {
					String pathClass = linkElements[i].getAttributeByName("class");
					if (pathClass != null && pathClass.equals(classType)) {
						linkList.add(linkElements[i]);
					}
				}
				return linkList;
			}
		}
	}

	/**
	 * Fetches predictions for every route whose stop shares the selected stop's id, in reverse
	 * database order. The one whose route tag matches becomes p; if none matches, p keeps whatever
	 * an earlier run left there. With refreshDialog set the open predictions dialog is updated in
	 * place; otherwise a new one is built.
	 */
	public class GetPrediction extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog;
		private Stop selectedStop;
		private Context context;
		private boolean refreshDialog = false;
		private boolean hasDue = false;

		public GetPrediction(boolean refreshDialog, Context context, Stop selectedStop) {
			this.context = context;
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading. Please Wait...");
			this.refreshDialog = refreshDialog;
			this.selectedStop = selectedStop;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			predictions = new ArrayList<Prediction>();
			String stopID = selectedStop.getStopId();
			// One network request is made per stop row sharing this id, so a stop served by four
			// routes costs four requests.
			ArrayList<Stop> stopsAtID = dh.selectStopsOnStopID(stopID);
			Collections.reverse(stopsAtID);
			Iterator<Stop> it = stopsAtID.iterator();
			while (it.hasNext()){
				Stop stop = it.next();
				Prediction currP = findPredictionNet(stop, null);
				predictions.add(currP);
				if (stop.getRouteTag().equals(selectedStop.getRouteTag())){
					p = currP;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e){
				CrashReporter.report(e);
			}
			if (refreshDialog){
				Iterator<Prediction> it = predictions.iterator();
				String dirShort = selectedStop.getDirectionShort().toString();
				String dirDetailed = selectedStop.getDirectionDetailed().toString();
				String formatted = "";
				while(it.hasNext()){
					Prediction pNext = it.next();
					if(pNext.isHasData()){
						formatted += pNext.getQuickStopInfo(dirShort, dirDetailed)+"\n";
						formatted+= pNext.getTimes(hasDue)+"\n";
					} else{
						formatted = "<br><font color='grey'>N/A - Ensure you are " +
								"connected to the internet and try again.</font><br>";
						break;
					}
				}
				// The refresh path writes into the text views saved by makePredictionsDialog, so
				// it needs that dialog to have been created earlier.
				Util.dialogPredictionDate.setText(p.getDate());
				Util.dialogPredictionTimes.setText(Html.fromHtml(formatted));
			} else{
				makePredictionsDialog(p, context, selectedStop, predictions);
			}
			showingDialog=true;
		}
	}

	/**
	 * Caches the raw weather string in the "weatherCache" preferences. It refetches when the cache
	 * is more than two hours old, has never been written, or holds the placeholder text; otherwise
	 * it parses the cached string. A failed fetch, including getWeather returning null, leaves the
	 * cache unchanged, and the title is set only from complete weather data.
	 */
	public class GetWeather extends AsyncTask<Void, Void, Void> {
		private Weather w = null;
		private TextTCApp ttcApp;

		public GetWeather(TextTCApp ttcApp) {
			this.ttcApp = ttcApp;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			final SharedPreferences pref = ttcApp.getSharedPreferences("weatherCache",
					Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = pref.edit();
			Long lastUpdate = pref.getLong("dateLastUpdate", 0);
			String rawWeatherData = pref.getString("rawWeatherData",
					"TNT / No Weather Data Available");
			// 1000 × 60 × 60 × 2 = 7,200,000 ms, with the long cast applied before the
			// multiplication.
			long TWO_HOUR_MS = (long)1000*60*60*2;
			boolean update = ((System.currentTimeMillis() - lastUpdate) > TWO_HOUR_MS);
			update = update
					|| lastUpdate == 0
					|| rawWeatherData.equals("TNT / No Weather Data Available");

			if (!update){
				try {
					w = new Weather(rawWeatherData);
				} catch (Exception f){
					Log.e("TNTLOG", f.getMessage(), f);
				}
			} else{
				try{
					w = getWeather();
					editor.putLong("dateLastUpdate", System.currentTimeMillis());
					editor.putString("rawWeatherData", w.packageMe());
					editor.commit();
				} catch (Exception e){
					// fails silently if the weather cannot be updated
					Log.e("TNTLOG", e.getMessage(), e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				if (w!=null && w.isComplete()){
					ttcApp.setTitle(w.toString());
				}
			} catch (Exception f){
				Log.e("TNTLOG", f.getMessage(), f);
			}
		}
	}

	/**
	 * Syncs route data, either every route or only specificRouteToUpdate, behind a non-cancelable
	 * progress dialog. The old-DB path downloads route configs, validates them, and writes
	 * directions and stops in one transaction. It then either backs up the database file or
	 * switches off the old method and reloads favourites. The other path replaces the database
	 * with the bundled copy and reinserts favourites, and any exception is reported rather than
	 * shown.
	 */
	public class GetStopData extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog;
		private Context context;
		private TabHost tabHost;
		private long timeTaken = 0;
		private int stopsInserted = 0;
		private boolean backUpDB = true;
		private boolean reportEnabled = false;
		private String specificRouteToUpdate = null;

		public GetStopData(Context context, TabHost switchToTab, boolean isBackingUp,
		                   boolean reportEnabled, String specificRouteToUpdate) {
			this.context = context;
			dialog = new ProgressDialog(context);
			// The longer message appears only when not backing up and no single route (null or
			// empty) is being updated.
			String bigText = !isBackingUp && (specificRouteToUpdate == null
					|| (specificRouteToUpdate != null && specificRouteToUpdate.length()==0))
							? "Loading TTC data. Please do not exit app."
			+"\n\nThis may take a couple " +
					"minutes.\n\n" +
					"Have you checked out the new 2019 edition of Transit Now in the Play store?"
									+ "\n\nAlso check out Cycle Now app for your bike share needs " +
									"and our voice apps on the Google Assistant."
							: "Loading TTC data. Please do not exit app.";
			dialog.setMessage(bigText);
			dialog.setTitle("Syncing Stop Data");
			dialog.setCancelable(false);
			this.tabHost = switchToTab;
			this.backUpDB = isBackingUp;
			this.reportEnabled = reportEnabled;
			this.specificRouteToUpdate = specificRouteToUpdate;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Looper.prepare throws when the pooled thread already has a Looper from an earlier
			// task; that is caught and only logged so the sync still runs.
			try{
				Looper.myLooper();
				Looper.prepare();
			} catch (Exception mayExist){
				try{
					Log.w("Database", "Looper prep failed!");
				}catch (Exception mayExist2){
					CrashReporter.report(mayExist2);
					return null;
				}
			}

			try{
				if (DataHelper.USE_OLD_DB_METHOD) {
					long start = System.currentTimeMillis();

					List<String> routes;
					if (specificRouteToUpdate == null) {
						routes = Util.getRoutesFromNet();
					} else {
						routes = new ArrayList<String>();
						routes.add(specificRouteToUpdate);
					}
					if (routes != null && !routes.isEmpty()) {
						RouteConfigValue routeConfigValue = Util.getRoutesFromXML(routes);

						if (routeConfigValue != null) {
							ArrayList<Route> routeConfigs = routeConfigValue.getRouteConfigs();
							// The number of configs must equal the number of routes requested, so
							// one missing route, for example 149 configs for 150 routes, blocks
							// every write and is reported instead.
							if (routeConfigs != null && !routeConfigs.isEmpty()
									&& routeConfigs.size() == routes.size()
									&& DataSyncProcessor.routesAreLegit(routeConfigs)) {
								if (specificRouteToUpdate != null) {
									// A single-route update removes that route's old directions,
									// route row and stops first, so the inserts below replace them
									// rather than adding duplicates.
									Util.purgeRoute(specificRouteToUpdate);
								}

								// Directions and stops are all written inside one transaction with
								// locking off, so a full sync commits as one unit. The transaction
								// is only marked successful after every insert has returned, and it
								// ends, with locking back on, also when an insert throws.
								dh.db.setLockingEnabled(false);
								dh.db.beginTransaction();
								try {
									Collection<Direction> directions = routeConfigValue.getDirections();
									Iterator<Direction> directionsIter = directions.iterator();
									while (directionsIter.hasNext()) {
										Direction next = directionsIter.next();
										dh.insertDirection(next);
									}
									// The last argument is true only for a full sync, making
									// updateDBWithRoutes call deleteAll and insertVersion; a
									// single route leaves the other routes intact.
									stopsInserted = Util.updateDBWithRoutes(routeConfigs, context, (specificRouteToUpdate == null));

									long stop = System.currentTimeMillis();
									// Integer division truncates to whole seconds, so 95,400 ms is
									// shown as 95.
									timeTaken = (stop - start) / 1000;
									Log.w("Database", "Time get db info: " + timeTaken);
									dh.db.setTransactionSuccessful();
								} finally {
									dh.db.endTransaction();
									dh.db.setLockingEnabled(true);
								}
								if (specificRouteToUpdate == null) {
									// Only a full sync stamps the database version, so a
									// single-route update does not mark the data as current.
									dh.updateVersion("69");
									Log.i("TNT-Debug", "Setting version of DB to 69");
								}
							} else {
								CrashReporter.report(new IllegalStateException(
										"Route configs were empty or did not "
												+ "match the route list during data sync.")
								);
							}
						} else {
							CrashReporter.report(new IllegalStateException("routeConfigValue was null."));
						}
					} else {
						CrashReporter.report(new IllegalStateException("Simple route list was empty during data sync."));
					}
					//copies database
					if (backUpDB){
						try {
							Util.backupDatabase();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else{
						// Without a backup, later syncs take the other branch; a full sync also
						// clears the app's update-required flag and reloads favourites into
						// memory.
						DataHelper.USE_OLD_DB_METHOD = false;

						if (specificRouteToUpdate == null) {
							TextTCApp.UPDATE_DB_REQUIRED = false;
							DatabaseManager.loadFavouritesFromMemory();
						}
					}
				} else{
					ArrayList<Stop> stopsList;
					// Favourites are read before createDataBase replaces the database and are
					// reinserted after it is opened; a failed reinsert stops the loop and is
					// reported by the outer catch.
					stopsList = dh.selectFavStops(null, null);

					DataHelper dh = Util.dh;
					// need to create database before we can populate it
					try {
						dh.createDataBase();
					} catch (IOException ioe) {
						throw new Error("Unable to create database");
					}
					// finish creating the database
					try {
						dh.openDataBase();
					} catch (SQLException sqle) {
						throw sqle;
					}

					if (stopsList != null && stopsList!=null && stopsList.size()>0){
						for (int g=0; g < stopsList.size(); g++){
							Stop stop = stopsList.get(g);
							dh.insertFavStop(stop);
						}
					}
				}

			} catch (Exception e){
				CrashReporter.report(e);
			}
			return null;
		}

		/**
		 * Dismisses the progress dialog, then sends the user to the favourites tab (0) when any
		 * favourites exist, otherwise to the Find tab (1). A toast or the timing dialog follows
		 * depending on reportEnabled, and a single-route update calls back into Find when that is
		 * the context.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e){
				CrashReporter.report(e);
			}
			if (tabHost != null){
				// Send user to favourites tab if there are favourites, otherwise to the find tab
				if (dbHasFavs()){
					tabHost.setCurrentTab(0);
				} else{
					tabHost.setCurrentTab(1);
				}
			}

			if (!reportEnabled) {
				if (context != null) {
					Toast.makeText(context, "Route update successful", Toast.LENGTH_LONG).show();
				}
			} else{
				Util.makeHowLongItTookDialog(context, timeTaken, stopsInserted, specificRouteToUpdate);
			}

			if (specificRouteToUpdate != null && specificRouteToUpdate.length() > 0) {
				// The callback fires only when the task was started from the Find activity; other
				// contexts get just the toast or dialog.
				if (context instanceof Find) {
					Find find = ((Find)context);
					find.onFinishUpdatingRoute(specificRouteToUpdate);
				}
			}
		}
	}
}
