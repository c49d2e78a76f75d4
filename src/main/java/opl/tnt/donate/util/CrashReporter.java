package opl.tnt.donate.util;

import android.util.Log;

/**
 * Keeps breadcrumbs and caught exceptions in the log.
 */
public class CrashReporter {
	private static final String TAG = "CrashReporter";

	public static void log(Object message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void report(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}
}
