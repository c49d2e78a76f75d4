/*
 * Robolectric tests of the Find tab and the screens reached from it. Each test launches the app
 * through AppRun and picks route, direction and stop in the selection dialogs with chooseStop or
 * pick. It then checks the shown text, the stored favourites, the remembered stop, the intents
 * started and the delay of the periodic refresh. placeDevice grants the location permissions and
 * simulates a GPS fix; FavouritesTest uses it too. The later tests build SimilarStops and
 * FutureStopTimes directly, and the last checks Prediction's formatting without launching the app.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.util.StopHistoryController;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

    private static Find openFind() throws Exception {
        // After launch, the current activity of the tab host is Find, so the cast holds.
        return (Find) AppRun.launch().get().getCurrentActivity();
    }

    private static String text(Find find, int id) {
        return ((TextView) find.findViewById(id)).getText().toString();
    }

    private static int backgroundOf(Find find, int id) {
        // The resource ID the background was created from lets the test compare it with the
        // R.drawable constants.
        return shadowOf(find.findViewById(id).getBackground()).getCreatedFromResId();
    }


    /** Places the device at a spot, with location on and permitted, as a user's phone would be. */
    static void placeDevice(Context context, double lat, double lon) {
        // Both fine and coarse location are granted, so either kind of request is allowed.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix carries the current time, so it does not look stale to code that checks its age.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** J2: route, direction and stop show the feed's predictions, refreshed every 11 s; the stop is remembered. */
    @Test
    public void choosingAStopShowsItsLivePredictionsAndRemembersIt() throws Exception {
        Find find = openFind();
        // pick matches by prefix, so "55-" picks the route entry that starts with the tag and a
        // hyphen.
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");

        assertTrue(text(find, R.id.btnChoseStopss).contains("Christie"));
        assertTrue(text(find, R.id.txtPrediction_Find).contains("min"));
        // scheduledIn gives the time left until the refresh runnable is due. It falls just under
        // 11 000 ms because some time passes after the runnable is posted.
        long refreshIn = AppRun.scheduledIn(find.m_statusChecker);
        assertTrue(refreshIn > 10_000 && refreshIn <= 11_000);
        // The chosen stop is remembered through StopHistoryController, so it can be read back
        // here.
        Stop remembered = StopHistoryController.openLastStop(find);
        assertEquals("Wellington St at Christie", remembered.getName());
        assertEquals("55", remembered.getRouteTag());

        // The next start shows the stop again in Find.
        AppRun.launch();
        // Tab 1 is Find; after the new launch it shows the stop remembered before.
        Find again = (Find) AppRun.openTab(1);
        assertTrue(text(again, R.id.btnChoseStopss).contains("Christie"));
    }

    /** J2: in the advanced list, the direction picked after filtering is the one used. */
    @Test
    public void theDirectionPickedInAFilteredListIsTheOneUsed() throws Exception {
        Find find = openFind();
        // The advanced direction mode gives the direction dialog a search box.
        android.preference.PreferenceManager.getDefaultSharedPreferences(find).edit()
                .putString("lstDirectionMode", "advanced").commit();
        find.selectRoute(null);
        AppRun.pick("55-");
        find.selectDirection(null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.search_box)).setText("West");
        // settle lets the filter apply before pick reads the list.
        AppRun.settle();
        // Picking from the filtered list must choose West, not the entry at the same position in
        // the unfiltered list.
        AppRun.pick("West");
        assertTrue(text(find, R.id.btnChoseDirections).contains("West"));
        find.selectStop(null);
        ListView stops = ShadowDialog.getLatestDialog().findViewById(R.id.list_selections);
        // The stop list is West's, so its first entry is West's first stop.
        assertEquals("Wellington St at Mount Pleasant", stops.getAdapter().getItem(0));
    }

    /** J3: the favourite button adds the stop (all branches) and removes it again; the icon follows. */
    @Test
    public void favouriteButtonAddsAndRemovesTheStop() throws Exception {
        Find find = openFind();
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");
        find.addToFav(null);
        // Adding asks for confirmation; the positive button stores the favourite and turns the
        // icon yellow.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Util.dh.selectFavStops(null, null).size());
        assertEquals(R.drawable.addstopyellow, backgroundOf(find, R.id.button_add_to_favs));
        // A second press on a stop already saved removes it without a dialog, and the icon returns
        // to white.
        find.addToFav(null);
        AppRun.settle();
        // Either null or an empty list counts as no favourites.
        assertTrue(Util.dh.selectFavStops(null, null) == null || Util.dh.selectFavStops(null, null).isEmpty());
        assertEquals(R.drawable.addstopwhite, backgroundOf(find, R.id.button_add_to_favs));
    }

    /** J4: the quick actions that hand on to other screens, apps and the feed. */
    @Test
    public void quickActionsSearchTextScheduleShareWatchAndUpdate() throws Exception {
        Find find = openFind();
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");

        AppRun.quickAction(find, "Search by ID");
        // The search alert's view is the ID field itself.
        EditText id = (EditText) shadowOf(AppRun.latestAlert()).getView();
        id.setText("1");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        // "1" is refused with a toast and no screen is opened.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid stop ID"));
        AppRun.quickAction(find, "Search by ID");
        ((EditText) shadowOf(AppRun.latestAlert()).getView()).setText("12020");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        Intent similar = AppRun.nextStarted(find);
        // A valid ID opens the all-routes screen with that ID as its stopID extra.
        assertEquals(SimilarStops.class.getName(), similar.getComponent().getClassName());
        assertEquals("12020", similar.getStringExtra("stopID"));

        AppRun.quickAction(find, "Predictions by Text");
        assertEquals("898882", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The SMS goes to the number the app uses for predictions by text, and its body is the ID
        // 12020.
        assertEquals("12020", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        AppRun.quickAction(find, "Static Schedule");
        // The schedule page address is built from route 55 and direction East, as ViewTTCSite
        // builds it.
        assertEquals("http://www.ttc.ca/Routes/55/East.jsp", AppRun.nextStarted(find).getDataString());

        AppRun.quickAction(find, "Share Prediction");
        assertTrue(AppRun.nextStarted(find).getStringExtra(Intent.EXTRA_TEXT).contains("Christie"));

        AppRun.quickAction(find, "View on Watch");
        // View on Watch sends the user to an app store details page.
        assertTrue(AppRun.nextStarted(find).getDataString().startsWith("market://details?id="));

        // The route's West stops are deleted so that the update has something to restore.
        opl.tnt.donate.util.DataHelper.db.delete("stopss", "stop_tag=? AND direction=?", new String[]{"55", "West"});
        AppRun.quickAction(find, "Update Route");
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        // A count of 24 again shows the whole route was loaded afresh.
        assertEquals(24, Util.dh.getStopCount("55"));
    }

    /** J4: nearest stop from the device's place, and destination arrival for the next vehicle. */
    @Test
    public void quickActionsNearestStopAndDestinationArrival() throws Exception {
        Find find = openFind();
        // Near Christie at Wellington.
        placeDevice(find, 43.6440, -79.5000);
        AppRun.quickAction(find, "Nearest Stop");
        // The place is given again after the action starts, so the location request it makes has a
        // fix to receive.
        placeDevice(find, 43.6440, -79.5000);
        AppRun.settle();
        // The nearest stop found is stored as the last stop, like a stop chosen by hand.
        Stop nearest = StopHistoryController.openLastStop(find);
        // The name has the "street at street" form of a real stop.
        assertTrue(nearest.getName().contains(" at "));
        assertTrue(text(find, R.id.txtPrediction_Find).contains("min"));

        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");
        AppRun.quickAction(find, "Destination Arrival");
        ListView destinations = ShadowDialog.getLatestDialog().findViewById(R.id.list_selections);
        // The list runs from the current stop to the end of the line.
        assertEquals("Wellington St at Christie", destinations.getAdapter().getItem(0));
        // Seven stops are listed, from Christie up to and including the last stop of the line.
        assertEquals(7, destinations.getAdapter().getCount());
        AppRun.pick("Wellington St at Spadina");
        // Choosing a destination first asks where the user is.
        assertEquals("Where are you?", shadowOf(AppRun.latestAlert()).getTitle().toString());
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        // Other dialogs may be open, so the search returns the newest one that holds the arrival
        // header.
        Dialog arrival = AppRun.shownDialogWith(R.id.WIAHeader);
        assertEquals("Wellington St at Spadina", ((TextView) arrival.findViewById(R.id.WIAHeader)).getText().toString());
        assertTrue(((TextView) arrival.findViewById(R.id.txtMainWIA)).getText().toString().contains("arrive in"));
    }

    /** J4: a destination stop without a stop ID still asks where the user is. */
    @Test
    public void aDestinationWithoutStopIdStillAsksWhereTheUserIs() throws Exception {
        Find find = openFind();
        // Spadina's stop ID is cleared to check that a missing ID does not skip the question.
        opl.tnt.donate.util.DataHelper.db.execSQL("UPDATE stopss SET stopId=NULL WHERE title='Wellington St at Spadina'");
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");
        AppRun.quickAction(find, "Destination Arrival");
        AppRun.pick("Wellington St at Spadina");
        assertEquals("Where are you?", shadowOf(AppRun.latestAlert()).getTitle().toString());
    }

    /** J4: "On Vehicle" picks the vehicle nearest to the device. */
    @Test
    public void onVehicleChoosesTheNearestVehicle() throws Exception {
        Find find = openFind();
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Runnymede");
        // getVehicleLocations takes a Vector of route tags.
        java.util.Vector<String> route = new java.util.Vector<>(Arrays.asList("55"));
        // The first vehicle the feed reports for route 55 East is the one the device is placed on.
        opl.tnt.donate.model.VehicleLocation vehicle = Util.getVehicleLocations(route, "East").get(0);
        AppRun.quickAction(find, "Destination Arrival");
        AppRun.pick("Wellington St at Mount Pleasant");
        placeDevice(find, Double.parseDouble(vehicle.getLat()), Double.parseDouble(vehicle.getLon()));
        // The neutral button is the "On Vehicle" answer.
        AppRun.press(AlertDialog.BUTTON_NEUTRAL);
        // The fix is sent again after the button, so the location request it starts receives it.
        placeDevice(find, Double.parseDouble(vehicle.getLat()), Double.parseDouble(vehicle.getLon()));
        AppRun.settle();
        // The chosen vehicle's ID is kept in the application's SharedResources.
        assertEquals(vehicle.getId(), ((opl.tnt.donate.util.SharedResources) find.getApplication()).vID);
    }

    /** J5: every item of Find's menu. */
    @Test
    public void menuItemsHelpUpdateClearStopByIdAndSettings() throws Exception {
        Find find = openFind();
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");

        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
        // Help opens the FAQ at the Find section.
        assertTrue(AppRun.nextStarted(find).getDataString().endsWith("faq/#findstop"));
        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuUpdateRouteData));
        assertEquals("Are you sure?", shadowOf(AppRun.latestAlert()).getTitle().toString());
        // The route update asks for confirmation; the negative button leaves the route data as it
        // is.
        AppRun.press(AlertDialog.BUTTON_NEGATIVE);
        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuStopByID));
        assertEquals("Search by stop ID", shadowOf(AppRun.latestAlert()).getTitle().toString());
        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        assertEquals(Preferences.class.getName(), AppRun.nextStarted(find).getComponent().getClassName());
        // Clearing Find resets the route button to its prompt and forgets the remembered stop.
        find.onOptionsItemSelected(new RoboMenuItem(R.id.menuClearStopFind));
        assertEquals("Select Route", text(find, R.id.btnChoseRoute));
        assertEquals(null, StopHistoryController.openLastStop(find));
    }

    /** J6: all routes at a stop, one row per route and direction, refreshed every 15 s. */
    @Test
    public void allRoutesAtAStopShowOneRowPerRouteAndDirection() throws Exception {
        Find find = openFind();
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");
        // findPrediction starts SimilarStops. The test builds the activity from that intent
        // because Robolectric only records the start.
        find.findPrediction(null);
        Intent intent = AppRun.nextStarted(find);
        SimilarStops similar = org.robolectric.Robolectric.buildActivity(SimilarStops.class, intent).setup().get();
        AppRun.settle();

        ListView rows = similar.getListView();
        String stopId = StopHistoryController.openLastStop(find).getStopId();
        // The expected row count is the number of stops that share the chosen stop's ID, one for
        // each route and direction.
        int expected = Util.dh.selectStopsOnStopIDByInt(stopId).size();
        assertEquals(expected, rows.getAdapter().getCount());
        assertTrue(expected >= 1);
        long refreshIn = AppRun.scheduledIn(similar.m_statusChecker);
        // The all-routes screen refreshes every 15 s, so the time left lies just under 15 000 ms.
        assertTrue(refreshIn > 14_000 && refreshIn <= 15_000);

        String before = ((TextView) similar.findViewById(R.id.btnPredSwitcher)).getText().toString();
        // Switching the prediction mode changes the switcher's label.
        similar.switchPredMode(null);
        AppRun.settle();
        assertFalse(before.equals(((TextView) similar.findViewById(R.id.btnPredSwitcher)).getText().toString()));

        // getView with no view to reuse builds a fresh row for position 0.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.btnFavSimilarS).performClick();
        // The row's favourite button also asks for confirmation before it stores the stop.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Util.dh.selectFavStops(null, null).size());
        row.findViewById(R.id.btnMapVehicle).performClick();
        assertEquals(opl.tnt.donate.mapvehicles.VehiclesMapActivity.class.getName(),
                shadowOf(similar).getNextStartedActivity().getComponent().getClassName());
        // Closing the screen finishes the activity.
        similar.closeSimilarStops(null);
        assertTrue(similar.isFinishing());
    }

    /** The stops ahead on the first vehicle's trip: each screen keeps its own rows, a reused row its own stop. */
    @Test
    public void futureStopTimesKeepTheirOwnRowsAndStops() throws Exception {
        Find find = openFind();
        opl.tnt.donate.util.SharedResources shared = (opl.tnt.donate.util.SharedResources) find.getApplication();
        // Work done on other threads does not fail the test by itself, so the handler records the
        // throwable in this array, which the lambda can write to.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // Without a first stop there is nothing to fetch.
            FutureStopTimes empty = org.robolectric.Robolectric.buildActivity(FutureStopTimes.class).setup().get();
            AppRun.settle();
            // With no first stop set, nothing must throw on any thread, and the list stays empty.
            assertEquals(null, crash[0]);
            assertEquals(0, empty.getListView().getAdapter().getCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        java.util.List<Stop> stops = Util.dh.selectAllStopsInDirection("East", "55");
        // Starting at position 8 leaves fewer stops ahead than starting at position 2.
        FutureStopTimes late = futureStopTimesFrom(shared, stops, 8);
        int lateRows = late.getListView().getAdapter().getCount();
        FutureStopTimes early = futureStopTimesFrom(shared, stops, 2);
        ListView rows = early.getListView();
        assertTrue(rows.getAdapter().getCount() > lateRows);
        // Opening the early screen must not change the late screen's row count, so the two screens
        // do not share one list.
        assertEquals(lateRows, late.getListView().getAdapter().getCount());

        android.view.View row = rows.getAdapter().getView(0, null, rows);
        // Row 0's view is reused for position 1, so its button must now act on row 1's stop.
        // Starting from stops[2], row 1 is stops[3].
        rows.getAdapter().getView(1, row, rows);
        row.findViewById(R.id.btnFavSimilarS).performClick();
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(stops.get(3).getName(), Util.dh.selectFavStops(null, null).get(0).getName());
    }

    private static FutureStopTimes futureStopTimesFrom(opl.tnt.donate.util.SharedResources shared,
            java.util.List<Stop> stops, int first) throws Exception {
        // The screen reads its first stop, vehicle and stop list from SharedResources, so they are
        // set before it is built.
        shared.firstStop = stops.get(first);
        // The first vehicle is taken from the feed's soonest prediction at the first stop.
        shared.firstStop.setFirstVehicle(Util.findPredictionNet(shared.firstStop, null).getSubPredAt(0).getVehicle());
        // The list is copied, so the screen never holds the caller's list.
        shared.listStops = new ArrayList<>(stops);
        FutureStopTimes screen = org.robolectric.Robolectric.buildActivity(FutureStopTimes.class).setup().get();
        AppRun.settle();
        return screen;
    }

    /** A stop ID that no stop has is refused by the all-routes screen. */
    @Test
    public void anUnknownStopIdClosesTheAllRoutesScreen() throws Exception {
        Find find = openFind();
        // No stop has the ID 99999.
        Intent intent = new Intent(find, SimilarStops.class).putExtra("stopID", "99999");
        SimilarStops similar = org.robolectric.Robolectric.buildActivity(SimilarStops.class, intent).setup().get();
        // The screen finishes already during setup when the ID is unknown.
        assertTrue(similar.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not a valid stop ID"));
    }

    @Test
    public void predictionsAreShownSoonestFirstWithDueForTheOneArriving() {
        Prediction p = new Prediction(false);
        ArrayList<SubPrediction> subs = new ArrayList<>();
        // The minutes are given out of order, with one prediction of 0.
        for (int minutes : new int[]{12, 0, 5, 20}) {
            SubPrediction s = new SubPrediction();
            s.setMinutes(minutes);
            s.setSeconds(minutes * 60);
            subs.add(s);
        }
        p.setSubPrediction(subs);
        String horizontal = p.getPredictionsHorizontalFormat(true).toString();
        // A prediction of 0 minutes is shown as DUE, first in the row.
        assertTrue(horizontal.startsWith("DUE,"));
        // The rest follow in ascending order, so 5 comes before 12.
        assertTrue(horizontal.indexOf("5") < horizontal.indexOf("12"));
        // 20, the latest of the four, is left out of the row.
        assertFalse(horizontal.contains("20"));
        // A prediction with no sub-predictions set shows "Tap Here".
        assertEquals("Tap Here", new Prediction(false).getPredictionsHorizontalFormat(true).toString());
    }
}
