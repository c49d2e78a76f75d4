/*
 * Counts launches in its own preference file and shows a rating dialog once there have been at
 * least seven launches and three days have passed since the first. Rating or declining sets a
 * flag, and after that app_launched returns at once, with no more counting or prompts.
 */
package opl.tnt.donate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Asks for a store rating once the app has been launched often enough over enough days.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launches = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launches);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero means no first launch is stored yet, so the first call records the current time.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// For example, the seventh launch on day four prompts. "Remind me later" changes nothing,
		// so every later launch still meets both limits and prompts again.
		if (launches >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * Util.ONE_DAY_MS) {
			showRateDialog(context, editor);
		}
		// The dialog does not block, so the counts are saved here, before any button is pressed.
		editor.apply();
	}

	/** "No thanks" is remembered through the editor when one is given. */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NewAppSuggester.goToAppSore(context);
						dontShowAgain(editor);
					}
				})
				.setNeutralButton("Remind me later", null)
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dontShowAgain(editor);
					}
				})
				.show();
	}

	private static void dontShowAgain(SharedPreferences.Editor editor) {
		// A caller that passes no editor gets a dialog whose choice is not remembered.
		if (editor != null) {
			editor.putBoolean("dontshowagain", true).apply();
		}
	}
}
