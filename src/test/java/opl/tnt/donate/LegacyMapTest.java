/*
 * Robolectric tests that drive the map tab through its older MapView code by making
 * Build.VERSION.SDK_INT read 28 before the app launches. Each test opens the tab through
 * openLegacyMap and picks route "55-". It then works the MapView directly: stopsOverlay finds the
 * overlay holding the drawn stops, and touch sends raw touch events to it. The assertions read
 * back radio labels, dialogs, started activities, scheduled callbacks and overlay sizes. SDK_INT
 * is a static field shared by the whole test process, so restoreSdk puts the real value back after
 * every test.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import opl.tnt.donate.util.StopsOverlay;
import opl.tnt.donate.util.Util;

/** J13: the map tab of older Android versions, reached here by reporting SDK 28. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMapTest {
    /**
     * JUnit builds a fresh instance for each test method, so this reads SDK_INT before
     * openLegacyMap overwrites it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * SDK_INT is changed before AppRun.launch so that any code reading it during startup already
     * sees 28; the tab at index 3 is then cast to MapsActivity.
     */
    private static MapsActivity openLegacyMap() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        AppRun.launch();
        return (MapsActivity) AppRun.openTab(3);
    }

    /**
     * Skips StopsOverlays that hold no items and returns the first non-empty one. If there is
     * none, the test fails with an AssertionError instead of getting null.
     */
    private static StopsOverlay stopsOverlay(MapView mapView) {
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof StopsOverlay && ((StopsOverlay) o).size() > 0) return (StopsOverlay) o;
        }
        throw new AssertionError("no stops drawn");
    }

    /**
     * Builds a single-pointer event with metaState 0 and the current time as its event time.
     * Passing the same downTime to a DOWN and an UP makes them one gesture.
     */
    private static void touch(MapView mapView, int action, Point at, long downTime) {
        mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0));
    }

    @Test
    public void routeStopsVehiclesAndAStopsDetails() throws Exception {
        MapsActivity maps = openLegacyMap();
        maps.selectRouteForMap(null);
        AppRun.pick("55-");
        assertEquals("East", ((RadioButton) maps.findViewById(R.id.radio_dir_left)).getText().toString());
        assertEquals("West", ((RadioButton) maps.findViewById(R.id.radio_dir_right)).getText().toString());
        MapView mapView = maps.findViewById(R.id.mapView);
        StopsOverlay stops = stopsOverlay(mapView);
        // The chosen route must put exactly 12 items into the stop overlay.
        assertEquals(12, stops.size());

        // A tap on a stop opens its details; "Predictions" opens all routes there.
        Point at = mapView.getProjection().toPixels(stops.getItem(5).getPoint(), null);
        // The stop's GeoPoint was turned into screen pixels through the map's projection, so a
        // DOWN and an UP at that point, with no move between them, land a tap on item 5.
        long down = SystemClock.uptimeMillis();
        touch(mapView, MotionEvent.ACTION_DOWN, at, down);
        touch(mapView, MotionEvent.ACTION_UP, at, down);
        Dialog details = AppRun.shownDialogWith(R.id.btn_get_prediction_map);
        details.findViewById(R.id.btn_get_prediction_map).performClick();
        assertEquals(SimilarStops.class.getName(),
                shadowOf((Application) maps.getApplicationContext()).getNextStartedActivity().getComponent().getClassName());

        maps.showVehicles(null);
        AppRun.settle();
        // scheduledIn gives the delay until m_statusChecker runs next, and it must fall in the
        // window of more than 10,000 ms up to 11,000 ms.
        long pollIn = AppRun.scheduledIn(maps.m_statusChecker);
        assertTrue(pollIn > 10_000 && pollIn <= 11_000);
        // The expected count comes from the same Util.getVehicleLocations call for route "55"
        // eastbound. The loop sums every non-empty StopsOverlay, so the two match only when those
        // overlays together hold exactly the vehicles.
        int vehicles = Util.getVehicleLocations(new java.util.Vector<>(java.util.List.of("55")), "East").size();
        int drawn = 0;
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof StopsOverlay && ((StopsOverlay) o).size() > 0) drawn += ((StopsOverlay) o).size();
        }
        assertEquals(vehicles, drawn);
    }

    @Test
    public void theRouteChooserOpensWithFewerThanAHundredRoutes() throws Exception {
        MapsActivity maps = openLegacyMap();
        // Deletes every route except "55", so the chooser now runs with fewer than a hundred
        // routes and must still fill the direction buttons once "55-" is picked.
        opl.tnt.donate.util.DataHelper.db.delete("routes", "tag <> ?", new String[]{"55"});
        maps.selectRouteForMap(null);
        AppRun.pick("55-");
        assertEquals("East", ((RadioButton) maps.findViewById(R.id.radio_dir_left)).getText().toString());
    }

    @Test
    public void longPressSearchesNearbyStopsThereAndFindsMapChoiceOpensThisTab() throws Exception {
        MapsActivity maps = openLegacyMap();
        maps.selectRouteForMap(null);
        AppRun.pick("55-");
        MapView mapView = maps.findViewById(R.id.mapView);
        // A DOWN at the map's centre with no UP, followed by advancing the main looper 1 s, turns
        // the touch into a long press.
        Point at = new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
        touch(mapView, MotionEvent.ACTION_DOWN, at, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("New Location for Nearby Stops", shadowOf(AppRun.latestAlert()).getTitle().toString());
        // Confirming the alert must switch the tab host to tab 2 and leave a non-empty nearby
        // stops list.
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        TextTCApp app = (TextTCApp) maps.getParent();
        assertEquals(2, app.getTabHost().getCurrentTab());
        assertTrue(NearbyStops.getListOfStops().size() > 0);

        // Find's map button, with the "realtime" map choice, shows that route here.
        Find find = (Find) AppRun.openTab(1);
        // Chooses route "9-" eastbound and the name of its third stop on the Find tab, then plots
        // it; the tab host must switch to tab 3.
        AppRun.chooseStop(find, "9-", "East", Util.dh.selectAllStopsInDirection("East", "9").get(2).getName());
        find.plotOnMap(null);
        assertEquals(3, app.getTabHost().getCurrentTab());
        // showTab and settle let the map tab take up the plotted route before its route button is
        // checked for the "9-" prefix.
        AppRun.showTab();
        AppRun.settle();
        assertTrue(((android.widget.Button) maps.findViewById(R.id.btnChoseRouteMap)).getText().toString().startsWith("9-"));
    }
}
