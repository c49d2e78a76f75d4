/*
 * Runs one data sync pass and chooses which sync method to use. Each run first re-arms the nightly
 * alarm, then stops if the remote config disables sync or the device is offline. Otherwise the
 * remote sync type picks one of three paths: a delta sync that may fall back to the full sync, a
 * delta sync with no fallback, or the full sync directly, optionally with heavy validation. Each
 * entry point stores the two force flags as fields, so the fallback path reaches the full sync
 * with the same values, including the heavy-only override.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SystemInfo;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;

public class DataSyncController {
    /**
     * When true, the remote disable switch is ignored and the delta path with backup runs whatever
     * sync type is configured.
     */
    public static final boolean FORCE_STRESS_TESTING = false;

    private final Context context;
    private final RemoteAppConfig remoteAppConfig;
    private final DataSyncSettings dataSyncSettings;
    private final DataSyncDeltaFetcher dataSyncDeltaFetcher;
    private final DataSyncProcessor dataSyncProcessor;
    private boolean forceValidation;
    private boolean forceHeavyValidation;

    public DataSyncController(Context context) {
        this.context = context;
        this.remoteAppConfig = new RemoteAppConfig();
        this.dataSyncSettings = new DataSyncSettings(context);
        this.dataSyncDeltaFetcher = new DataSyncDeltaFetcher(context, dataSyncSettings);
        this.dataSyncProcessor = new DataSyncProcessor(dataSyncSettings, context);
    }

    /**
     * Returns true whenever no exception escapes, including runs that stop early because sync is
     * disabled, the device is offline or deltas are missing; false means an exception was reported
     * and shown in a debug notification.
     */
    public boolean perform(boolean forceValidation, boolean forceHeavyValidation) {
        this.forceValidation = forceValidation;
        this.forceHeavyValidation = forceHeavyValidation;

        try {
            _perform();
            return true;
        } catch (Exception e) {
            CrashReporter.log("Failed to run data sync.");
            CrashReporter.report(e);

            final String errorTitle = e.getMessage() != null ? e.getMessage() : "Exception when trying to perform sync";
            DebuggerTools.showGenericNotification("ERROR in performing data sync", errorTitle, context);
            GoogleAnalyticsHelper.trackEvent("sync_process_fail");
            return false;
        }
    }

    /**
     * Goes straight to the full sync and skips alarm rescheduling, remote config, network checks
     * and DataHelper setup; exceptions are not caught here and reach the caller.
     */
    public void performTest(boolean forceValidation, boolean forceHeavyValidation) {
        this.forceValidation = forceValidation;
        this.forceHeavyValidation = forceHeavyValidation;
        dataSyncProcessor.sync(forceValidation, forceHeavyValidation);
    }

    private void _perform() {
        // Comes before every early return below, so the nightly alarm is renewed even on runs that
        // sync nothing.
        rescheduleDataSync(remoteAppConfig);

        if (!remoteAppConfig.isDataSyncServiceAllowed() && !FORCE_STRESS_TESTING) {
            DebuggerTools.showGenericNotification("Cannot perform data sync because it is disabled remotely.", context);
            GoogleAnalyticsHelper.trackEvent("sync_process_skip_disabled");
            return;
        }

        if (isOffline())
            return;

        // Set up only once the disable and offline checks have passed.
        DataHelper.initIfRequired(context);

        final RemoteAppConfig.SyncType syncType = remoteAppConfig.getDataSyncType();
        final boolean alwaysPersistInertDeltasEnabled = remoteAppConfig.isAlwaysPersistInertDeltasEnabled();

        // A sync type that matches none of these branches, null included, ends the run with
        // nothing synced.
        if (syncType == RemoteAppConfig.SyncType.NORMAL || FORCE_STRESS_TESTING) {
            syncDeltas(true, alwaysPersistInertDeltasEnabled);
        } else if (syncType == RemoteAppConfig.SyncType.DELTA_ONLY) {
            syncDeltas(false, alwaysPersistInertDeltasEnabled);
        } else if (syncType == RemoteAppConfig.SyncType.LIGHT_ONLY) {
            useBackupSyncMethodAndLog(RemoteAppConfig.SyncType.LIGHT_ONLY.name());
        } else if (syncType == RemoteAppConfig.SyncType.HEAVY_ONLY) {
            // Sets the field rather than a local, so the full sync started by the helper runs with
            // heavy validation; the value stays until the next perform or performTest overwrites
            // it.
            this.forceHeavyValidation = true;
            useBackupSyncMethodAndLog(RemoteAppConfig.SyncType.HEAVY_ONLY.name());
        }
    }

    private void rescheduleDataSync(final RemoteAppConfig remoteAppConfig) {
        final DataSyncAlarmManager dataSyncAlarmManager = new DataSyncAlarmManager(context, remoteAppConfig);
        dataSyncAlarmManager.setNightlyAlarmForDataSync();
    }

    private void syncDeltas(boolean allowBackupSync, boolean alwaysPersistInertDeltasEnabled) {
        final NextbusDeltaList nextbusDeltaList;
        try {
            nextbusDeltaList = dataSyncDeltaFetcher.fetchDeltas();
        } catch (DataSyncDeltaFetcher.BadClientStateException e) {
            DebuggerTools.showGenericNotification(e.getMessage(), context);
            GoogleAnalyticsHelper.trackEvent("fetch_deltas_bad_state");
            return;
        }

        // A null list, which the fetcher returns on network or parse failure, is handled exactly
        // like an empty one.
        if (deltasEmpty(nextbusDeltaList)) {
            // Checked before the backup flag, so a missing day that the settings allow to be
            // ignored skips the full sync for every sync type.
            if (dataSyncSettings.canIgnoreMissingDeltas()) {
                GoogleAnalyticsHelper.trackEvent("warning_delta_sync_missing");
                DebuggerTools.showGenericNotification("Delta for today was missing, will not use backup sync method, since client is not more than two days apart from last sync. Check delta service why it's missing a day.", context);
                return;
            }

            if (allowBackupSync) {
                GoogleAnalyticsHelper.trackEvent("fetch_deltas_empty_full");
                useBackupSyncMethodAndLog("Delta list was null or empty, starting DataSyncService with regular processing method.");
            }
        } else {
            syncWithDeltas(nextbusDeltaList, allowBackupSync, alwaysPersistInertDeltasEnabled);
        }
    }

    private boolean isOffline() {
        final boolean isOnline = SystemInfo.isOnline(context);
        if (!isOnline) {
            DebuggerTools.showGenericNotification("Cannot perform data sync due to network offline state.", context);
            GoogleAnalyticsHelper.trackEvent("sync_process_skip_offline");
            return true;
        }
        return false;
    }

    /**
     * Any exception from applying deltas is reported. It falls back to the full sync only when
     * backup is allowed (the NORMAL path); under DELTA_ONLY the failure is only reported.
     */
    private boolean syncWithDeltas(final NextbusDeltaList nextbusDeltaList, boolean allowBackupSync, boolean alwaysPersistInertDeltasEnabled) {
        try {
            dataSyncProcessor.syncWithDeltas(nextbusDeltaList, alwaysPersistInertDeltasEnabled);
            GoogleAnalyticsHelper.trackEvent("sync_deltas_success");
            return true;
        } catch (Exception e) {
            CrashReporter.report(e);
            if (allowBackupSync)
                useBackupSyncMethodAndLog(e.getMessage());
            return false;
        }
    }

    private boolean deltasEmpty(final NextbusDeltaList nextbusDeltaList) {
        return nextbusDeltaList == null
                || nextbusDeltaList.getNextbusDeltas() == null
                || nextbusDeltaList.getNextbusDeltas().isEmpty();
    }

    private void useBackupSyncMethodAndLog(String message) {
        CrashReporter.log("Using backup sync method.");
        GoogleAnalyticsHelper.trackEvent("sync_regular_as_backup");
        DebuggerTools.showGenericNotification(message, context);
        // Reads the fields rather than taking parameters, so both the flags from perform and the
        // heavy-only override reach the full sync.
        dataSyncProcessor.sync(forceValidation, forceHeavyValidation);
    }
}
