package opl.tnt.donate.util.ttcchecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opl.tnt.donate.Find;
import opl.tnt.donate.model.Direction;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.Util;

/**
 * Background check that compares the locally stored shape of one route with the remote route
 * configuration and, on a mismatch, prompts the user to update. doInBackground expects the agency
 * key and the route tag as its two params. It records the run time, builds a RouteState from the
 * local database (total stops, stops per direction name, number of directions) and stores the
 * Integrity result in a field. onPostExecute then reads that field on the UI thread. The Boolean
 * result is always null and is not used.
 */
public class CheckDataTask extends AsyncTask<Object, Void, Boolean> {

	private Find findActivity;
	private static final String TAG = "CheckDataTask";
	private Integrity integrity = null;
    private String routeTag = "";
	
	public CheckDataTask(Find findActivity) {
		this.findActivity = findActivity;
	}
	
	@Override
    protected void onPreExecute() {
    	super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Object... params) {
		try
		{
            String ttcKey = (String) params[0];
            this.routeTag = (String) params[1];

            // track the date check was ran
            CheckDataRoutine.saveRuntimePref(findActivity, routeTag);

            // validate current data with network results
            NextbusDataChecker dataChecker = new NextbusDataChecker(true);

            // route info, here
            RouteState myState = new RouteState();
            int myNumStops = Util.dh.getStopCount(routeTag);
            ArrayList<Direction> dirTags = Util.dh.selectAllDirections(routeTag);
            Map<String, Integer> myDirToNum = new HashMap<>();
            for (Direction dir : dirTags)
            {
                // Direction names are the keys, so directions with the same name collapse into one
                // entry and the last stop count wins.
                myDirToNum.put(dir.getName(), dir.getNumStops());
            }
            myState.setNumStops(myNumStops);
            myState.setDirTagToNumStops(myDirToNum);
            // The direction count is taken from the map size, so it reflects that collapsing.
            myState.setNumDirections(myDirToNum.size());

            // results, here
			this.integrity = dataChecker.getIntegrityLegacy(ttcKey, routeTag, myState);
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			// Any failure leaves integrity null, and onPostExecute then does nothing.
			Log.e(TAG,(msg == null) ? "SD Card failed" : msg);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Boolean valid)
	{
		try
		{
			// The dialog appears only when a result exists and is invalid. A null result shows
			// nothing and logs nothing.
			if (null != this.integrity && !integrity.isValid())
			{
                AlertDialog.Builder builder = new AlertDialog.Builder(findActivity);
                AlertDialog alert;

                // Html.fromHtml renders the line breaks and the small text in the message.
                builder
                        .setMessage(Html.fromHtml("Your TTC data for route " + routeTag  +
                        " is out of date.<br><br><small>This will take a second but you can " +
                        "always perform a route update by accessing the bottom-right menu and " +
                        "selecting 'Update Route Data.'</small>"))
                        .setCancelable(true)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                findActivity.updateRoute(false);
                                GoogleAnalyticsHelper.trackEvent("route_outofdate_prompt_accepted");
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                GoogleAnalyticsHelper.trackEvent("route_outofdate_prompt_ignored");
                            }
                        });
                alert = builder.create();
                alert.show();

                GoogleAnalyticsHelper.trackEvent("route_outofdate_prompt_shown");
			}
			else if (null != this.integrity)
			{
				Log.w(TAG,"Data wasn't stale, result for integrity was: " + integrity.getMsg());
			}
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			Log.e(TAG,(msg == null) ? "SD Card failed" : msg);
		}
	}
}
