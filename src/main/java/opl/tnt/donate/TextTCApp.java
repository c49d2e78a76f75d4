/*
 * Main tabbed screen. `onCreate` loads preferences, remote config, sync settings, the location
 * helper and the database helper. It then builds five tabs (favourites, find, nearby, map, more)
 * and checks whether the local database must be rebuilt or synced before it picks a starting tab.
 * A rebuild takes one of three routes: a full re-download, a delta sync, or a copy of the bundled
 * database followed by a sync. The async tasks report back through the listener callbacks below,
 * which either switch to the find tab or raise the upgrade dialog. Static fields here and the
 * static references set on `Util` are shared with other screens, and free builds also add a banner
 * and an interstitial ad.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import opl.tnt.donate.location.LocationActivityUtil;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.nearbymap.NearbyMapActivity;
import opl.tnt.donate.util.ChangeLog;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.CriticalAlertManager;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.NotificationUtil;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncAlarmManager;
import opl.tnt.donate.util.dataSync.DataSyncSettings;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncAsyncTask;
import opl.tnt.donate.util.dataSync.ui.CopyPremadeAndSyncListener;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncAsyncTask;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncListener;

public class TextTCApp extends TabActivity implements CopyPremadeAndSyncListener,
        DeltaSyncListener, RemoteAppConfig.RemoteAppConfigListener {
    /**
     * True only between `onStart` and `onStop` of this activity, so other code can tell whether
     * the main screen is in the foreground.
     */
    public static boolean active = false;
    public static ArrayList<Stop> NearestStops;
    /**
     * Set to true in `onCreate` when the database version check fails; nothing in this class
     * resets it.
     */
    public static boolean UPDATE_DB_REQUIRED = false;
    /**
     * Copied from remote config in `onActivatedFetched`; while it is true, each config activation
     * shows a warning toast.
     */
    public static boolean NEXTBUS_DARK = false;
    private AdView adView;
    public static final String LOG_TAG_LOAD_DATA = "LoadingTTCData";
    private DataSyncSettings dataSyncSettings;
    private ArrayList<Route> routes;
    private PreferencesUtil prefUtil;
    private SharedResources sharedResources;
    private LocationActivityUtil locationUtil;
    private FirebaseAnalytics firebaseAnalytics;
    private RemoteAppConfig remoteAppConfig;
    private CriticalAlertManager criticalAlertManager;
    private TabHost tabHost;
    /**
     * Static so only one upgrade dialog is shown at a time, even across activity instances; each
     * dialog button clears it before acting.
     */
    private static boolean showingUpgradeDbMsg = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Same conditions under which the banner is created in `onCreate`; in other builds
        // `adView` stays null and this is skipped.
        if (adView != null && Constants.OS_GT_FROYO) {
            adView.resume();
        }

        // Make sure we listen to preference changes live
        prefUtil = PreferencesUtil.instance(getBaseContext());
        // `setupPrefs` runs here as well as in `onCreate`, so preference listeners are attached
        // again each time the screen returns.
        this.prefUtil.setupPrefs(this);
    }

    /**
     * Created in `onCreate`, so this returns null if called before then.
     */
    public LocationActivityUtil getLocationUtil() {
        return locationUtil;
    }

    /**
     * Asks the user to enter a serial key to launch the app as a paid
     * application.
     */
    private void getCDKey() {
        // The dialog cannot be dismissed by back or an outside tap; the user must choose Enter or
        // Cancel.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle("Enter serial key");
        alert.setMessage("Please enter your given serial key.");
        alert.setIcon(android.R.drawable.ic_menu_search);

        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String msg = input.getText().toString();
                msg = msg.toLowerCase();
                // Input is lowercased before the comparison, so case does not matter. Any
                // non-matching input goes through `cancel()` instead of the error toast, so the
                // error toast appears only when the key matches but `editCdKey` returns false.
                if (msg.equals("serial-key-placeholder")) {
                    if (prefUtil.editCdKey(msg)) {
                        Toast
                                .makeText(TextTCApp.this, "Serial key was successfully entered. Restart app to run it properly.",
                                        Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(TextTCApp.this, "Serial key was incorrect or has expired.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    cancel();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancel();
            }
        });

        alert.show();
    }

    /**
     * Sends app to background.
     */
    private void cancel() {
        // canceled
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        // Launching the home screen in a new task moves this app to the background without
        // finishing the activity.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;

        // `criticalAlertManager` is the last thing built in `onCreate`, so it exists before
        // `onStart`; it is shown again when remote config arrives.
        this.criticalAlertManager.show();
        // Location is requested on every start and released in `onStop`, so updates run only while
        // the screen is visible.
        locationUtil.requestLocation();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        locationUtil.onStop();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first so the migration and the change-log check below read
        // current values.
        prefUtil = PreferencesUtil.instance(getBaseContext());
        prefUtil.setupPrefs(this);
        migratePreferenceChanges(prefUtil);

        // show new changes log
        showWelcomeScreen();

        setContentView(R.layout.main);
        this.remoteAppConfig = new RemoteAppConfig();
        // This activity is passed in as the `RemoteAppConfigListener`; when the config is
        // activated, `onActivatedFetched` updates `NEXTBUS_DARK` and shows critical alerts.
        this.remoteAppConfig.fetchAndActivateConfig(this);
        this.dataSyncSettings = new DataSyncSettings(this);
        this.locationUtil = new LocationActivityUtil(this);


        try {
            // `Util.dh` is the static database helper used by the `Util` database checks further
            // down. If building it throws, the crash is reported, the fatal crash screen is opened
            // and this activity is finished.
            Util.dh = new DataHelper(this);
        } catch (Exception e) {
            GoogleAnalyticsHelper.trackEvent("fatal_crash_init_db_startup");
            CrashReporter.report(e);
            Intent intent = new Intent(this, FatalCrashActivity.class);
            startActivity(intent);
            finish();
        }

        Resources res = getResources(); // Resource object to get Drawables

        // Must run before the tabs and the `Util` checks, because `Util` works through the static
        // `CONTEXT`, `RESOURCES` and `TTC_NUM` set there.
        initUtilClass(res);
        tabHost = this.getTabHost();

        String strTabFavourites = res.getString(R.string.tab1);
        String strTabFind = res.getString(R.string.tab3);
        String strTabNearby = res.getString(R.string.tabClosestStops);
        String strTabMap = res.getString(R.string.tabMap);
        String strTabMore = res.getString(R.string.tabMore);

        // Tab for favourite stops
        Intent intent = new Intent().setClass(this, MyStops.class);

        // Tab indices follow the order of `addTab` calls: 0 favourites, 1 find, 2 nearby, 3 map, 4
        // more; `setCurrentTab` calls in this class rely on them. From Honeycomb on, the label is
        // empty so only the icon shows; older systems show text and icon.
        @SuppressWarnings("deprecation")
        TabHost.TabSpec spec = tabHost
                .newTabSpec(strTabFavourites)
                .setIndicator(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ""
                                : strTabFavourites, res.getDrawable(R.drawable.ic_fav))
                .setContent(intent);
        tabHost.addTab(spec);

        // Tab for finding stops
        intent = new Intent().setClass(this, Find.class);
        spec = tabHost
                .newTabSpec(strTabFind)
                .setIndicator(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ""
                                : strTabFind, res.getDrawable(R.drawable.ic_find))
                .setContent(intent);
        tabHost.addTab(spec);

        // Tab for nearby stops
        intent = new Intent().setClass(this, NearbyStops.class);
        spec = tabHost
                .newTabSpec(strTabNearby)
                .setIndicator(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ""
                                : strTabNearby, res.getDrawable(R.drawable.ic_nearby))
                .setContent(intent);
        tabHost.addTab(spec);

        try {
            // The legacy map activity is used only on SDK 28 or lower with the new-maps preference
            // off. For example, SDK 29 always gets `NearbyMapActivity`, as does SDK 26 with new
            // maps enabled.
            if (Build.VERSION.SDK_INT <= 28 && !PreferenceAccess.isNewMapsEnabled(this)) {
                intent = new Intent().setClass(this, MapsActivity.class);

            } else {
                intent = new Intent().setClass(this, NearbyMapActivity.class);
            }
            spec = tabHost.newTabSpec(strTabMap).setIndicator(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? strTabMap : "", res.getDrawable(R.drawable.ic_map)).setContent(intent);
            tabHost.addTab(spec);
        } catch (Exception e) {
            // If building the legacy map tab throws, the new map tab is added instead, so there
            // are still five tabs and the indices stay the same.
            CrashReporter.log("Unable to load maps activity tab.");
            CrashReporter.report(e);
            intent = new Intent().setClass(this, NearbyMapActivity.class);
            spec = tabHost.newTabSpec(strTabMap).setIndicator(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ""
                        : strTabMap, res.getDrawable(R.drawable.ic_map)).setContent(intent);
            tabHost.addTab(spec);

        } catch (Error e) {
            // `Error` subclasses are caught separately and reported as a fresh `Exception`, since
            // the `Error` itself is not passed on; the same fallback tab is added.
            CrashReporter.log("Unable to load maps activity tab.");
            CrashReporter.report(new Exception("Error throw when load maps activity"));
            intent = new Intent().setClass(this, NearbyMapActivity.class);
            spec = tabHost.newTabSpec(strTabMap).setIndicator(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ""
                    : strTabMap, res.getDrawable(R.drawable.ic_map)).setContent(intent);
            tabHost.addTab(spec);
        }

        // Tab for more
        intent = new Intent().setClass(this, MoreActivity.class);
        spec = tabHost.newTabSpec(strTabMore).setIndicator(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "" : strTabMore, res.getDrawable(R.drawable.ic_more)).setContent(intent);
        tabHost.addTab(spec);

        // Style tabs for Pre Honeycomb
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Only before Honeycomb do tabs show text titles, so each indicator's
            // `android.R.id.title` `TextView` gets the tab colour state list.
            final TabWidget tabWidget = tabHost.getTabWidget();
            final int tabCount = tabWidget.getChildCount();
            for (int i = 0; i < tabCount; ++i) {
                TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(this.getResources().getColorStateList(R.color.text_tab_colors));
            }
        }

        // Up to date means the last sync date is at or after `ORIGINAL_DATABASE_SYNC_DATE`.
        boolean isDbUpToDate = databaseIsUpToDate();
        CrashReporter.log("Database up to date " + isDbUpToDate);
        boolean dbIsAtVersion69 = Util.dbIsAtVersion("69");

        // Ensure that database is on correct version
        if ((!dbIsAtVersion69 && (remoteAppConfig.isUpgradeDbEnforced() ||
                !isDbUpToDate)) || Util.dbEmpty()) {
            // A rebuild is needed when the database is not at version "69" and either remote
            // config enforces the upgrade or the last sync is older than the baseline, or whenever
            // the database is empty. For example, at version 69 but empty it still rebuilds; not
            // at 69, up to date and not enforced, it goes to the else branch.
            String logMsg = "At version " + dbIsAtVersion69;
            Log.w("TNT-Debug", logMsg);
            CrashReporter.log(logMsg);
            UPDATE_DB_REQUIRED = true;

            // When copying the premade database is not possible: an empty database gets a full
            // re-download, a stale one gets a delta sync whose result arrives in `onFinishSync`,
            // and an up-to-date one (only the enforced flag was set) gets nothing.
            if (!CopyPremadeAndSyncAsyncTask.canRunCopyPremade()) {
                if (Util.dbEmpty()) {
                    CrashReporter.log("Db is empty, forcing download.");
                    DatabaseManager.deleteAndReDownloadNextBusDBForUI(this);
                } else if (!isDbUpToDate) {
                    // copy premade cannot be run, so quick sync instead
                    new DeltaSyncAsyncTask(this, this).execute();
                } else {
                    CrashReporter.log("Ignore forced db re-sync all update.");
                }

            } else if (remoteAppConfig.isCopyPremadeOnUpgradeAsync()) {
                // The remote flag chooses to do both the copy and the sync inside the task
                // (`false` argument); the outcome arrives in `onSuccess` or
                // `onFailCopyPremadeInAsyncTask`.
                CrashReporter.log("Running copy premade async");
                CopyPremadeAndSyncAsyncTask copyPremadeAndQuickSyncTask
                        = new CopyPremadeAndSyncAsyncTask(this, this, false);
                copyPremadeAndQuickSyncTask.execute();

            } else {
                // Otherwise the copy runs on the UI thread first and the task, given `true`, only
                // syncs, reporting through `onFinishSyncOnly`. A copy failure, whether `Error` or
                // `Exception`, shows a toast and the upgrade dialog, and no sync task is started.
                try {
                    // Run copy premade on ui thread and then sync on async task
                    CrashReporter.log("Running copy premade sync.");
                    Util.copyPremadeDB();
                    CopyPremadeAndSyncAsyncTask copyPremadeAndQuickSyncTask
                            = new CopyPremadeAndSyncAsyncTask(this, this, true);
                    CrashReporter.log("Running sync only task");
                    copyPremadeAndQuickSyncTask.execute();
                } catch (Error e) {
                    // Catch OOM
                    Toast.makeText(this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                    CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
                    buildUpgradeDbAlert(this);
                } catch (Exception e) {
                    CrashReporter.report(e);
                    Toast.makeText(this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
                    buildUpgradeDbAlert(this);
                }
            }
        } else {
            // No rebuild is needed here, so the starting tab is chosen from the current state.
            logDatabaseSyncMessage(dbIsAtVersion69);

            // Opens on find (1) when `Util` holds an instance with an intent, on favourites (0)
            // when the database has favourites, and otherwise on nearby (2).
            if (Util.UTIL_INSTANCE != null && Util.UTIL_INSTANCE.getIntent() != null) {
                tabHost.setCurrentTab(1);

            } else if (Util.dbHasFavs()) {
                tabHost.setCurrentTab(0);

            } else {
                tabHost.setCurrentTab(2);
            }
        }

        // AD stuff
        if (!Constants.IS_PRO && Constants.OS_GT_FROYO) {
            // The root layout must be a `LinearLayout` and the application object a
            // `SharedResources`, or these casts throw; the banner is inserted at index 0, above
            // the tab content.
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
            sharedResources = (SharedResources) getApplicationContext();

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            adView.setAdSize(AdSize.SMART_BANNER);
            mainLayout.addView(adView, 0);

            // Initiate a generic request to load banner adView.
            try {
                // Loading and sizing each have their own try, so a failure in one does not skip
                // the other or the interstitial setup.
                adView.loadAd(sharedResources.getAdRequest());

            } catch (Exception e) {
                CrashReporter.report(e);
            }

            // Set height
            try {
                // Height is fixed to the smart banner's pixel height for this screen's density.
                adView.getLayoutParams().height = AdSize.SMART_BANNER.getHeightInPixels(this);

            } catch (Exception e) {
                CrashReporter.report(e);
            }

            loadFullScreenAD();
        }

        // sets up nightly sync alarm
        DataSyncAlarmManager dataSyncAlarmManager = new DataSyncAlarmManager(getApplicationContext(), remoteAppConfig);
        // The nightly sync alarm and the notification channels are set up on every `onCreate`,
        // whichever database branch ran.
        dataSyncAlarmManager.setNightlyAlarmForDataSync();
        NotificationUtil.createNotificationChannels(getApplicationContext());
        this.criticalAlertManager = new CriticalAlertManager(this.remoteAppConfig, this);
    }

    /**
     * Reached only from the no-rebuild branch, so a version other than 69 here means the sync date
     * was current and no upgrade was enforced; that case is logged and shown as a debug
     * notification.
     */
    private void logDatabaseSyncMessage(boolean dbIsAtVersion69) {
        if (!dbIsAtVersion69) {
            String logMessage = "Local db was not at version 69 but was synced. "
                    + "Ignored syncing latest on bootup.";
            CrashReporter.log(logMessage);
            DebuggerTools.showGenericNotification(logMessage, this);
        }
    }

    /**
     * A saved sync date equal to the baseline counts as up to date.
     */
    private boolean databaseIsUpToDate() {
       long lastUpdateVersion = this.dataSyncSettings.getDateLastSynced();

        // current version for this is the date it was remotely modified by.
        return (lastUpdateVersion >= DataSyncSettings.ORIGINAL_DATABASE_SYNC_DATE);
    }

    @Override
    public void onDestroy() {
        // Ad resources are released before the activity is torn down.
        if (adView != null && Constants.OS_GT_FROYO) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null && Constants.OS_GT_FROYO) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * A one-way migration: a stored direction mode of "normal" is rewritten to "advanced", and
     * other values are left alone. The value is read through the static getter and written through
     * the passed instance.
     */
    private void migratePreferenceChanges(PreferencesUtil prefs) {
        String directionMode = PreferencesUtil.getLstDirectionMode();
        if (directionMode.equals("normal")) {
            prefs.editDirectionMode("advanced");
        }
    }

    private void loadFullScreenAD() {
        // Create an ad.
        InterstitialAd fullScreenAd = new InterstitialAd(this);
        fullScreenAd.setAdUnitId("ca-app-pub-0000000000000000/0000000002");

        fullScreenAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("OK", "Received fullscren adView");
            }

            @Override
            public void onAdOpened() {
                Log.d("OK", "on present screen");
            }

            @Override
            public void onAdLeftApplication() {
                // Called when an adView has taken the user out of the application.
                Log.d("OK", "left app");
            }

            @Override
            public void onAdFailedToLoad(int err) {
                Log.d("OK", "failed to receive adView");
            }

            @Override
            public void onAdClosed() {
                Log.d("OK", "dismissed adView");
            }

        });

        // The interstitial is requested only when at least `THREE_DAYS_MS` have passed since the
        // "dateAdShown" time in the "revmob" preferences. A missing value reads as 0, so the first
        // run always loads. If the last showing was two days ago, no request is made, yet the
        // unloaded ad is still handed to `sharedResources`.
        SharedPreferences pref = getSharedPreferences("revmob", Context.MODE_PRIVATE);
        long previousAdShow = pref.getLong("dateAdShown", 0L);
        long timeDiff = System.currentTimeMillis() - previousAdShow;

        if (timeDiff >= Util.THREE_DAYS_MS) {
            try {
                fullScreenAd.loadAd(sharedResources.getAdRequest());

            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }

        // Pass off the ad to shared application if it is not null.
        if (sharedResources != null) {
            // Hands the ad to the application object so other screens can show it later.
            sharedResources.setFullScrenAd(fullScreenAd);
        }
    }

    /**
     * Only sets `Constants.SHOWN_ADD` on the change log's first run; no dialog is shown here.
     */
    private void showWelcomeScreen() {
        ChangeLog cl = new ChangeLog(this);
        if (cl.firstRun()) {
            Constants.SHOWN_ADD = true;
        }
    }

    /**
     * Creates Welcome screen dialog after app is upgraded
     */
    public void createWelcomeScreen() {
        // Title and text come from string resources; the OK button only dismisses the dialog.
        String whatsNewTitle = this.getResources().getString(R.string.whatsNewTitle);
        String whatsNewText = this.getResources().getString(R.string.whatsNewText);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(whatsNewTitle)
                .setMessage(whatsNewText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss(); // pressed OK
                    }
                }).show();
    }

    /**
     * `switchTab`, `switchTabBackButton` and `switchTabNotNearest` all just set the current tab by
     * index, using the tab order built in `onCreate`.
     */
    public void switchTab(int tab) {
        tabHost.setCurrentTab(tab);
    }

    public void switchTabBackButton(int tab) {
        tabHost.setCurrentTab(tab);
    }

    /**
     * Switches tabs to the tab of given tab index
     *
     * @param tab Tab index
     */
    public void switchTabNotNearest(int tab) {
        tabHost.setCurrentTab(tab);
    }

    /**
     * Initiates the references needed for Util.java to interact with other activities
     *
     * @param res Resources of activity
     */
    private void initUtilClass(Resources res) {
        // `getResources()` and the `res` argument are this activity's resources, so both fields
        // come from the same source.
        Util.RESOURCES = getResources();
        Util.CONTEXT = this;
        Util.TTC_NUM = res.getString(R.string.ttc_number);
    }

    @Override
    public void onSuccess() {
        // The async copy and sync finished, so the user is taken to the find tab.
        tabHost.setCurrentTab(1);
    }

    @Override
    public void onFinishSyncOnly(Boolean result) {
        // The sync result is not checked; the find tab is shown either way.
        tabHost.setCurrentTab(1);
    }

    @Override
    public void onFailCopyPremadeInAsyncTask() {
        // Called when the copy done inside the async task fails, which triggers one retry with the
        // copy on the UI thread.
        CrashReporter.log("Copy pre made fail, try again.");

        // now copy premade and run sync immediately for user
        try {
            // The retry copies on the UI thread and then runs the sync-only task. If it fails
            // again, it is reported and the upgrade prompt offers the full re-download.
            Util.copyPremadeDB();
            CopyPremadeAndSyncAsyncTask copyPremadeAndQuickSyncTask
                    = new CopyPremadeAndSyncAsyncTask(this, this, true);
            copyPremadeAndQuickSyncTask.execute();

        } catch (Exception e) {
            CrashReporter.report(e);
            GoogleAnalyticsHelper.trackEvent("copy_premade_fail");
            buildUpgradeDbAlert(this);
        } catch (Error e) {
            // Reported as a new `Exception` because the `Error` itself is not passed on.
            CrashReporter.report(new Exception("Error thrown in onFailCopyPremadeInAsyncTask"));
            GoogleAnalyticsHelper.trackEvent("copy_premade_fail");
            buildUpgradeDbAlert(this);
        }
    }

    public void buildUpgradeDbAlert(final Activity activity) {
        // While a prompt is already showing, further calls return without creating another dialog.
        if (showingUpgradeDbMsg) {
            return;
        }

        showingUpgradeDbMsg = true;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle("Update Routes Required");
        alertBuilder.setCancelable(false);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        String msg = "Looks like your route data is out of sync. Please update your route data or "
                + "ensure"
                + " you are on the latest version of this app.\n\n"
                + "We recommend switching to the new Transit Now app on the Google Play Store"
                + " for the best experience!\n\n"
                + "Tap outside this dialog or back button to ignore this message.";

        alertBuilder.setMessage(msg)
                .setPositiveButton("Sync (Recommended)",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Favourites are saved before the confirmation, and its wording
                                // depends on whether saving succeeded. "Yes" deletes and
                                // re-downloads the database; "No" only closes.
                                boolean savedFavs = Util.saveFavs(activity);
                                showingUpgradeDbMsg = false;
                                GoogleAnalyticsHelper.trackEvent("oreo_update_sync_new");

                                String message = savedFavs ?
                                        "Syncing route data can take a couple minutes. Your "
                                                + "favourites will be backed up to local storage. Would you "
                                                + "like to proceed?" : "Saving your favourites " +
                                        "prior to syncing route data is recommended in case you "
                                        + "quit the app too early during the sync.\n\n"
                                        + "Do you still want to continue with data sync?";

                                new AlertDialog.Builder(activity)
                                        .setTitle("Sync")
                                        .setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showingUpgradeDbMsg = false;
                                                        dialog.dismiss();
                                                        DatabaseManager.deleteAndReDownloadNextBusDBForUI(activity);
                                                    }
                                                }).setNegativeButton(android.R.string.no, null).show();
                            }
                        });

        // "Later" just clears the guard and closes, so the next trigger can prompt again.
        alertBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                showingUpgradeDbMsg = false;
                dialog.cancel();
                GoogleAnalyticsHelper.trackEvent("oreo_update_later");
            }
        });

        // Favourites are saved before leaving for the store listing of the suggested app.
        alertBuilder.setNeutralButton("Upgrade App", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                showingUpgradeDbMsg = false;
                Util.saveFavs(activity);
                NewAppSuggester.goToNewAppPlayStore(activity);
                dialog.dismiss();
                GoogleAnalyticsHelper.trackEvent("oreo_update_upgrade_app");
            }
        });

        // The analytics event is logged once per prompt actually shown, since repeat calls return
        // early.
        AlertDialog alert = alertBuilder.create();
        alert.show();
        GoogleAnalyticsHelper.trackEvent("oreo_update_prompt");
    }

    @Override
    public void onFinishSync(Boolean result) {
        // A successful delta sync opens the find tab; a failure offers the full re-download
        // through the upgrade dialog.
        if (result) {
            tabHost.setCurrentTab(1);
            GoogleAnalyticsHelper.trackEvent("quick_sync_on_boot_success");

        } else {
            CrashReporter.log("Failed to use quick sync, offering user to redownload all.");
            GoogleAnalyticsHelper.trackEvent("quick_sync_on_boot_failed");
            buildUpgradeDbAlert(this);
        }
    }

    @Override
    public void onActivatedFetched() {
        // Both fields are null-checked because the callback can run before `onCreate` finishes
        // building them.
        if (this.criticalAlertManager != null) {
            this.criticalAlertManager.show();
        }

        if (this.remoteAppConfig != null) {
            TextTCApp.NEXTBUS_DARK = this.remoteAppConfig.isNextbusDark();
        }

        // The toast appears on every config activation while the remote flag stays true.
        if (TextTCApp.NEXTBUS_DARK) {
            Toast.makeText(this, "NextBus routes are not available. Please try again."
                    + " TTC are working on a fix!", Toast.LENGTH_LONG).show();
        }
    }
}
