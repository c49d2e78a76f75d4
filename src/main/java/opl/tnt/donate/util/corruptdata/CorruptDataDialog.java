/*
 * Shows a single alert when route data is out of sync and offers up to three recoveries: a full
 * re-download after backing up favourites, a copy of the bundled database, or a jump to the newer
 * app's store page. A static flag stops a second call from stacking another dialog on top of the
 * first. Each way out of the dialog clears that flag, whether by a button or by a cancel, so a
 * later call can show it again. Each display is reported to the crash reporter as a non-fatal
 * error and tracked in analytics.
 */
package opl.tnt.donate.util.corruptdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import opl.tnt.donate.R;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncAsyncTask;

public class CorruptDataDialog {
    /**
     * Set when the dialog is shown and cleared by a button handler, or when back or an outside
     * tap cancels the dialog.
     */
    private static boolean showingDialog;

    /**
     * Returns at once while a dialog from an earlier call is still up, so repeated detections
     * produce one dialog instead of one each. The flag is static, so this holds across every
     * activity in the process.
     */
    public static void buildAlertMessageRouteDataCorrupt(final Activity context) {
        if (showingDialog)
            return;

        // Runs only after the guard passes, so a burst of detections sends a single non-fatal
        // report.
        CorruptDataDialog.reportNonFatalCrash();
        showingDialog = true;

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Update Routes Required");
        // Cancelable, so back or a tap outside closes the dialog without any repair; the cancel
        // listener set below then clears the flag.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setMessage(
                "Looks like your route data is out of sync. Please update your route data or ensure you are on the latest version of this app.\n\n" +
                        "We recommend switching to the new Transit Now app on the Google Play Store for the best experience!\n\n" +
                        "Tap outside this dialog or back button to ignore this message.")
                .setNegativeButton("Sync latest", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        // cancel() rather than dismiss() also runs the cancel listener set below,
                        // so the flag is cleared through that path as well.
                        dialog.cancel();

                        // Favourites are backed up before the user is asked. The result picks the
                        // confirmation text: on success it promises the backup, and on failure it
                        // warns that quitting mid-sync is risky.
                        final boolean favsSaved = Util.saveFavs(context);
                        showingDialog = false;

                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_sync_new");
                        new AlertDialog.Builder(context)
                                .setTitle("Sync Routes")
                                .setMessage(favsSaved ?
                                        "Syncing route data can take a couple minutes. Your favourites will be backed up to local storage. Would you like to proceed?" :
                                        "Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync.\n\nDo you still want to continue with data sync?"
                                )
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingDialog = false;
                                        dialog.dismiss();
                                        // Only the Yes answer deletes and re-downloads the
                                        // database; No just closes the confirmation and leaves the
                                        // current data in place.
                                        DatabaseManager.deleteAndReDownloadNextBusDBForUI(context);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                });

        // The positive button is added only when a bundled database copy can run; otherwise the
        // dialog shows just the other two buttons.
        if (CopyPremadeAndSyncAsyncTask.canRunCopyPremade()) {
            dialogBuilder.setPositiveButton("Quick Fix", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    showingDialog = false;

                    try {
                        // The order is copy first, then the data-sync-complete broadcast, then the
                        // restart toast; the toast and the analytics event are reached only if the
                        // copy did not throw.
                        Util.copyPremadeDB();
                        DataSyncProcessor.broadcastDataSyncComplete(context);
                        Toast.makeText(context, "For changes to take effect, restart this app.", Toast.LENGTH_LONG).show();
                        dialog.cancel();

                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_restore_orig");
                    } catch (Error error) {
                        // Error subclasses are caught as well as exceptions. In this branch the
                        // report carries a new IllegalStateException instead of the Error itself,
                        // and the user sees the same failure toast in both branches.
                        Toast.makeText(context, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                        CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        Toast.makeText(context, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        dialogBuilder
                .setNeutralButton("Upgrade app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        showingDialog = false;
                        // Favourites are saved before leaving for the store, and the save result
                        // is not checked on this path.
                        Util.saveFavs(context);
                        NewAppSuggester.goToNewAppPlayStore(context);
                        dialog.dismiss();
                        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_update_app");
                    }
                });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingDialog = false;
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // Tracked after show(), so it counts only dialogs that were actually displayed.
        GoogleAnalyticsHelper.trackEvent("corrupt_db_alert_shown_nearby");
    }

    /**
     * Builds an exception only so the crash reporter records that the dialog was reached; nothing
     * is thrown.
     */
    public static void reportNonFatalCrash() {
        final Throwable e = new IllegalStateException("Corrupt data dialog shown");
        CrashReporter.report(e);
    }
}
