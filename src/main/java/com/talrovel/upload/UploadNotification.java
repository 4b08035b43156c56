/*
 * Builds and posts the upload notifications: one ongoing progress notification per file, keyed by
 * the file's id, plus summary notifications for success, for error and for the service. All of
 * them share one group and, from Android O, one low-importance channel that
 * createNotificationChannel must register first. After an upload ends, the matching summary is
 * posted at once, while the file's own notification is cancelled on a short-lived thread after a
 * 500 ms sleep. A single instance, built eagerly, holds the application context and the
 * NotificationManager.
 */
package com.talrovel.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.UploadActivity;

import java.util.ArrayList;

/**
 * Used for building notification
 */
public class UploadNotification {

    public static final String JALRIDEX_CHANNEL_ID = "JALRIDEX_CHANNEL_ID";
    public static final int UPLOAD_SERVICE_NOTIFICATION = 202103252;
    private static final String UPLOAD_NOTIFICATION_GROUP = "chomi.upload.manager";
    private static final long DELAY = 500;
    /**
     * Each summary kind has one fixed id, so a new summary replaces the previous one of its kind
     * instead of stacking.
     */
    private static final int SUMMARY_ERROR_NOTIFICATION_ID = -102;
    private static final int SUMMARY_SUCEESS_NOTIFICATION_ID = -101;

    enum NotificationType {
        UPLOAD_FINISH_SUCCESS, UPLOAD_FINISH_ERROR, START_SERVICE
    }

    /**
     * Built when the class loads, so Application.getInstance() must already return the application
     * at that point. The constructor is public, but every instance reads the same application
     * context.
     */
    private static UploadNotification instance = new UploadNotification();

    public static UploadNotification getInstance() {
        return instance;
    }

    private Context ctx;
    private NotificationManager notificationManager;

    public UploadNotification() {
        ctx = Application.getInstance().getBaseContext();
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification.Builder buildErrorNotification() {
        return buildSummaryNotification(false);
    }

    /**
     * Builds the per-file notification. It is ongoing and not auto-cancelled, so it stays until it
     * is cancelled by id, and it shows a progress bar from 0 to 100 taken from file.progress, with
     * the file name as its text.
     */
    public Notification.Builder buildNotification(FileToUpload file, long time) {
        Notification.Builder builder = new Notification.Builder(ctx);

        ArrayList<FileToUpload> fileList = new ArrayList<>();
        fileList.add(file);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload);

        Intent pauseIntent = new Intent(ctx, UploadService.class);
        pauseIntent.putParcelableArrayListExtra("upload_item", fileList);
        pauseIntent.setAction("action_pause_upload_show");
        PendingIntent servicePendingIntent = PendingIntent.getService(Application.getInstance(), (int) System.currentTimeMillis(), pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent removeIntent = new Intent(ctx, UploadService.class);
        removeIntent.setAction("action_remove_upload_show");
        removeIntent.putExtra("upload_item", fileList);
        servicePendingIntent = PendingIntent.getService(ctx, (int) System.currentTimeMillis(), removeIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        builder.setContentTitle(ctx.getString(R.string.notification_upload));
        builder.setContentText(file.getName());
        builder.setProgress(100, file.progress, false);

        Intent showIntent = new Intent(ctx, UploadActivity.class);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping opens UploadActivity with SINGLE_TOP, so an instance already on top is reused
        // rather than stacked.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        builder.setWhen(file.id);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        builder.setGroup(UPLOAD_NOTIFICATION_GROUP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(JALRIDEX_CHANNEL_ID);
        }

        // A positive time overrides the earlier when value. updateNotification and
        // updateProgressNotification pass startUploadDate only below KitKat and pass 0 otherwise.
        if (time > 0) {
            builder.setWhen(time);
        }

        return builder;
    }

    public Notification.Builder buildSuccesNotification() {
        return buildSummaryNotification(true);
    }

    public Notification.Builder buildSummaryNotification(boolean isSuccess) {
        return buildSummaryNotification(isSuccess ? NotificationType.UPLOAD_FINISH_SUCCESS : NotificationType.UPLOAD_FINISH_ERROR, 0);
    }

    /**
     * On Android O or later this must run before any notification is posted, because both builders
     * set JALRIDEX_CHANNEL_ID. Below O it does nothing.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_title);
            String description = context.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(JALRIDEX_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns at once. cancelAll runs on a new thread after DELAY, so it also removes
     * notifications posted during those 500 ms. An interrupted sleep is printed, and the cancel
     * still happens.
     */
    public void deleteAllNotification() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notificationManager.cancelAll();
            }
        }).start();

    }

    public void deleteErrorNotification() {
        notificationManager.cancel(SUMMARY_ERROR_NOTIFICATION_ID);
    }

    public void deleteNotification(final int notificationId) {
        notificationManager.cancel(notificationId);
    }

    public void deleteSuccessNotification() {
        notificationManager.cancel(SUMMARY_SUCEESS_NOTIFICATION_ID);
    }

    public Notification serviceNotification() {
        Notification.Builder builder = buildSummaryNotification(NotificationType.START_SERVICE, 0);
        return builder.build();
    }

    /**
     * Posts the error summary right away on the calling thread and removes the file's own
     * notification from a new thread 500 ms later. upload.id must be the id the progress
     * notification was posted under.
     */
    public void summaryErrorNotification(final FileToUpload upload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notificationManager.cancel(upload.id);
            }
        }).start();

        notificationManager.notify(SUMMARY_ERROR_NOTIFICATION_ID, buildErrorNotification().build());
    }

    /**
     * Follows the same pattern as summaryErrorNotification, using the success summary id.
     */
    public void summarySuccessNotification(final FileToUpload upload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notificationManager.cancel(upload.id);
            }
        }).start();
        notificationManager.notify(SUMMARY_SUCEESS_NOTIFICATION_ID, buildSuccesNotification().build());
    }

    /**
     * Posts or replaces the file's notification synchronously on the calling thread.
     * updateProgressNotification does the same work on a new thread.
     */
    public void updateNotification(final FileToUpload upload) {
        long time = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            time = upload.startUploadDate;
        }

        notificationManager.notify(upload.id, buildNotification(upload, time).build());
    }

    public void updateProgressNotification(final FileToUpload fileUpload) {

        // Each call starts its own thread named with the current time. Nothing orders these
        // threads, so whichever notify runs last sets what is shown.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long time = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    time = fileUpload.startUploadDate;
                }

                notificationManager.notify(fileUpload.id, buildNotification(fileUpload, time).build());

            }
        });
        thread.setName("update_upl_progress_" + System.currentTimeMillis());
        thread.start();
    }

    /**
     * START_SERVICE swaps in the app icon and the manager title. Any type other than success or
     * START_SERVICE gets the error title. Unlike the per-file notification, this one is
     * auto-cancelled on tap, and its request code is the current time in milliseconds cast to int.
     */
    public Notification.Builder buildSummaryNotification(NotificationType type, long time) {
        Notification.Builder builder = new Notification.Builder(ctx);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);

        if (type == NotificationType.UPLOAD_FINISH_SUCCESS) {
            builder.setContentTitle(ctx.getString(R.string.notification_upload_once_finish));
        } else if (type == NotificationType.START_SERVICE) {
            builder.setSmallIcon(R.drawable.ic_chomiks);
            builder.setContentTitle(ctx.getString(R.string.upload_download_manager));
        } else {
            builder.setContentTitle(ctx.getString(R.string.notification_upload_once_finish_error));
        }

        Intent intent = new Intent(ctx, UploadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        builder.setShowWhen(false);

        builder.setGroup(UPLOAD_NOTIFICATION_GROUP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(JALRIDEX_CHANNEL_ID);
        }

        if (time > 0) {
            builder.setWhen(time);
        }

        return builder;
    }

}
