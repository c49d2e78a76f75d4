/*
 * Robolectric tests of how the app keeps its local route database in step with the feed. They
 * cover the premade database replacing an old one, the nightly alarm and boot paths that start the
 * sync services, full downloads from Settings and from dialogs, and the crash screen for a
 * database that can't open. They also cover the delta checks in DataSyncProcessor,
 * DataSyncLightValidator, and RouteState's integrity rules. The tests share static state:
 * FeedServer's routes and deltas, and the Util.dh and DataHelper.db helpers that AppRun.launch
 * sets up. The feed is restored after each test so changes made in one test don't reach the next.
 */
package opl.tnt.donate.util.dataSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.AppRun;
import opl.tnt.donate.FatalCrashActivity;
import opl.tnt.donate.Find;
import opl.tnt.donate.Preferences;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.boot.DataSyncBootStrapperService;
import opl.tnt.donate.util.dataSync.models.NextbusDelta;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;
import opl.tnt.donate.util.ttcchecker.Incorrectness;
import opl.tnt.donate.util.ttcchecker.RouteState;
import opl.tnt.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest {
    /**
     * Snapshot of the feed's routes, taken when JUnit builds the test instance for each test, so
     * restoreFeed can undo addRoute and deleteRoute. It is a copy of the map only, so a change
     * made inside a FeedServer.Route object would not be undone.
     */
    private final Map<Integer, FeedServer.Route> feedBefore = new HashMap<>(FeedServer.routes);

    /**
     * Runs after every test because FeedServer.routes and FeedServer.deltas are static. Routes go
     * back to the snapshot, while deltas are simply emptied.
     */
    @After
    public void restoreFeed() {
        FeedServer.routes.clear();
        FeedServer.routes.putAll(feedBefore);
        FeedServer.deltas.clear();
    }

    /**
     * Reads through the static Util.dh, so it sees whichever DataHelper was set last, such as the
     * one rebuilt in anOlderDatabaseIsReplacedByThePremadeOne.
     */
    private static List<String> localRouteTags() throws Exception {
        List<String> tags = new ArrayList<>();
        for (Route r : Util.dh.selectAllRoutes()) tags.add(r.getTag());
        return tags;
    }

    private static int localStops(String routeTag) {
        return Util.dh.getStopCount(routeTag);
    }

    /** An older route database on the device is replaced by the premade one when the app opens it. */
    @Test
    public void anOlderDatabaseIsReplacedByThePremadeOne() throws Exception {
        Context context = AppRun.launch().get().getApplicationContext();
        // Leaving only route 55 and setting version 1 makes the on-device database look both old
        // and sparse.
        DataHelper.db.delete("routes", "tag <> ?", new String[]{"55"});
        DataHelper.db.setVersion(1);
        // Reopening through a new DataHelper is the step under test: coming back at version 2 with
        // more than one route shows the premade copy replaced the old file.
        Util.dh = new DataHelper(context);
        assertEquals(2, DataHelper.db.getVersion());
        assertTrue(localRouteTags().size() > 1);
    }

    /** J17: the nightly alarm schedules the sync job, which applies the feed's deltas. */
    @Test
    public void nightlyAlarmRunsTheSyncJobThatAppliesTodaysDeltas() throws Exception {
        ActivityController<TextTCApp> app = AppRun.launch();
        Find find = (Find) app.get().getCurrentActivity();
        Context context = app.get().getApplicationContext();
        // Stores yesterday (today minus one day via addToDate) as the last delta sync, so the job
        // has a day of deltas to apply.
        PreferenceAccess.getNonBackedUpPreferences(context).edit().putInt("PROPERTY_DATE_LAST_SYNCED_DELTAS",
                DataSyncProcessor.addToDate(DataSyncSettings.getToday(), -1)).commit();
        // The feed changes the job should pick up: route 7 is removed and route 400 is added.
        FeedServer.deleteRoute(7);
        FeedServer.addRoute(400, true, 3, 2);
        // Picking route 55 gives Find a selection, which the final assert expects the
        // sync-complete broadcast to have cleared.
        find.selectRoute(null);
        AppRun.pick("55-");
        // Puts the app in the background before the alarm fires, as it would be at night.
        app.pause().stop();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm's PendingIntent by hand, as the system would at the scheduled time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppRun.settle();
        // Robolectric only records a started service, so the test builds and starts
        // DataSyncJobService itself with the recorded intent (flags 0, start id 1).
        Intent job = shadowOf((Application) context).getNextStartedService();
        assertEquals(DataSyncJobService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(DataSyncJobService.class, job).create().startCommand(0, 1);
        AppRun.settle();

        List<String> tags = localRouteTags();
        assertFalse(tags.contains("7"));
        assertTrue(tags.contains("400"));
        assertEquals(24, localStops("400"));
        // The sync-complete broadcast cleared Find's selection.
        assertEquals("Select Route", ((android.widget.Button) find.findViewById(opl.tnt.donate.R.id.btnChoseRoute)).getText().toString());
    }

    /** J17: after a boot the bootstrap job sets the nightly alarm again. */
    @Test
    public void bootReArmsTheNightlyAlarm() throws Exception {
        // The bare application is used without a launch, so no alarm is set before the boot
        // broadcast.
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        AppRun.settle();
        // The broadcast alone sets no alarm; it only starts the bootstrapper service, which the
        // next lines run by hand.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        Intent job = shadowOf((Application) context).getNextStartedService();
        assertEquals(DataSyncBootStrapperService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(DataSyncBootStrapperService.class, job).create().startCommand(0, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** J16: "update data" in Settings downloads every route again and keeps the favourites. */
    @Test
    public void updateDataInSettingsDownloadsEveryRouteAndKeepsFavourites() throws Exception {
        AppRun.launch();
        // The favourite is the fourth eastbound stop of 55. Purging route 9 and emptying the
        // version table give the update a route to restore and a version to write.
        Stop favourite = Util.dh.selectAllStopsInDirection("East", "55").get(3);
        Util.insertFavStop(favourite);
        Util.purgeRoute("9");
        DataHelper.db.execSQL("DELETE FROM version");

        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference update = settings.findPreference("updateTTCData");
        // Calls the preference's click listener directly instead of clicking it. The positive
        // press then confirms the download in the dialog the listener opened.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        AppRun.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(200, localRouteTags().size());
        assertTrue(localRouteTags().contains("9"));
        assertTrue(Util.dbIsAtVersion("69"));
        // The favourite must survive the full download: exactly one favourite stop, matched by
        // stop id.
        assertEquals(1, Util.dh.selectFavStops(null, null).size());
        assertEquals(favourite.getStopId(), Util.dh.selectFavStops(null, null).get(0).getStopId());
    }

    /** J18 and J16: too few local routes bring the corrupt-data dialog, whose "Sync latest" restores them. */
    @Test
    public void tooFewLocalRoutesOfferASyncThatRestoresThem() throws Exception {
        TextTCApp app = AppRun.launch().get();
        // Purges tags 5 through 29, which is 25 routes. That is enough for the corrupt-data dialog
        // to appear when Find's route picker opens.
        for (int tag = 5; tag < 30; tag++) Util.purgeRoute(String.valueOf(tag));
        ((Find) app.getCurrentActivity()).selectRoute(null);
        AppRun.settle();
        AlertDialog corrupt = AppRun.latestAlert();
        assertTrue(corrupt.isShowing());
        // The negative button is pressed first, then a positive one. The route count back at 200
        // shows that this pair of presses leads to the full sync.
        AppRun.press(AlertDialog.BUTTON_NEGATIVE);
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(200, localRouteTags().size());
    }

    /** J18: a chosen route whose stops differ from the feed is offered for update, and Update fetches it. */
    @Test
    public void aRouteThatDiffersFromTheFeedIsUpdatedFromThePrompt() throws Exception {
        TextTCApp app = AppRun.launch().get();
        // Deleting route 55's West stops leaves 12 of its 24, so its local state no longer matches
        // the feed when it is picked.
        DataHelper.db.delete("stopss", "stop_tag=? AND direction=?", new String[]{"55", "West"});
        assertEquals(12, localStops("55"));
        ((Find) app.getCurrentActivity()).selectRoute(null);
        AppRun.pick("55-");
        AlertDialog prompt = AppRun.latestAlert();
        assertTrue(prompt.isShowing());
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(24, localStops("55"));
    }

    /** J19: a database that can't be opened leads to the crash screen. */
    @Test
    public void aDatabaseThatCannotOpenLeadsToTheCrashScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Putting a directory where the database file should be keeps it from opening. assertTrue
        // also confirms that nothing existed at that path before.
        assertTrue(context.getDatabasePath(DataHelper.DATABASE_NAME).mkdirs());
        // AppRun.launch is bypassed here, so the feed is started directly before the activity is
        // created.
        FeedServer.start();
        TextTCApp app = Robolectric.buildActivity(TextTCApp.class).create().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FatalCrashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isFinishing());
    }

    /** J19: a failed quick sync offers the upgrade prompt; Sync asks again and downloads. */
    @Test
    public void aFailedQuickSyncOffersTheUpgradePrompt() throws Exception {
        TextTCApp app = AppRun.launch().get();
        Util.purgeRoute("9");
        // Reports a failed sync straight to the app's callback instead of running a real sync.
        app.onFinishSync(false);
        assertEquals("Update Routes Required", shadowOf(AppRun.latestAlert()).getTitle().toString());
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        // The first positive press answers "Update Routes Required" and the second confirms the
        // download it asks for. Route 9 returning shows the download ran.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(localRouteTags().contains("9"));
    }

    /**
     * Only date, op and tag are set; every other field keeps its default.
     */
    private static NextbusDelta delta(int date, String op, String tag) {
        NextbusDelta d = new NextbusDelta();
        d.date = date;
        d.op = op;
        d.tag = tag;
        return d;
    }

    /**
     * Passes only if syncWithDeltas throws exactly the expected class: a subclass fails the
     * assertEquals. fail() throws an AssertionError, which is an Error and not an Exception, so it
     * escapes the catch and the test fails when nothing is thrown.
     */
    private static void expectFailure(DataSyncProcessor processor, List<NextbusDelta> deltas, int start, int end,
            Class<? extends Exception> expected) {
        try {
            processor.syncWithDeltas(new NextbusDeltaList(deltas, start, end), false);
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void deltaSyncRefusesEmptyTooManyIncompleteAndUnknownDeltas() {
        Context context = RuntimeEnvironment.getApplication();
        DataSyncProcessor processor = new DataSyncProcessor(new DataSyncSettings(context), context);
        // Used as both start and end, so each case below but the third covers a single day.
        int day = 20240110;
        expectFailure(processor, new ArrayList<>(), day, day, DataSyncProcessor.NoDeltasException.class);
        List<NextbusDelta> many = new ArrayList<>();
        // Builds 301 updates all dated the same day, which must be more than the processor
        // accepts.
        for (int i = 0; i < 301; i++) many.add(delta(day, "UPDATE", "r" + i));
        expectFailure(processor, many, day, day, DataSyncProcessor.TooManyDeltasException.class);
        // Three days without deltas are more than the two the remote config allows.
        expectFailure(processor, Arrays.asList(delta(day, "NONE", null)), day, day + 3,
                DataSyncProcessor.IncompleteDeltasException.class);
        // RENAME is not an op the processor knows.
        expectFailure(processor, Arrays.asList(delta(day, "RENAME", "5")), day, day,
                DataSyncProcessor.UndefinedOperationException.class);
    }

    @Test
    public void lightValidationAddsMissingRoutesAndPurgesRetiredOnes() throws Exception {
        AppRun.launch();
        Context context = RuntimeEnvironment.getApplication();
        Util.purgeRoute("9");
        // Adds a route the feed lacks, so a single validation pass has one route to add (9) and
        // one to purge (999).
        DataHelper.db.execSQL("INSERT INTO routes (tag, title) VALUES (?, ?)", new Object[]{"999", "999-Gone"});
        assertTrue(new DataSyncLightValidator(context).validateLightly());
        assertTrue(localRouteTags().contains("9"));
        assertFalse(localRouteTags().contains("999"));
    }

    @Test
    public void integrityComparesStopsThenDirectionsThenStopsPerDirection() {
        Map<String, Integer> feedDirs = new HashMap<>();
        feedDirs.put("East", 12);
        feedDirs.put("West", 12);
        Map<String, Integer> sameDirs = new HashMap<>(feedDirs);
        Map<String, Integer> shiftedDirs = new HashMap<>(feedDirs);
        shiftedDirs.put("East", 10);
        shiftedDirs.put("West", 14);
        // With 24 feed stops, 22 local stops pass but 21 fail with STOP, so a shortfall of 2 is
        // tolerated and 3 is not. With equal stops, one missing direction gives DIRECTION. Equal
        // totals and direction counts, split 10/14 instead of 12/12, give DIRTAG_TO_STOPS.
        assertTrue(new RouteState(24, 2, feedDirs).getIntegrity(new RouteState(22, 2, sameDirs)).isValid());
        assertEquals(Incorrectness.STOP, new RouteState(24, 2, feedDirs).getIntegrity(new RouteState(21, 2, sameDirs)).getIncorrectness());
        assertEquals(Incorrectness.DIRECTION, new RouteState(24, 2, feedDirs).getIntegrity(new RouteState(24, 1, sameDirs)).getIncorrectness());
        assertEquals(Incorrectness.DIRTAG_TO_STOPS, new RouteState(24, 2, feedDirs).getIntegrity(new RouteState(24, 2, shiftedDirs)).getIncorrectness());
        // A route the feed no longer has is not reported as wrong.
        assertTrue(new RouteState(0, 0, feedDirs).getIntegrity(new RouteState(24, 2, sameDirs)).isValid());
        // The same route checked again, after its data was mended, passes.
        RouteState feed = new RouteState(24, 2, feedDirs);
        // The failing result is thrown away on purpose. The next call shows that it left no
        // failure state behind in feed.
        feed.getIntegrity(new RouteState(21, 2, sameDirs));
        assertTrue(feed.getIntegrity(new RouteState(24, 2, sameDirs)).isValid());
    }
}
