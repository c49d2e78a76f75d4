package opl.tnt.donate.util.dataSync.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.dataSync.DataSyncController;

/**
 * Runs a single data sync in the background while a non-cancelable progress dialog is shown. The
 * context and listener are held weakly, so they are not kept alive. On completion it dismisses the
 * dialog and passes the sync result to the listener. It then clears TextTCApp.UPDATE_DB_REQUIRED.
 */
public class DeltaSyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = "DeltaSyncAsyncTask";

    private final WeakReference<Context> contextWeakReference;
    private final WeakReference<DeltaSyncListener> deltaSyncListenerWeakReference;
    private ProgressDialog dialog;

    public DeltaSyncAsyncTask(Context ctx, DeltaSyncListener deltaSyncListener) {
        this.contextWeakReference = new WeakReference<>(ctx);
        this.deltaSyncListenerWeakReference = new WeakReference<>(deltaSyncListener);

        this.dialog = new ProgressDialog(ctx);
        dialog.setMessage("Updating route data. Please do not exit app.");
        dialog.setTitle("This will take a few seconds.");
        dialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Context context = contextWeakReference.get();
            // If the context has been collected, the task returns false without syncing.
            if (context == null) {
                return false;
            }

            DataSyncController dataSyncController = new DataSyncController(context);

            DataHelper.initIfRequired(context);
            // Unlike the copy task, this returns the result of perform, so a sync failure reaches
            // the listener as false.
            return dataSyncController.perform(true, false);
        } catch (Exception ex) {
            CrashReporter.report(ex);
            Log.e(TAG, String.valueOf(ex.getMessage()));

        } catch (Error ex) {
            CrashReporter.log(ex.getMessage());
            CrashReporter.report(new IllegalStateException("Error was thrown trying to copy premade async."));
            Log.e(TAG, String.valueOf(ex.getMessage()));
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean syncSuccess) {
        super.onPostExecute(syncSuccess);
        try {
            dialog.dismiss();
            dialog = null; // set this to null to prevent memory leak
        } catch (Exception ex) {
            CrashReporter.log(ex);
        }

        // run UI callbacks
        DeltaSyncListener listener = deltaSyncListenerWeakReference.get();
        // When the listener is gone, the analytics event and the flag reset are skipped too.
        if (listener == null) {
            return;
        }

        listener.onFinishSync(syncSuccess);
        // Uses the same event name as the copy task's sync-only path, so the two runs are counted
        // together.
        GoogleAnalyticsHelper.trackEvent("copy_premade_sync_only", String.valueOf(syncSuccess));
        // Cleared even when the sync failed.
        TextTCApp.UPDATE_DB_REQUIRED = false;
    }
}
