/*
 * Shows each map tip at most once, keyed by a flag in the default preferences that firstTime reads
 * and then sets. The upgrade tip offers to turn on the new maps through PreferenceAccess and
 * reports whether it appeared. The two vehicle map tips are plain OK alerts.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One-time tips for the map screens; each is shown until the user has seen it once.
 */
public class AlertDialogTips {
	/**
	 * Each tip has its own key, so seeing one tip does not mark the others as seen.
	 */
	private static final String KEY_UPGRADE_MAPS = "tipUpgradeMapsShown";
	private static final String KEY_VEHICLE_MAP = "tipVehicleMapShown";
	private static final String KEY_VEHICLE_MAP_AGAIN = "tipVehicleMapAgainShown";

	/** Offers the new maps on the legacy map tab. True when the tip was shown now. */
	public static boolean showUpgradeMapsTip(final Activity activity) {
		if (!firstTime(activity, KEY_UPGRADE_MAPS)) {
			return false;
		}
		new AlertDialog.Builder(activity)
				.setTitle("New maps")
				.setMessage("Try the new maps: nearby stops and live vehicles on one map. They open the next time the app starts.")
				.setPositiveButton("Use new maps", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button changes the setting. "Not now" or cancelling
						// leaves it unchanged, yet the tip still counts as seen.
						PreferenceAccess.setNewMapsEnabled(activity, true);
					}
				})
				.setNegativeButton("Not now", null)
				.show();
		return true;
	}

	public static void showVehicleMapTip(Activity activity) {
		showOnce(activity, KEY_VEHICLE_MAP, "Map Tip",
				"Tap a stop's label, then its window, to see all routes there. Move the map and press search to find stops in another place.");
	}

	public static void showVehicleMapAgainTip(Activity activity) {
		showOnce(activity, KEY_VEHICLE_MAP_AGAIN, "Vehicles",
				"Vehicles refresh every 20 seconds. Tap one to follow it; switch direction or show other routes with the buttons.");
	}

	private static void showOnce(Activity activity, String key, String title, String message) {
		if (firstTime(activity, key)) {
			Util.makeGenericOKAlert(activity, title, message, android.R.drawable.ic_dialog_info);
		}
	}

	private static boolean firstTime(Activity activity, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(key, false)) {
			return false;
		}
		// The flag is saved before the dialog appears, so a tip that was dismissed unread, or cut
		// off by the app closing, is still not shown again.
		prefs.edit().putBoolean(key, true).apply();
		return true;
	}
}
