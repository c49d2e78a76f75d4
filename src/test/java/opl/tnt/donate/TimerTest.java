package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.picker.NumberPicker;
import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private Find find;
    private Context context;

    @Before
    public void openFindAtAStop() throws Exception {
        // The voice clips and the arrival sound play through the host's media player.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        find = (Find) AppRun.launch().get().getCurrentActivity();
        context = find.getApplicationContext();
        AppRun.chooseStop(find, "55-", "East", "Wellington St at Christie");
    }

    /** Sets the picker to some minutes and presses OK; returns the started timer service's intent. */
    private Intent pickMinutes(int minutes) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setCurrent(minutes);
        picker.findViewById(R.id.okPicker).performClick();
        return shadowOf((Application) context).getNextStartedService();
    }

    /** Runs the started timer as the system would, until it posts the notification with this id. */
    private Notification runUntilNotified(Intent timer, int id) throws Exception {
        Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int i = 0; i < 500 && notifications.getNotification(id) == null; i++) {
            AppRun.settle();
        }
        return notifications.getNotification(id);
    }

    /** J7: the timer button's picker starts the countdown, which tracks a vehicle further out than the chosen minutes; the button cancels it. */
    @Test
    public void timerFromFindTracksAVehicleAndIsCancelledByItsButton() throws Exception {
        find.startTimer(null);
        Intent timer = pickMinutes(0);
        assertEquals(TimerService.class.getName(), timer.getComponent().getClassName());
        assertEquals(R.drawable.cancel_timer, shadowOf(find.findViewById(R.id.button_find_timer).getBackground()).getCreatedFromResId());

        Notification countdown = runUntilNotified(timer, 1337);
        String title = countdown.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.startsWith("ETA: ") && title.contains("| Timer: 0 min"));
        assertTrue(Integer.parseInt(title.substring(5, title.indexOf(" min"))) > 0);

        find.startTimer(null);
        assertNull(Util.UTIL_INSTANCE.getIntent());
        assertEquals(R.drawable.timer, shadowOf(find.findViewById(R.id.button_find_timer).getBackground()).getCreatedFromResId());
    }

    /** J7: a timer for the vehicle ridden (the arrival dialog's) that is within the minutes chosen alerts at once, with vibration. */
    @Test
    public void timerForAVehicleWithinTheChosenMinutesAlertsAndVibrates() throws Exception {
        Stop stop = opl.tnt.donate.util.StopHistoryController.openLastStop(find);
        String vehicle = Util.getPredictions(stop, null).getSubPredAt(0).getVehicle();
        Util.setTimerOuter(stop, find, null, vehicle);
        Intent timer = pickMinutes(49);
        Notification arrival = runUntilNotified(timer, Integer.parseInt(stop.getKey()));
        assertNotNull(arrival);
        assertTrue(arrival.extras.getString(Notification.EXTRA_TITLE).startsWith("ETA "));
        assertEquals(3000, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /** A countdown longer than every predicted vehicle has nothing to track and says so. */
    @Test
    public void timerWithNoVehicleFurtherOutReportsThatItCannotTrack() throws Exception {
        find.startTimer(null);
        Intent timer = pickMinutes(49);
        Stop stop = opl.tnt.donate.util.StopHistoryController.openLastStop(find);
        Notification failed = runUntilNotified(timer, Integer.parseInt(stop.getKey()) + 1);
        assertEquals("Couldn't find a vehicle to track", failed.extras.getString(Notification.EXTRA_TITLE));
    }
}
