/*
 * Shows an OK alert with the given title and message and the app's alert icon.
 */
package opl.tnt.donate.util;

import android.content.Context;

import opl.tnt.donate.R;

public class GeneralAlertDialogUtil {

	public static void createAlertDialog(String title, String message, Context context) {
		Util.makeGenericOKAlert(context, title, message, R.drawable.alert);
	}
}
