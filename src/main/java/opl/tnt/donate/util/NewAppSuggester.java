package opl.tnt.donate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

/**
 * Store pages: this app's, and the newer app's that the screens recommend.
 */
public class NewAppSuggester {
	static final String NEW_APP_PACKAGE = "com.opl.transitnow";

	public static void goToAppSore(Context context) {
		openStorePage(context, Constants.APP_PACKAGE_CURRENT);
	}

	public static void goToNewAppPlayStore(Context context) {
		// The event is logged before any page is opened.
		GoogleAnalyticsHelper.trackEvent("go_to_new_app_store");
		openStorePage(context, NEW_APP_PACKAGE);
	}

	public static void suggestNewApp(String html, final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(Html.fromHtml(html))
				.setPositiveButton("Get the app", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goToNewAppPlayStore(activity);
					}
				})
				.setNegativeButton("Not now", null)
				.show();
	}

	/** The store app's page, or the store's web page where no store app is installed. */
	public static void openStorePage(Context context, String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
