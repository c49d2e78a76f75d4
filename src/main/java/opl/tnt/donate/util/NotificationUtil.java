/*
 * Registers notification channels, which exist only on Android 8.0 and later, so both methods
 * return early on older versions. createNotificationChannels sets up a quiet tracking channel and
 * a vibrating error channel. createNotificationChannelsForDebug adds a separate misc channel.
 * Re-creating a channel with an existing ID does not add a duplicate, so either method can be
 * called again.
 */
package opl.tnt.donate.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {
    /**
     * Notifications must be posted with these same IDs to land in the channels created here.
     */
    public static final String NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ID = "vehicle_tracking";
    public static final String NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ERROR_ID = "vehicle_tracking_error";

    public static final String NOTIFICATION_MISC_ID = "misc";

    public static void createNotificationChannels(Context context) {
        // NotificationChannel is absent before API 26, so this check must come before any channel
        // is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service nothing can be registered, so the method returns without
        // creating channels.
        if (notificationManager == null) {
            return;
        }

        // Create main channel
        NotificationChannel vehicleNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ID,
                "Vehicle tracking", NotificationManager.IMPORTANCE_DEFAULT);
        // A null sound with vibration off means ongoing tracking notifications appear without any
        // sound or buzz.
        vehicleNotificationChannel.setSound(null, null);
        vehicleNotificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(vehicleNotificationChannel);

        // Create error channel
        NotificationChannel vehicleNotificationErrorChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_VEHICLE_TRACKING_ERROR_ID, "Tracking Error",
                        NotificationManager.IMPORTANCE_DEFAULT);
        // Error notifications vibrate to draw attention, but like the tracking channel they play
        // no sound.
        vehicleNotificationErrorChannel.enableVibration(true);
        vehicleNotificationErrorChannel.setSound(null, null);
        notificationManager.createNotificationChannel(vehicleNotificationErrorChannel);
    }

    public static void createNotificationChannelsForDebug(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Create misc channel
        NotificationChannel miscNotificationChannel = new NotificationChannel(NOTIFICATION_MISC_ID,
                "Misc", NotificationManager.IMPORTANCE_DEFAULT);
        // Silent and without vibration, the same as the tracking channel.
        miscNotificationChannel.setSound(null, null);
        miscNotificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(miscNotificationChannel);
    }
}
