/*
 * Decides which remote-config alert, if any, to show on an activity. A non-cancelable
 * forced-update dialog takes priority. Otherwise a service alert appears as a dialog when flagged
 * urgent, or as a long toast when not. Once either alert has been shown, the two boolean flags
 * make show() do nothing on this instance. The acknowledged alert revision is stored in default
 * SharedPreferences, so an acknowledged alert does not come back for later instances.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import opl.tnt.donate.R;

public class CriticalAlertManager {

	private static final String TAG = CriticalAlertManager.class.getSimpleName();

	private final Activity activity;
	private final RemoteAppConfig remoteAppConfig;
	/**
	 * Set once a service alert has been presented; together with forcedAppUpdateAlertShown it
	 * blocks every later show() on this instance.
	 */
	private boolean statusAlertShown = false;
	private boolean forcedAppUpdateAlertShown = false;

	public CriticalAlertManager(RemoteAppConfig remoteAppConfig, Activity activity) {
		this.remoteAppConfig = remoteAppConfig;
		this.activity = activity;
	}

	public void show() {
		if (statusAlertShown || forcedAppUpdateAlertShown) {
			return; // Prevent reopening an alert that was already shown
		}
		
		// The forced-update check runs before the service-alert switch, so the update dialog
		// appears even when service alerts are disabled.
		if (isForcedAppUpdateRequired()) {
			showForcedAppUpdateAlertDialog();
			return;
		} 
		
		if (!remoteAppConfig.isServiceAlertEnabled()) {
			Log.i(TAG, "Service alert is disabled.");
			return;
		}
		if (userAlreadyNotifiedOfCurrentAlert()) {
			Log.i(TAG, "User was already notified of current alert: " + getAlertRevision());
			return;
		}

		if (isUrgentAlert()) {
			showAlertDialog();
		} else {
			showSnackbar();
		}
		
		statusAlertShown = true;
	}
	
	private void showSnackbar() {
		Toast.makeText(activity, getServiceAlertMsg(), Toast.LENGTH_LONG).show();
		acknowledgeCurrentAlertRevision();
		statusAlertShown = false;
	}

	private void showAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("Announcement");
		alertDialog.setMessage(Html.fromHtml(getServiceAlertMsg()));
		alertDialog.setIcon(R.drawable.alert);
		// Only Ok records the revision as acknowledged; Remind me later just dismisses, so a later
		// manager instance shows the same revision again.
		alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acknowledgeCurrentAlertRevision();
			}
		});

		alertDialog.setPositiveButton("Remind me later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Any exception from creating or showing the dialog, or a null message view on the cast
		// line, goes to CrashReporter instead of propagating.
		try {
			AlertDialog dialog = alertDialog.create();
			dialog.show();
			((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			//leave statusAlertShown true -> prevent re-open
		} catch (Exception e) {
			CrashReporter.log(e);
		}
	}

	private void showForcedAppUpdateAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.forced_update_app_title);
		alertDialog.setMessage(R.string.forced_update_app_message);
		alertDialog.setIcon(R.drawable.alert);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NewAppSuggester.goToAppSore(activity);
					}
				});

		alertDialog.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// User pressed Later, don't do anything yet.
					}
				});
		// The flag is set only after show() succeeds, so a BadTokenException leaves it false and a
		// later show() tries again.
		try {
			alertDialog.create().show();
			forcedAppUpdateAlertShown = true;
		} catch (WindowManager.BadTokenException e) {
			Log.e(TAG, "Cannot show dialog probably because activity is closed.");
			CrashReporter.log(e.getMessage());
		}

	}


	/**
	 * @return alert revision from the remote config.
	 */
	private long getAlertRevision() {
		return remoteAppConfig.getLong("ALERT_REVISION");
	}

	private boolean isUrgentAlert() {
		return remoteAppConfig.getBoolean("ALERT_IS_URGENT");
	}

	private boolean isForcedAppUpdateRequired() {
		if (remoteAppConfig.getBoolean("FORCED_APP_UPDATE_REQUIRED")) {
			long minVersion = getForcedAppUpdateMinVersion();
			// An update is forced only when the remote flag is on and the minimum version exceeds
			// 443: a minimum of 450 gives true, 443 gives false.
			return 443L < minVersion;
		}
		return false;
	}

	private long getForcedAppUpdateMinVersion() {
		return remoteAppConfig.getLong("FORCED_APP_UPDATE_MIN_VERSION");
	}

	private boolean userAlreadyNotifiedOfCurrentAlert() {
		long currentAlertRevision = getAlertRevision();
		long lastAcknowledgedAlertRevision = getLastAcknowledgedAlertRevision();
		// The stored revision defaults to -1, so with nothing stored any current revision of 0 or
		// more counts as new. With 3 stored, a current revision of 3 counts as already notified,
		// while 4 is shown.
		return currentAlertRevision <= lastAcknowledgedAlertRevision;
	}

	private SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private long getLastAcknowledgedAlertRevision() {
		return getSharedPreferences().getLong("ALERT_REVISION", -1);
	}

	private String getServiceAlertMsg() {
		return remoteAppConfig.getString("ALERT_MSG");
	}

	/**
	 * Stores the revision that remote config holds at the moment of acknowledgement, under the
	 * same key name as the remote value.
	 */
	private void acknowledgeCurrentAlertRevision() {
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		edit.putLong("ALERT_REVISION", getAlertRevision());
		edit.apply();
	}
}
