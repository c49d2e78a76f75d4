/*
 * Responds to a broadcast, logged as a boot event, by scheduling a one-off job that sets the
 * nightly data-sync alarm. If scheduling throws, it tracks an analytics event and sets the alarm
 * directly instead. If that also throws, it tracks a second event. The result code is set to OK on
 * every path, because both failures are caught.
 */
package opl.tnt.donate.util.dataSync.boot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.dataSync.DataSyncAlarmManager;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot event received, starting DataSyncBootStrapperService");

        DebuggerTools.showGenericNotification("Boot event received, starting DataSyncBootStrapperService", context);
        // first start a job to wake up the persist job scheduler
        try {
            // The job is scheduled with mustSchedule, which throws if scheduling fails; that throw
            // leads to the fallback below.
            DataSyncBootStrapperService.startJobNow(context);
        } catch (Exception ex) {
            GoogleAnalyticsHelper.trackEvent("boot_sync_alarm_fail_1");

            try {
                // fallback to the default alarm system.
                new DataSyncAlarmManager(context, new RemoteAppConfig()).setNightlyAlarmForDataSync();
            } catch (Exception ex2) {
                GoogleAnalyticsHelper.trackEvent("boot_sync_alarm_fail_2");
            }
        }
        this.setResultCode(Activity.RESULT_OK);
    }
}
