/*
 * Runs as a one-off dispatcher job that sets the nightly data-sync alarm and shows a notification
 * with the outcome. BootReceiver calls startJobNow to schedule it. The dispatcher then calls
 * onStartJob, which does all the work synchronously on the main thread.
 */
package opl.tnt.donate.util.dataSync.boot;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.dataSync.DataSyncAlarmManager;

// Purpose: This is a one time job that boots up whenever the device is reboot.
public class DataSyncBootStrapperService extends JobService {
    private static final String JOB_TAG = "DataSyncBootStrapperJob";
    private static final String TAG = "DataSyncBootStrapper";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "Heartbeat for DataSyncBootStrapperService");
        // This is always run on BOOT
        DataSyncAlarmManager alarmManager = new DataSyncAlarmManager(getApplicationContext(), new RemoteAppConfig());

        String outcomeMsg = "";

        try {
            // A true result from setNightlyAlarmForDataSync is reported as an existing alarm, and
            // false as a newly set one.
            if (alarmManager.setNightlyAlarmForDataSync()) {
                outcomeMsg = "Alarm already exists";
            } else {
                outcomeMsg = "Set recurring check for nextbus data";
            }
        } finally {
            // Runs even if setting the alarm throws; in that case the notification text is blank.
            DebuggerTools.showGenericNotification(outcomeMsg, "", this);
        }
        // False tells the dispatcher the job is already finished, so no jobFinished call is
        // needed.
        return false;
    }

    public static void startJobNow(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job.Builder builder = dispatcher.newJobBuilder()
                .setService(DataSyncBootStrapperService.class)
                .setTag(JOB_TAG)
                .setRecurring(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true);


        // Executes 0 seconds after now
        int now = 0;
        // The job may start any time from 0 to 120 seconds after it is scheduled.
        builder.setTrigger(Trigger.executionWindow(now, now + 120)); // boot should happen right away

        dispatcher.mustSchedule(builder.build());

        DebuggerTools.showGenericNotification("Scheduled data sync boot strapper", context);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // True asks the dispatcher to reschedule the job if it is stopped early, using the retry
        // strategy above.
        return true;
    }
}
