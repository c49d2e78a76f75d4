package opl.tnt.donate.util;

import android.content.Context;

/**
 * Asks the transit agency's SMS service for a stop's predictions: the text is the stop ID.
 */
public class SmsSender {

	public static void sendSmsForPredictions(Context context, String stopId) {
		Util.sendSMS(stopId, stopId, context);
	}
}
