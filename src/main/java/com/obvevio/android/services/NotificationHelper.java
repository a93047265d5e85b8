/*
 * Shows the app's status-bar notifications through one channel, created on first use on Android O
 * and later. Range notifications share a fixed id and open the key manager. Warnings share a
 * second id and open the screen passed in, falling back to the key manager. A new notification
 * replaces the earlier one with the same id, and dismissNotification cancels only the warning id.
 */
package com.obvevio.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.obvevio.android.R;
import com.obvevio.android.activities.ChangePasswordActivity;
import com.obvevio.android.activities.KeyManagerActivity;
import com.obvevio.android.activities.PermissionsActivity;

/**
 * Notification manager: manages task bar notifications
 */
public class NotificationHelper {
    public static final String TAG = "NotificationHelper";
    /**
     * Fixed at class load; channels exist only from Android O, and below that NotificationCompat
     * ignores the channel id given to the builder.
     */
    private static final boolean supportsChannels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private static NotificationChannel channel;
    /**
     * Static, so the channel is registered at most once per process.
     */
    private static boolean channelCreated = false;

    private static Bitmap largeIcon;
    private static boolean pendingFlag = false;

    private NotificationHelper() {
    }

    public static void notifyOutOfRange(Context context) {
        showNotification(context, R.drawable.ic_action_secure, R.string.everykey_notification_manager_notif_out_of_range);
    }

    private static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * The channel is created before building, because on O and later a notification posted to an
     * unregistered channel is not shown. Tapping opens KeyManagerActivity, and autoCancel removes
     * the notification.
     */
    private static void showNotification(Context pContext, int pDrawableId, int pStringId) {
        Context appContext = pContext.getApplicationContext();
        createChannel(appContext);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "EKNOTIFCHANNEL");
        notificationBuilder.setContentTitle("Everykey")
                .setContentText(appContext.getString(pStringId))
                .setChannelId("EKNOTIFCHANNEL")
                .setLargeIcon(largeIcon)
                .setSmallIcon(pDrawableId)
                .setColor(ContextCompat.getColor(appContext, R.color.ek_gray))
                .setAutoCancel(true);
        Intent intent = new Intent(appContext, KeyManagerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 47, so in-range and out-of-range messages replace each other instead of
        // stacking; dismissNotification leaves this id alone.
        int notificationId = 47;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Works like showNotification but opens a caller-chosen activity, with null meaning
     * KeyManagerActivity, and posts under id 37.
     */
    public static void showNotificationWithTarget(Context pContext, int pDrawableId, int pStringId, Class pClass) {
        Context appContext = pContext.getApplicationContext();
        createChannel(appContext);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "EKNOTIFCHANNEL");
        notificationBuilder.setContentTitle("Everykey")
                .setChannelId("EKNOTIFCHANNEL")
                .setContentText(appContext.getString(pStringId))
                .setLargeIcon(largeIcon)
                .setSmallIcon(pDrawableId)
                .setColor(ContextCompat.getColor(appContext, R.color.ek_gray))
                .setAutoCancel(true);

        Intent intent;
        if (pClass != null) {
            intent = new Intent(appContext, pClass);
        } else {
            intent = new Intent(appContext, KeyManagerActivity.class);
        }
        // Request code 0 with no flags means an existing PendingIntent for an equal intent is
        // reused unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 37;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public static void notifyInRange(Context context) {
        showNotification(context, R.drawable.ic_action_not_secure, R.string.everykey_notification_manager_notif_in_range);
    }

    public static void notifyBleError(Context context) {
        showNotificationWithTarget(context, R.drawable.ic_action_warning, R.string.everykey_notification_manager_notif_ble_error, PermissionsActivity.class);
    }

    public static void notifyPassError(Context context) {
        showNotificationWithTarget(context, R.drawable.ic_action_warning, R.string.everykey_notification_manager_notif_pass_error, ChangePasswordActivity.class);
    }

    /**
     * Cancels only id 37, the Bluetooth or password warning; BleScanner calls this when it starts
     * a scan.
     */
    public static void dismissNotification(Context context) {
        cancelNotification(context, 37);
    }

    private static void createChannel(Context context) {
        if (supportsChannels) {
            if (!channelCreated) {
                // This id must match the one given to every builder above, or notifications would
                // target a channel that does not exist.
                channel = new NotificationChannel("EKNOTIFCHANNEL", "EK Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("To notify the user the status of their device lock, as well as necessary permissions for the functioning of the Everykey app for Android");
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);
                channelCreated = true;
            }
        }
    }
}
