/*
 * Robolectric tests of the More tab and of the alert and subway code it reaches: service alerts
 * from the alerts feed or the advisories page, the subway map and station screens, the station
 * parser, the alert HTML formatter, and critical alerts driven by remote config. The tests reach
 * RemoteAppConfig's static "values" map by reflection and change it in place. Each test instance
 * copies it on construction, and restoreRemoteConfig writes the copy back after every test, so a
 * flag set in one test does not carry over into the next. openServiceAlerts and alertsText find
 * the alerts dialog by the TextView it contains and return that view's text.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.htmlcleaner.HtmlCleaner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import opl.tnt.donate.alerts.Alert;
import opl.tnt.donate.alerts.AlertsFormatter;
import opl.tnt.donate.subway.SubwayStationActivity;
import opl.tnt.donate.subway.model.SubwayLineColorEnum;
import opl.tnt.donate.subway.model.SubwayParser;
import opl.tnt.donate.subway.model.SubwayStation;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Reflection returns the map object itself, so every put below changes the static field's
     * contents, not a copy.
     */
    private static final Map<String, Object> remote = ReflectionHelpers.getStaticField(RemoteAppConfig.class, "values");
    /**
     * Copied per test instance. Clearing before putAll also removes keys the test added, not just
     * the changed ones.
     */
    private final Map<String, Object> remoteBefore = new HashMap<>(remote);

    @After
    public void restoreRemoteConfig() {
        remote.clear();
        remote.putAll(remoteBefore);
    }

    /**
     * The tab at index 4 is cast to MoreActivity; settle lets the alerts load before the dialog
     * text is read.
     */
    private static String openServiceAlerts() throws Exception {
        AppRun.launch();
        ((MoreActivity) AppRun.openTab(4)).showServiceAlerts(null);
        AppRun.settle();
        return alertsText();
    }

    private static String alertsText() {
        Dialog alerts = AppRun.shownDialogWith(R.id.txtAlerts);
        return ((TextView) alerts.findViewById(R.id.txtAlerts)).getText().toString();
    }

    /** J14: service alerts from the alerts feed, the urgent closure first and at most three others. */
    @Test
    public void serviceAlertsPutTheUrgentClosureFirstAndKeepThreeOthers() throws Exception {
        String text = openServiceAlerts();
        assertTrue(text, text.startsWith("Line 2: No service between Kipling and Jane"));
        assertTrue(text.contains("504 King: Diversion"));
        assertTrue(text.contains("Line 2: Late opening"));
        assertFalse(text.contains("Line 4: No service Sunday morning."));

        Dialog alerts = AppRun.shownDialogWith(R.id.txtAlerts);
        // After a refresh, the dialog is looked up again and its text re-read; the back button
        // must leave it no longer showing.
        alerts.findViewById(R.id.alerts_refresh).performClick();
        AppRun.settle();
        assertTrue(alertsText().startsWith("Line 2: No service"));
        AppRun.shownDialogWith(R.id.txtAlerts).findViewById(R.id.alerts_back).performClick();
        assertFalse(AppRun.shownDialogWith(R.id.txtAlerts).isShowing());
    }

    /** J14: without the alerts feed, the advisories page is shown. */
    @Test
    public void serviceAlertsFallBackToTheAdvisoriesPage() throws Exception {
        // Turning the alerts-feed flag off switches to the advisories page, whose text carries a
        // "Last updated:" line.
        remote.put("FIREBASE_ALERTS_ENABLED", false);
        String text = openServiceAlerts();
        assertTrue(text, text.startsWith("504 King: Diversion via Queen St due to construction."));
        assertTrue(text.contains("Last updated:"));
    }

    /** J14: the subway map opens zoomable; each station shows its platforms and schedules. */
    @Test
    public void subwayMapAndStations() throws Exception {
        AppRun.launch();
        MoreActivity more = (MoreActivity) AppRun.openTab(4);
        more.showSubwayMap(null);
        // Robolectric records started activities without running them, so the intent is taken from
        // the queue and SubwayMap is built from it.
        Intent mapIntent = shadowOf((Application) more.getApplicationContext()).getNextStartedActivity();
        SubwayMap subwayMap = Robolectric.buildActivity(SubwayMap.class, mapIntent).setup().get();
        // The private field "touch" holds the zoomable image; it must be attached and must have a
        // drawable before it is pinched.
        TouchImageView image = ReflectionHelpers.getField(subwayMap, "touch");
        assertTrue(image.isAttachedToWindow());
        assertTrue(image.getDrawable() != null);
        pinchOut(image);
        // After the pinch, zoom must have grown above 1 and must not exceed 4.
        float zoom = ReflectionHelpers.getField(image, "zoom");
        assertTrue(zoom > 1f && zoom <= 4f);

        String[] stations = more.getResources().getStringArray(R.array.subway_stations);
        // Clicks the list position of "Bloor-Yonge" in the subway_stations array; the started
        // intent must carry that name under KEY_SUBWAY_NAME.
        int bloorYonge = Arrays.asList(stations).indexOf("Bloor-Yonge");
        more.getListView().performItemClick(null, bloorYonge, bloorYonge);
        Intent stationIntent = shadowOf((Application) more.getApplicationContext()).getNextStartedActivity();
        assertEquals("Bloor-Yonge", stationIntent.getStringExtra(SubwayStationActivity.KEY_SUBWAY_NAME));
        SubwayStationActivity station = Robolectric.buildActivity(SubwayStationActivity.class, stationIntent).setup().get();
        AppRun.settle();
        assertEquals(2, ((LinearLayout) station.findViewById(R.id.platformMapsLayout)).getChildCount());
        LinearLayout schedules = station.findViewById(R.id.scheduleLayout);
        assertEquals(2, schedules.getChildCount());
        assertEquals("Line 1 Yonge-University", ((TextView) schedules.getChildAt(0).findViewById(R.id.titleLine)).getText().toString());
        station.findViewById(R.id.subwayScheduleBtn).performClick();
        assertEquals("http://www.ttc.ca/Subway/Stations/Bloor-Yonge/station.jsp",
                shadowOf(station).getNextStartedActivity().getDataString());

        // The "Map Legend" entry opens the station screen with the schedule button gone and no
        // schedules.
        Intent legend = new Intent(more, SubwayStationActivity.class).putExtra(SubwayStationActivity.KEY_SUBWAY_NAME, "Map Legend");
        SubwayStationActivity legendScreen = Robolectric.buildActivity(SubwayStationActivity.class, legend).setup().get();
        AppRun.settle();
        assertEquals(View.GONE, legendScreen.findViewById(R.id.subwayScheduleBtn).getVisibility());
        assertEquals(0, ((LinearLayout) legendScreen.findViewById(R.id.scheduleLayout)).getChildCount());
    }

    /**
     * Two pointers start at (100,100) and (120,120) and move apart in steps to (0,0) and
     * (240,240). Their span grows from about 28 px (20·√2) to about 339 px (240·√2), roughly
     * twelve times wider, so the zoom limit is reached. The first step sends an ACTION_DOWN with
     * one pointer, then the second pointer goes down, and each later step is an ACTION_MOVE.
     */
    private static void pinchOut(View view) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        float[][] steps = {{100, 100, 120, 120}, {90, 90, 130, 130}, {60, 60, 160, 160}, {30, 30, 190, 190}, {10, 10, 210, 210}, {0, 0, 240, 240}};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = steps[i][0];
            coords[0].y = steps[i][1];
            coords[1].x = steps[i][2];
            coords[1].y = steps[i][3];
            // Shifting 1 by ACTION_POINTER_INDEX_SHIFT stores index 1 in the action's
            // pointer-index bits, marking the second pointer as the one going down.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Event times run 20 ms apart, from down to down + 100 ms over the six steps.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void stationPagesAreReadLineByLine() throws Exception {
        // The Kennedy page must give two schedules, Bloor-Danforth first and Scarborough RT
        // second, with four times in the first schedule.
        SubwayStation station = new SubwayParser().parseSubwayStation("Kennedy");
        assertEquals("Kennedy Station", station.getName());
        assertEquals(2, station.getSubwaySchedules().size());
        assertEquals(SubwayLineColorEnum.BLOOR_DANFORTH, station.getSubwaySchedules().get(0).getSubwayLineColor());
        assertEquals(SubwayLineColorEnum.SCARBOROUGH_RT, station.getSubwaySchedules().get(1).getSubwayLineColor());
        assertEquals("First train eastbound", station.getSubwaySchedules().get(0).getTimes().get(0).getTimeDirectionLbl());
        assertEquals(4, station.getSubwaySchedules().get(0).getTimes().size());
    }

    /**
     * In the expected HTML, the urgent closure is white and shows no date, while the "ALERT" with
     * an unknown priority is plain <big> text followed by its date "Tue".
     */
    @Test
    public void alertsShowTheDateOnlyForRouteAlertsAndHighlightUrgentOnes() {
        Alert urgent = new Alert();
        urgent.setPriority("URGENT");
        urgent.setType("SUBWAY_CLOSURE");
        urgent.setMessage("Closed");
        urgent.setReadable_start_date("Mon");
        Alert route = new Alert();
        route.setPriority("bogus");
        route.setType("ALERT");
        route.setMessage("Detour");
        route.setReadable_start_date("Tue");
        String html = AlertsFormatter.formatAlerts(Arrays.asList(urgent, route));
        assertEquals("<big><font color='#FFFFFF'>Closed</font></big><br><br><big>Detour</big><br>Tue<br>", html);
    }

    /** J20: with the remote config's defaults no alert shows; the forced update and the announcement show when it says. */
    @Test
    public void remoteConfigShowsForcedUpdateOrAnnouncementOnlyWhenItSaysSo() throws Exception {
        TextTCApp app = AppRun.launch().get();
        // With the default remote config, launch may have shown only ProgressDialogs; any other
        // dialog fails the test.
        for (Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertTrue(shown instanceof android.app.ProgressDialog);
        }

        remote.put("FORCED_APP_UPDATE_REQUIRED", true);
        remote.put("FORCED_APP_UPDATE_MIN_VERSION", 500L);
        // A new CriticalAlertManager with a new RemoteAppConfig is built for each check, and each
        // reads the map entries set just before it. Here, a required update with a minimum version
        // of 500 must show the forced-update title, and its positive button must open the app's
        // market page.
        new opl.tnt.donate.util.CriticalAlertManager(new RemoteAppConfig(), app).show();
        assertEquals(app.getString(R.string.forced_update_app_title), shadowOf(AppRun.latestAlert()).getTitle().toString());
        AppRun.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=opl.tnt.donate", shadowOf(app).getNextStartedActivity().getDataString());

        remote.put("FORCED_APP_UPDATE_REQUIRED", false);
        remote.put("SERVICE_ALERT_ENABLED", true);
        // An urgent announcement at revision 3 shows an alert titled "Announcement", and the
        // neutral button dismisses it.
        remote.put("ALERT_IS_URGENT", true);
        remote.put("ALERT_REVISION", 3L);
        remote.put("ALERT_MSG", "Service change tonight");
        opl.tnt.donate.util.CriticalAlertManager manager = new opl.tnt.donate.util.CriticalAlertManager(new RemoteAppConfig(), app);
        manager.show();
        assertEquals("Announcement", shadowOf(AppRun.latestAlert()).getTitle().toString());
        AppRun.press(AlertDialog.BUTTON_NEUTRAL);
        remote.put("ALERT_IS_URGENT", false);
        new opl.tnt.donate.util.CriticalAlertManager(new RemoteAppConfig(), app).show();
        // Revision 3 was acknowledged, so it is not shown again.
        assertFalse("Service change tonight".equals(ShadowToast.getTextOfLatestToast()));
        // Raising the revision to 4 makes the now non-urgent announcement appear as a toast.
        remote.put("ALERT_REVISION", 4L);
        new opl.tnt.donate.util.CriticalAlertManager(new RemoteAppConfig(), app).show();
        assertEquals("Service change tonight", ShadowToast.getTextOfLatestToast());
    }
}
