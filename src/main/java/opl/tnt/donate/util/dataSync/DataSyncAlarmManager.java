/*
 * Schedules the one-shot wake-up alarm that starts the nightly data sync through the broadcast
 * receiver, plus a test alarm ten seconds out. The nightly alarm lands on the next 5 AM local time
 * at a random minute, which spreads devices across that hour. The two alarms use different request
 * codes, so they map to separate pending intents and neither replaces the other. Each alarm fires
 * once, so the next night depends on this being called again, which the sync controller does at
 * the start of every run.
 */
package opl.tnt.donate.util.dataSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Random;

import opl.tnt.donate.util.RemoteAppConfig;

public class DataSyncAlarmManager {
    private static final String TAG = DataSyncAlarmManager.class.getSimpleName();
    private static final int NIGHTLY_REQUEST_CODE = 0;
    private static final int TEST_REQUEST_CODE = 1;
    private final Context context;
    private final RemoteAppConfig remoteAppConfig;

    public DataSyncAlarmManager(Context context, final RemoteAppConfig remoteAppConfig) {
        this.context = context;
        this.remoteAppConfig = remoteAppConfig;
    }

    /**
     * Sets an alarm to start the data sync for updated Nextbus data the next morning.
     * Returns true if the alarm already existed, false if it did not or nightly sync is disabled.
     */
    public boolean setNightlyAlarmForDataSync() {
        if (!remoteAppConfig.isNightlyDataSyncEnabled())
            return false;

        final Intent intent = new Intent(context, DataSyncAlarmBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one, so this only checks whether a
        // matching pending intent from an earlier call still exists.
        final boolean alarmUp = (PendingIntent.getBroadcast(context, NIGHTLY_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp)
            Log.i(TAG, "Created repeating alarm");
        else
            Log.i(TAG, "Alarm already exists to update Nextbus data.");

        // FLAG_UPDATE_CURRENT reuses any existing matching pending intent, so setting the alarm
        // again replaces the earlier alarm instead of adding a second one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NIGHTLY_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final long alarmTime = getTimeOfDayToRecur();

        // Set the alarm here.
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // From Android 6 the allow-while-idle call lets the alarm fire during Doze. On 4.4 and
            // 5.x, setExact is needed because plain set became inexact there. Earlier releases
            // treat set as exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        return alarmUp;
    }

    public void testSetAlarmForDataSync() {
        final Intent intent = new Intent(context, DataSyncAlarmBroadcastReceiver.class);
        final boolean alarmUp = (PendingIntent.getBroadcast(context, TEST_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp)
            Log.i(TAG, "Created repeating alarm");
        else
            Log.i(TAG, "Alarm already exists to update Nextbus data.");

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TEST_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 10);

        Toast.makeText(context, "Set alarm for DataSync at :" + calendar.toString(), Toast.LENGTH_SHORT).show();

        final long alarmTime = calendar.getTimeInMillis();

        // Set the alarm here.
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    private static long getTimeOfDayToRecur() {
        final Calendar cal = Calendar.getInstance();
        // Once 5 AM local time has passed, schedule for the next day.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 5) {
            // Example: at 03:10 the date stays today and the alarm becomes 05:mm; at 05:30 or
            // 23:00 it moves to tomorrow at 05:mm. Adding a day of the year rolls over into the
            // next month or year as needed.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        cal.set(Calendar.HOUR_OF_DAY, 5);

        final int randomMinute = getRandomMinute();
        cal.set(Calendar.MINUTE, randomMinute);
        cal.set(Calendar.SECOND, 0);

        Log.i(TAG, "Set alarm for DataSync at 5:" + randomMinute);
        return cal.getTimeInMillis();
    }

    private static int getRandomMinute() {
        // nextInt(59) yields 0 to 58, so the minute runs from 1 to 59 and the alarm never lands
        // exactly on the hour.
        return new Random().nextInt(59) + 1;
    }

}
