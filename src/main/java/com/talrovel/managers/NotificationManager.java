/*
 * Wraps the system notification service as an eager singleton and builds the backup status
 * notification. showSyncNotify replaces any notification with the same id by one that opens
 * SettingsActivity when tapped and dismisses itself.
 */
package com.talrovel.managers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talrovel.Application;
import com.talrovel.activities.SettingsActivity;

public class NotificationManager {

    private static NotificationManager ourInstance;
    private android.app.NotificationManager mNotificationManager;

    static {
        ourInstance = new NotificationManager();
    }

    private NotificationManager() {
        mNotificationManager = (android.app.NotificationManager) Application.getInstance().getBaseContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManager getInstance() {
        return ourInstance;
    }

    public void cancelAllNotifications() {
        mNotificationManager.cancelAll();
    }

    public void cancelNotification(int notifyId) {
        mNotificationManager.cancel(notifyId);
    }

    public void showSyncNotify(int titleResId, int messageResId, int id, int drawableId) {
        mNotificationManager.cancel(id);
        // Milliseconds truncated to int serve as the PendingIntent request code, so calls made in
        // different milliseconds get distinct request codes.
        int requestID = (int) System.currentTimeMillis();

        Context context = Application.getInstance().getBaseContext();
        Notification.Builder builder = new Notification.Builder(context);

        Intent intent = new Intent(context, SettingsActivity.class);
        PendingIntent contentIntent = PendingIntent
                .getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        builder.setContentText(context.getString(messageResId));
        builder.setSmallIcon(drawableId);
        builder.setContentTitle(context.getString(titleResId));
        // A null custom view leaves the standard layout built from the title, text and icon.
        builder.setContent(null);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // Android 8.0 and later post notifications only to an existing channel; this line just
        // names it, so the channel with this id has to exist for the notification to appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("JALRIDEX_CHANNEL_ID");
        }
        Notification notify = builder.build();

        mNotificationManager.notify(id, notify);
    }
}
