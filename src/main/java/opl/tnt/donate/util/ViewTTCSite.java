/*
 * Opens a route's schedule page in the browser with an ACTION_VIEW intent. The address is built
 * from ROUTES_URL, the route tag and the direction's name; without a route it only shows a toast.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import opl.tnt.donate.model.Direction;

/**
 * Opens the agency's static schedule page of a route in the browser.
 */
public class ViewTTCSite {
	static final String ROUTES_URL = "http://www.ttc.ca/Routes/";

	public static void viewSchedules(Context context, String routeTag, Direction direction) {
		if (Util.IsNullOrEmpty(routeTag)) {
			Util.doToast("Choose a route first.", context);
			return;
		}
		// Without a direction name the route's description page is used; route 55 with direction
		// East gives 55/East.jsp.
		String page = direction == null || Util.IsNullOrEmpty(direction.getName())
				? "RouteDescription" : direction.getName();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ROUTES_URL + routeTag + "/" + page + ".jsp")));
	}
}
