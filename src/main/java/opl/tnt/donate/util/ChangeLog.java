package opl.tnt.donate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import opl.textc.BuildConfig;
import opl.tnt.donate.R;

/**
 * What's new in this version, and whether this version runs for the first time.
 */
public class ChangeLog {
	private static final String KEY_LAST_VERSION = "PREFS_VERSION_KEY";
	private final Context context;

	public ChangeLog(Context context) {
		this.context = context;
	}

	/** True once per version: the first call after an install or an upgrade. */
	public boolean firstRun() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String last = prefs.getString(KEY_LAST_VERSION, "");
		if (last.equals(BuildConfig.VERSION_NAME)) {
			return false;
		}
		prefs.edit().putString(KEY_LAST_VERSION, BuildConfig.VERSION_NAME).apply();
		return true;
	}

	public AlertDialog getFullLogDialog() {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.whatsNewTitle)
				.setMessage(R.string.whatsNewText)
				.setPositiveButton("Ok", null)
				.create();
	}
}
