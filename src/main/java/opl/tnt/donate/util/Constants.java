package opl.tnt.donate.util;

import android.os.Build;

import opl.textc.BuildConfig;

public class Constants {
	/** The package whose default preference file ("<package>_preferences") the app shares. */
	public static final String APP_PACKAGE_CURRENT = "opl.tnt.donate";
	public static final boolean IS_PRO = "pro".equals(BuildConfig.FLAVOR);
	public static final boolean OS_GT_FROYO = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	/** Nearby search keeps this many stops per route and direction. */
	public static final int MAX_STOPS_PER_DIR_ROUTE = 2;
	/** Set once the full-screen ad was shown in this run. */
	public static boolean SHOWN_ADD = false;
}
