/*
 * Callback through which DeltaSyncAsyncTask reports the sync result on the UI thread.
 */
package opl.tnt.donate.util.dataSync.ui;

public interface DeltaSyncListener {

    void onFinishSync(Boolean syncSuccess);
}
