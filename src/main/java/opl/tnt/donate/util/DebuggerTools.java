package opl.tnt.donate.util;

import android.content.Context;
import android.util.Log;

public class DebuggerTools {

	private final static String TAG = DebuggerTools.class.getSimpleName();
	
	//to see detail toast logging
	private final static boolean VERBOSE_LOGGING = false; 
	
	/****** Code for debug log *******/
	public static void makeToastAndLog(final Context context, String tag, String msg) {
		// TODO: call super long toast here
		if (context != null && tag != null && msg != null) {
			Log.d(tag, msg);
		} else {
			Log.e(tag, "Error making toast and log");
		}
	}

	public static void makeToastAndLogForced(Context context, String tag, String msg) {
	}

	/**
	 * Display notification with both title and text being given message
	 * 
	 * @param msg
	 * @param context
	 */
	public static void showGenericNotification(String msg, final Context context) {
		if (msg != null && context != null) {
			// The message is used as both title and text. A null argument does nothing.
			showGenericNotification(msg, msg, context);
		}
	}

	/**
	 * Display notification; currently does nothing.
	 */
	public static void showGenericNotification(String title, String msg, final Context context) {
	}

	/**
	 * get current system time as an int
	 */
	private static int currentTimeMillis() {
		// The modulo keeps the value within 0 to Integer.MAX_VALUE - 1, so the int cast never goes
		// negative.
		return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
	}

}
