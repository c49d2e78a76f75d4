/*
 * Backs up the favourite stops from the local database into one preference string, and restores
 * them from it. saveFavs writes the stops as text through Util.transformFavsToText. loadFavs
 * splits each line on Util.DELIM back into a Stop and inserts it through Util.dh. Both public
 * methods report any exception and return false instead of throwing.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.model.Stop;

public class FavouritePreferencesManager {

	private static final String PREF_KEY_FAVOURITES_BACKUP = "favourites_backup";

	public static boolean saveFavs(Context context) {
		try {
			return _saveFavs(context);
		} catch (Exception e) {
			CrashReporter.report(e);
			return false;
		}
	}

	private static boolean _saveFavs(Context context) {
		GoogleAnalyticsHelper.trackEvent("save_favs_pref");
		
		DataHelper.initIfRequired(context);
		ArrayList<Stop> savedFavs = Util.dh.selectFavStops(null, null);
		// With no favourites it returns false without writing, so an existing backup is kept
		// rather than overwritten with nothing.
		if (savedFavs == null || savedFavs.isEmpty()) {
			return false;
		}

		// Set preference
		String rawText = Util.transformFavsToText(savedFavs);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_KEY_FAVOURITES_BACKUP, rawText);

		edit.apply();
		return true;
	}

	/**
	 * Load favorite from local preferences and save to local db
	 * 
	 * @param silent
	 *            if true does NOT display a toast
	 */
	public static boolean loadFavs(Context context, boolean silent) {
		try {
			return _loadFavs(context, silent);
		} catch (Exception e) {
			CrashReporter.report(e);
			return false;
		}
	}

	private static boolean _loadFavs(Context context, boolean silent) {
		GoogleAnalyticsHelper.trackEvent("load_favs_pref");

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String rawText = pref.getString(PREF_KEY_FAVOURITES_BACKUP, null);
		if (rawText == null || rawText.isEmpty()) {
			return false;
		}

		List<Stop> savedFavs = new ArrayList<Stop>();
		try {
			BufferedReader bufReader = new BufferedReader(new StringReader(rawText));
			String line = null;
			while ((line = bufReader.readLine()) != null) {
				String[] savedFav = line.split(Util.DELIM);
				// Lines with fewer than 9 fields are skipped. A read or parse exception ends the
				// loop but keeps the stops already parsed.
				if (savedFav.length < 9) {
					continue;
				}
				Stop saveStop = Stop.arrayToStop(savedFav);
				savedFavs.add(saveStop);
			}
		} catch (Exception e) {
			CrashReporter.log("Failed to read saved favourites in preferences.");
			CrashReporter.report(e);
		}

		for (Stop s : savedFavs) {
			try {
				// Any insert failure is reported and, unless silent, shown as an already-have
				// toast; the loop then moves on to the next stop.
				Util.dh.insertFavStop(s);
			} catch (Exception e) {
				CrashReporter.report(e);
				if (!silent) {
					Toast.makeText(context, "Already have " + s.getRouteTag() + " " + s.getName() + ", skipping...", Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (!silent) {
			Toast.makeText(context, "Successfully loaded " + savedFavs.size() + " stops from preferences.", Toast.LENGTH_SHORT).show();
		}
		// True when at least one stop was parsed, even if every insert failed; the toast above
		// counts parsed stops, not inserted ones.
		return !savedFavs.isEmpty();
	}
}
