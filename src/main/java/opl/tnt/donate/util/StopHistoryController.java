package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import opl.tnt.donate.model.Stop;

/**
 * Remembers the last stop shown in Find, in Stop's own text form, so it can be shown again.
 */
public class StopHistoryController {
	private static final String KEY_LAST_STOP = "lastStop";
	/** Stop names hold commas, so the fields are kept apart by a mark that names don't use. */
	private static final String DELIMITER = "~~";

	public static void saveLastStop(Context context, Stop stop) {
		if (stop == null) {
			return;
		}
		prefs(context).edit().putString(KEY_LAST_STOP, stop.getTextDelimitedFormat(DELIMITER)).apply();
	}

	/** Null when no stop was saved or the saved text can't be read. */
	public static Stop openLastStop(Context context) {
		String saved = prefs(context).getString(KEY_LAST_STOP, null);
		if (saved == null) {
			return null;
		}
		try {
			return Stop.arrayToStop(saved.split(DELIMITER, -1));
		} catch (Exception e) {
			CrashReporter.report(e);
			return null;
		}
	}

	public static void clearHistory(Context context) {
		prefs(context).edit().remove(KEY_LAST_STOP).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
