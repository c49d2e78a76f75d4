/*
 * Callbacks through which CopyPremadeAndSyncAsyncTask reports each outcome on the UI thread.
 */
package opl.tnt.donate.util.dataSync.ui;

public interface CopyPremadeAndSyncListener {
    void onSuccess();

    void onFinishSyncOnly(Boolean syncSuccess);

    void onFailCopyPremadeInAsyncTask();
}
