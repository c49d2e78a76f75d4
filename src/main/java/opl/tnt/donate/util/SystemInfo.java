/*
 * Reports whether the device is online by asking Util.isOnline.
 */
package opl.tnt.donate.util;

import android.content.Context;

public class SystemInfo {

	public static boolean isOnline(Context context) {
		return Util.isOnline(context);
	}
}
