/*
 * Receives the alarm broadcast and hands the work to the job service, asking it to run the data
 * sync right away without forced validation. A scheduling failure is swallowed and only tracked.
 * The result code is set to OK whether or not the job was scheduled.
 */
package opl.tnt.donate.util.dataSync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;

public class DataSyncAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "DataSyncAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received broadcast to start data sync service");
        DebuggerTools.showGenericNotification("Received broadcast to start data sync service", context);

        try {
            DataSyncJobService.startJobNow(context, true, false, false);
        } catch (Exception e) {
            DebuggerTools.showGenericNotification("Error receiving broadcast to start data sync job.", context);
            GoogleAnalyticsHelper.trackEvent("sync_start_rcvr_job_fail");
        }

        setResultCode(Activity.RESULT_OK);
    }
}
