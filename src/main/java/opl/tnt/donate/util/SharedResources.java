package opl.tnt.donate.util;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.pred.PredictionsP;

/**
 * The Application: what the tabs and screens hand to each other while the app runs.
 */
public class SharedResources extends Application {
	/** Visited tab indexes, the last one on top; back pops it. */
	public final ArrayList<Integer> tabTracker = new ArrayList<Integer>();

	/** The destination stop and the vehicle ridden, from Find's destination arrival. */
	public Stop destStop;
	public String vID;

	/** The last predictions of all routes at a stop, with that stop's ID and when they came. */
	public Vector<PredictionsP> savedPredictionsSimilarStops;
	public String cachedStopID;
	public String cachedTime;

	/** The stops that FutureStopTimes shows from firstStop onward. */
	public Stop firstStop;
	public List<Stop> listStops;

	private static Stop stopToDisplayVehicles;
	private final LocationApplicationManager locationApplicationManager = new LocationApplicationManager();
	private InterstitialAd fullScreenAd;

	public static Stop getStopToDisplayVehicles() {
		return stopToDisplayVehicles;
	}

	public static void setStopToDisplayVehicles(Stop stop) {
		stopToDisplayVehicles = stop;
	}

	public LocationApplicationManager getLocationApplicationManager() {
		return locationApplicationManager;
	}

	public AdRequest getAdRequest() {
		return new AdRequest.Builder().build();
	}

	public InterstitialAd getFullScrenAd() {
		return fullScreenAd;
	}

	public void setFullScrenAd(InterstitialAd ad) {
		this.fullScreenAd = ad;
	}
}
