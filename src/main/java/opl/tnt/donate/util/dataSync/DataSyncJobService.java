/*
 * Runs the data sync as a Firebase JobDispatcher job. startJobNow schedules a one-off job under a
 * single tag and passes the two validation flags in the job extras. The job runs either within two
 * minutes on any network, or within a window of about two hours on unmetered networks. When the
 * dispatcher starts the job, onStartJob reads the flags. It defers the run if the app is active
 * and validation is not forced; otherwise it runs the controller on a background AsyncTask and
 * tells the dispatcher when it finishes and whether to retry.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DebuggerTools;

public class DataSyncJobService extends JobService {
    private static final String TAG = "DataSyncJobService";
    private static final String JOB_TAG_ONCE = "DataSyncJobOnce";

    // times in seconds
    private static final int PERIODICITY_ONCE = 120;
    /**
     * 7200 seconds; added to the two-minute delay, the deferred window closes 7320 seconds after
     * scheduling.
     */
    private static final int LONG_WINDOW_PERIOD = (int) TimeUnit.HOURS.toSeconds(2);

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        final Bundle extras = jobParameters.getExtras();

        boolean forceValidation = false;
        boolean forceHeavyValidation = false;
        if (extras != null) {
            forceValidation = extras.getBoolean(DataSyncAsyncTask.FORCE_VALIDATION, false);
            forceHeavyValidation = extras.getBoolean(DataSyncAsyncTask.FORCE_HEAVY_VALIDATION, false);
        }

        if (!forceValidation && TextTCApp.active) {
            // Unless forced, don't sync while the app is active; ask for a retry instead.
            DebuggerTools.showGenericNotification("App is in bg, will retry later", this);
            // jobFinished with needsReschedule true hands the job back for a retry under the
            // exponential strategy set in startJobNow.
            jobFinished(jobParameters, true);
            return true;
        }

        Log.d(TAG, "Starting job to perform data sync");
        DebuggerTools.showGenericNotification("Starting job to perform data sync", this);

        try {
            new DataSyncAsyncTask(new DataSyncController(getApplicationContext()), forceValidation, forceHeavyValidation) {
                @Override
                protected void onPostExecute(Boolean success) {
                    // A false result asks the dispatcher to reschedule the job; a true one ends
                    // it.
                    jobFinished(jobParameters, !success);
                }
            }.execute();
        } catch (Exception e) {
            CrashReporter.report(e);
            // Returning false tells the dispatcher that no work is still running for this job.
            return false;
        }

        // True means work goes on in the background, and jobFinished is called later from
        // onPostExecute.
        return true;
    }

    public static void startJobNow(Context context, boolean mustRunNow, boolean forceValidation, boolean forceHeavyValidation) {
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The fixed tag with replace-current means a new request overwrites any pending one
        // instead of queueing a second job.
        final Job.Builder jobBuilder = dispatcher.newJobBuilder()
                .setService(DataSyncJobService.class)
                .setTag(JOB_TAG_ONCE)
                .setRecurring(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true);

        // The extras use the same keys that onStartJob reads, so the flags are carried through to
        // the job start.
        final Bundle bundle = new Bundle();
        bundle.putBoolean(DataSyncAsyncTask.FORCE_VALIDATION, forceValidation);
        bundle.putBoolean(DataSyncAsyncTask.FORCE_HEAVY_VALIDATION, forceHeavyValidation);
        jobBuilder.setExtras(bundle);

        if (mustRunNow) {
            // run immediately
            jobBuilder.setTrigger(Trigger.executionWindow(0, PERIODICITY_ONCE));
            // any network will do
            jobBuilder.setConstraints(Constraint.ON_ANY_NETWORK);
        } else {
            // run at some point within the next window of roughly two hours
            jobBuilder.setTrigger(Trigger.executionWindow(PERIODICITY_ONCE, PERIODICITY_ONCE + LONG_WINDOW_PERIOD));
            // don't use mobile, only on unmetered networks
            jobBuilder.setConstraints(Constraint.ON_UNMETERED_NETWORK);
        }

        dispatcher.mustSchedule(jobBuilder.build());
        Log.d(TAG, "Scheduled data sync job to run now.");
        DebuggerTools.showGenericNotification("Scheduled data job job. Force run: " + mustRunNow, context);
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        // Returning true asks the dispatcher to reschedule the job when it is stopped before
        // finishing.
        return true;
    }

    private static class DataSyncAsyncTask extends AsyncTask<Object, Void, Boolean> {
        static final String FORCE_VALIDATION = "DataSyncService.force_validation";
        static final String FORCE_HEAVY_VALIDATION = "DataSyncService.force_heavy_validation";
        private final WeakReference<DataSyncController> dataSyncControllerWeakRef;
        private final boolean forceValidation;
        private final boolean forceHeavyValidation;

        DataSyncAsyncTask(DataSyncController dataSyncController, boolean forceValidation, boolean forceHeavyValidation) {
            this.dataSyncControllerWeakRef = new WeakReference<>(dataSyncController);
            this.forceValidation = forceValidation;
            this.forceHeavyValidation = forceHeavyValidation;
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            final DataSyncController dataSyncController = dataSyncControllerWeakRef.get();
            // False, and so a retry, comes only from a cleared reference; once perform has run,
            // the task returns true.
            if (dataSyncController == null)
                return false;

            dataSyncController.perform(forceValidation, forceHeavyValidation);
            return true;
        }
    }
}
