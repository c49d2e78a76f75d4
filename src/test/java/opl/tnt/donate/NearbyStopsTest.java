/*
 * Tests for the Nearby tab, with the device held at a fixed point in Toronto. The stop list comes
 * from that position. The tests check the list's grouping, a tap into Find, the map button,
 * older-Android location rules, each long-press menu entry, refresh and the options menu.
 * openNearbyAt is the shared setup that the first and third tests call; it returns only after
 * queued work has run, so assertions read a finished list.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.Map;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.stoplist.SectionItem;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class NearbyStopsTest {

    /**
     * The location is set both before and after tab 2 (Nearby) opens, so it is in place whenever
     * the tab reads it. AppRun.settle then runs the queued work before the caller inspects the
     * list.
     */
    private static NearbyStops openNearbyAt(double lat, double lon) throws Exception {
        TextTCApp app = AppRun.launch().get();
        FindTest.placeDevice(app, lat, lon);
        NearbyStops nearby = (NearbyStops) AppRun.openTab(2);
        FindTest.placeDevice(app, lat, lon);
        AppRun.settle();
        return nearby;
    }


    /** J10: the stops near the device, grouped by route; a tap shows the stop in Find; the map gets the list. */
    @Test
    public void nearbyStopsAreGroupedByRouteAndOpenInFind() throws Exception {
        // Christie at Wellington.
        NearbyStops nearby = openNearbyAt(43.644, -79.500);
        ListView list = nearby.getListView();
        // The count includes route title rows as well as stop rows.
        assertTrue(list.getAdapter().getCount() > 10);
        // Each route title is followed by that route's stops, at most two a direction.
        String route = null;
        // The key is the route tag joined to the direction, so "504" and "East" count under
        // "504East". merge gives 1 on the first stop and 2 on the second, and a third would fail
        // the check below.
        Map<String, Integer> perRouteAndDirection = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Item item = (Item) list.getAdapter().getItem(i);
            if (item.isRouteTitle()) {
                route = ((SectionItem) item).getTitle();
            } else {
                Stop stop = (Stop) item;
                // A title such as "504-King" must begin with its stop's tag "504", so each stop
                // sits under its own route's title.
                assertTrue(route + " vs " + stop.getRouteTag(), route.startsWith(stop.getRouteTag()));
                perRouteAndDirection.merge(stop.getRouteTag() + stop.getDirection(), 1, Integer::sum);
            }
        }
        assertTrue(perRouteAndDirection.values().stream().allMatch(n -> n <= 2));
        assertTrue(((Item) list.getAdapter().getItem(0)).isRouteTitle());

        // Row 1 is the first stop, because row 0 is a title, as checked just above.
        Stop first = (Stop) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        Find find = (Find) AppRun.showTab();
        // Find reports as its last opened stop the one tapped in Nearby.
        assertEquals(first.getName(), opl.tnt.donate.util.StopHistoryController.openLastStop(find).getName());

        AppRun.openTab(2);
        nearby.mapNearby(null);
        // mapNearby moves the tab host to index 3, and Util then holds one nearest-stop entry per
        // list row, titles included.
        assertEquals(3, ((TextTCApp) nearby.getParent()).getTabHost().getCurrentTab());
        assertEquals(list.getAdapter().getCount(), Util.UTIL_INSTANCE.getNearestStops().size());
    }

    /** J10 before Android 9, where location counts as on when only GPS is. */
    @Test
    public void nearbyStopsBeforeAndroid9WithOnlyGpsOn() throws Exception {
        // SDK_INT is a static that Robolectric lets the test overwrite, so its value is saved here
        // and restored in finally to keep later tests unaffected.
        int sdk = android.os.Build.VERSION.SDK_INT;
        // 27 is the API level just below Android 9, which is 28.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 27);
        try {
            TextTCApp app = AppRun.launch().get();
            FindTest.placeDevice(app, 43.644, -79.500);
            // With the network provider off, GPS is the only location source left on.
            shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
            NearbyStops nearby = (NearbyStops) AppRun.openTab(2);
            FindTest.placeDevice(app, 43.644, -79.500);
            AppRun.settle();
            assertTrue(nearby.getListView().getAdapter().getCount() > 10);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** J10: every item of a nearby stop's long-press menu, refresh and the options menu. */
    @Test
    public void longPressRefreshAndMenuItems() throws Exception {
        NearbyStops nearby = openNearbyAt(43.644, -79.500);
        // Each long-press entry is chosen on the stop in row 1, and its effect is checked: an
        // started activity, a sent text message, a stored favourite or a tab switch.
        nearby.onContextItemSelected(AppRun.longPressItem(0, 1));
        assertEquals(opl.tnt.donate.mapvehicles.VehiclesMapActivity.class.getName(), AppRun.nextStarted(nearby).getComponent().getClassName());
        nearby.onContextItemSelected(AppRun.longPressItem(1, 1));
        assertEquals(SimilarStops.class.getName(), AppRun.nextStarted(nearby).getComponent().getClassName());
        nearby.onContextItemSelected(AppRun.longPressItem(2, 1));
        assertEquals("898882", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The favourite entry asks for confirmation; after the positive button, exactly one
        // favourite stop is stored.
        nearby.onContextItemSelected(AppRun.longPressItem(4, 1));
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Util.dh.selectFavStops(null, null).size());
        nearby.onContextItemSelected(AppRun.longPressItem(3, 1));
        assertEquals(Find.class, AppRun.showTab().getClass());

        // Refresh takes a null view, like the other button handlers here; after settling, the list
        // is rebuilt with more than 10 rows.
        nearby.refreshNearby(null);
        AppRun.settle();
        assertTrue(nearby.getListView().getAdapter().getCount() > 10);
        // RoboMenuItem carries just the item id, so the options handler runs without an inflated
        // menu.
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
        assertTrue(AppRun.nextStarted(nearby).getDataString().endsWith("faq/#nearby"));
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        assertEquals(Preferences.class.getName(), AppRun.nextStarted(nearby).getComponent().getClassName());
    }
}
