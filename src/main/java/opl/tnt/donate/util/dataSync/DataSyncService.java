/*
 * Runs route-data syncs in the background as an IntentService, which handles queued intents one at
 * a time on a worker thread. start packs two force flags into an intent; onHandleIntent reads
 * them, with false as the default, and passes them to DataSyncController.perform.
 */
package opl.tnt.donate.util.dataSync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataSyncService extends IntentService {

    private static final String TAG = "DataSyncService";
    public static final String PARAM_FORCE_VALIDATION = "DataSyncService.force_validation";
    public static final String PARAM_FORCE_HEAVY_VALIDATION = "DataSyncService.force_heavy_validation";

    /**
     * Built with the service itself as the context when the service object is created.
     */
    private final DataSyncController dataSyncController = new DataSyncController(this);

    public DataSyncService(String name) {
        super(name);
    }

    public DataSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            boolean forceValidation = intent.getBooleanExtra(PARAM_FORCE_VALIDATION, false);
            boolean forceHeavyValidation = intent.getBooleanExtra(PARAM_FORCE_HEAVY_VALIDATION, false);

            dataSyncController.perform(forceValidation, forceHeavyValidation);
        } catch (Exception e) {
            // Suppress exceptions.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Both flags are false for an ordinary scheduled check; true values skip the timing gates in
     * DataSyncProcessor.sync.
     */
    public static void start(Context context, boolean forceValidation, boolean forceHeavyValidation) {
        Intent intent = new Intent(context, DataSyncService.class);
        intent.putExtra(PARAM_FORCE_VALIDATION, forceValidation);
        intent.putExtra(PARAM_FORCE_HEAVY_VALIDATION, forceHeavyValidation);
        context.startService(intent);
    }
}
