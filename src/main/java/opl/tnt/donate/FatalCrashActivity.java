/*
 * Shows a screen after a fatal crash, with an HTML body whose links can be tapped and two buttons.
 * One button opens an email draft to support whose subject carries the app version, the Android
 * release and the device. The other opens this app's page in system settings, where the user can
 * clear its data. The three static helpers take their context as arguments, so other screens can
 * call them as well.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import opl.textc.R;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.GoogleAnalyticsHelper;

public class FatalCrashActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fatal_crash);
		GoogleAnalyticsHelper.trackEventSafe("view_fatal_crash_activity", this);

		linkify((TextView) findViewById(R.id.fatal_crash_body),
				this.getString(R.string.fatal_crash_body));

		((Button) this.findViewById(R.id.contact_support))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sendEmailSupport("ttc lite", FatalCrashActivity.this);
					}
				});

		((Button) this.findViewById(R.id.clear_app_data))
			.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = createIntentToOpenAppSettings(FatalCrashActivity.this);
						startActivity(intent);
					}
				});
	}

	public static void linkify(TextView textValue, String txt) {
		try {
			// Without LinkMovementMethod the links in the parsed HTML would show but not respond
			// to taps.
			textValue.setMovementMethod(LinkMovementMethod.getInstance());
			textValue.setText(Html.fromHtml(txt));
		} catch (Exception ex) {
			Log.e("ERROR", "There was an issue linkifying the textview.");
			CrashReporter.report(ex);
		}
	}

	public static Intent createIntentToOpenAppSettings(Context context) {
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// NEW_TASK lets this intent be started from any Context, not only from an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		i.setData(uri);
		return i;
	}

	public static void sendEmailSupport(String appName, Activity activity) {
		String device = Build.MANUFACTURER + " " + Build.MODEL;
		// The subject resource gets four format arguments in this order: version name, Android
		// release, maker and model, and the app name passed in.
		String subject = activity.getString(R.string.email_feedback_subject,
				"4.4.3", Build.VERSION.RELEASE, device, appName);
		String[] addresses = { "support@mailhost.example" };
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// An empty mailto URI with ACTION_SENDTO limits the handlers to email apps; the recipients
		// come from EXTRA_EMAIL instead.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Only launch if some app can handle mailto
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}
}
