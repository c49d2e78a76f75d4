/*
 * Runs a route-data update in the background while a non-cancelable progress dialog is shown. In
 * sync-only mode it runs one sync. Otherwise it copies the premade database and syncs only when
 * the premade data is old enough. The context and listener are held weakly. When the task ends,
 * the dialog is dismissed and one listener callback is chosen by the mode and the result. The flag
 * TextTCApp.UPDATE_DB_REQUIRED is cleared on success or in sync-only mode.
 */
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
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncController;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;

// Either perform copy of premade and sync or just execute sync with NextBus
public class CopyPremadeAndSyncAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = "CopyPremadeAndSyncTask";
    private final WeakReference<Context> contextWeakReference;
    private final WeakReference<CopyPremadeAndSyncListener> copyPremadeAndSyncListenerWeakReference;
    private ProgressDialog dialog;
    private boolean syncOnly;

    public CopyPremadeAndSyncAsyncTask(Context ctx, CopyPremadeAndSyncListener copyPremadeAndSyncListener, boolean isSyncOnly) {
        this.contextWeakReference = new WeakReference<>(ctx);
        this.copyPremadeAndSyncListenerWeakReference = new WeakReference<>(copyPremadeAndSyncListener);

        // The dialog is built from the context right away, so this must run on the UI thread with
        // an Activity-type context.
        this.dialog = new ProgressDialog(ctx);
        this.syncOnly = isSyncOnly;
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
            // If the context has been collected, the task reports failure without doing any work.
            if (context == null) {
                return false;
            }

            DataSyncController dataSyncController = new DataSyncController(context);

            // Runs before either branch, so the sync and the copy both find DataHelper set up.
            DataHelper.initIfRequired(context);
            if (syncOnly) {
                CrashReporter.log("Running sync only");
                // The value returned by perform is not used, so this path returns true unless
                // something throws.
                dataSyncController.perform(true, false);
            } else {
                Util.copyPremadeDB();
                // canRunCopyPremade always returns true, so this check never skips the sync
                // decision.
                if (canRunCopyPremade()) {
                    // Syncs only when the premade sync date moved forward 15 by addToDate is still
                    // earlier than today; otherwise the fresh copy is used as is.
                    if (DataSyncProcessor.addToDate(DataSyncSettings.ORIGINAL_DATABASE_SYNC_DATE, 15) < DataSyncSettings.getToday()) {
                        dataSyncController.perform(true, false); // now update
                    }

                }

            }
            return true;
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
        CopyPremadeAndSyncListener listener = copyPremadeAndSyncListenerWeakReference.get();
        // If the listener is gone, no callback runs and UPDATE_DB_REQUIRED keeps its value.
        if (listener == null) {
            return;
        }

        // In sync-only mode, the flag is cleared and onFinishSyncOnly is called whatever the
        // result was.
        if (syncOnly) { // only sync
            listener.onFinishSyncOnly(syncSuccess);
            GoogleAnalyticsHelper.trackEvent("copy_premade_sync_only", String.valueOf(syncSuccess));
            TextTCApp.UPDATE_DB_REQUIRED = false;
            return;
        } else if (syncSuccess != null && syncSuccess) {
            listener.onSuccess();
            TextTCApp.UPDATE_DB_REQUIRED = false;
            GoogleAnalyticsHelper.trackEvent("copy_premade_success");
        } else {
            // After a failed copy, the flag is left set, so another update can be tried.
            listener.onFailCopyPremadeInAsyncTask();
        }
    }

    public static boolean canRunCopyPremade() {
        return true;
    }
}
