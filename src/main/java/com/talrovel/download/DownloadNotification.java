/*
 * Builds and posts system notifications for downloads: an ongoing progress notification for each
 * file, keyed by its localFileId, and auto-cancelling summary notifications for success, error and
 * the download service. One eagerly created instance holds the context and NotificationManager
 * taken from the Application. Progress updates are throttled to one every 800 ms and posted from
 * short-lived threads. The summary methods post their result at once while a background thread
 * removes the file's progress notification after DELAY. All notifications share one group key and,
 * on Android O and later, one channel id.
 */
package com.talrovel.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.DownloadsActivity;
import com.talrovel.models.LocalFile;

import java.util.ArrayList;

public class DownloadNotification {

    /**
     * Public id kept apart from the negative summary ids below.
     */
    public static final int DOWNLOAD_SERVICE_NOTIFICATION = 4001;
    private static final String DOWNLOAD_NOTIFICATION_GROUP = "chom.download.manager";
    /**
     * The summary ids are negative, which keeps them apart from per-file notifications as long as
     * localFileId is not negative.
     */
    private static final int SUMMARY_ERROR_NOTIFICATION_ID = -2;
    private static final int SUMMARY_SUCEESS_NOTIFICATION_ID = -1;

    /**
     * Wait in milliseconds before the background cancels in deleteAllNotification and in the two
     * summary methods.
     */
    private static final long DELAY = 500;
    /**
     * Created when the class loads, so Application.getInstance() must already provide a context by
     * then.
     */
    private static DownloadNotification instance = new DownloadNotification();
    private long timeOldNotification;

    public static DownloadNotification getInstance() {
        return instance;
    }

    private Context ctx;
    private NotificationManager notificationManager;
    private Bitmap largeIcon;

    /**
     * Selects the icon and title in buildSummaryNotification; a value other than success or
     * service falls into the error branch.
     */
    enum NotificationType {
        DOWNLOAD_FINISH_SUCCESS,
        DOWNLOAD_FINISH_ERROR,
        START_SERVICE
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public DownloadNotification() {
        ctx = Application.getInstance().getBaseContext();
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        largeIcon = BitmapFactory.decodeResource(ctx.getResources(),
                android.R.drawable.stat_sys_download);

        timeOldNotification = System.currentTimeMillis();
    }

    @TargetApi(16)
    public Notification.Builder buildErrorNotification() {
        return buildSummaryNotification(false);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public Notification.Builder buildNotification(LocalFile localFile, long date) {
        Notification.Builder builder = new Notification.Builder(ctx);

        // The file is wrapped in a one-element list because both service intents carry it under
        // the download_item key.
        ArrayList<LocalFile> localFiles = new ArrayList<>();
        localFiles.add(localFile);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);

        Intent pauseDownload = new Intent(ctx, DownloadService.class);
        pauseDownload.putParcelableArrayListExtra("download_item", localFiles);
        pauseDownload.setAction("action_pause_download_show");
        // The request code is the current time cut to int, and with FLAG_CANCEL_CURRENT each build
        // replaces any earlier PendingIntent that had the same code and a matching intent.
        PendingIntent ppause = PendingIntent.getService(Application.getInstance(), (int) System.currentTimeMillis(), pauseDownload, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent cancelDownload = new Intent(ctx, DownloadService.class);
        cancelDownload.setAction("action_delete_download_show");
        // This intent stores the list with putExtra, as a Serializable, while the pause intent
        // uses the Parcelable list extra.
        cancelDownload.putExtra("download_item", localFiles);
        PendingIntent pcancel = PendingIntent.getService(ctx, (int) System.currentTimeMillis(), cancelDownload, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(ctx.getString(R.string.notification_download));
        builder.setContentText(localFile.fileName);
        // percentage is drawn against a maximum of 100, so a value of 50 fills half the bar.
        builder.setProgress(100, localFile.percentage, false);
        builder.addAction(R.drawable.notification_pause, ctx.getString(R.string.download_paused_button), ppause);
        builder.addAction(R.drawable.notification_cancel, ctx.getString(R.string.download_cancel_button), pcancel);

        Intent intent = new Intent(ctx, DownloadsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 means all progress notifications share one PendingIntent for
        // DownloadsActivity, which is replaced on each build.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The when value is first set to the file id; it is hidden by setShowWhen(false) and
        // replaced below when a date is passed.
        builder.setWhen(localFile.localFileId);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the notification stays until one of the cancel paths
        // removes it.
        builder.setOngoing(true);
        builder.setGroup(DOWNLOAD_NOTIFICATION_GROUP);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("JALRIDEX_CHANNEL_ID");
        }

        //For check when download is started
        if (date > 0) {
            // Only callers below API 19 pass the start date; for all others date is 0 and the
            // earlier value stays.
            builder.setWhen(date);
        }

        return builder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification.Builder buildSuccesNotification() {
        return buildSummaryNotification(true);
    }

    @TargetApi(16)
    public Notification.Builder buildSummaryNotification(boolean success) {
        // Maps true to the success type and false to the error type, with no date.
        return buildSummaryNotification(success ? NotificationType.DOWNLOAD_FINISH_SUCCESS : NotificationType.DOWNLOAD_FINISH_ERROR, 0);
    }

    public void deleteAllNotification() {
        // The cancel runs after DELAY on a separate thread so the caller is not blocked; an
        // interrupt is only printed and cancelAll still runs.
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

    public void deleteNotification(final int noticeID) {
        notificationManager.cancel(noticeID);
    }

    public void deleteSuccessNotification() {
        notificationManager.cancel(SUMMARY_SUCEESS_NOTIFICATION_ID);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification serviceNotification() {
        // Builds the service notification but does not post it; the caller chooses the id it is
        // shown under.
        return buildSummaryNotification(NotificationType.START_SERVICE, 0).build();
    }

    public void summaryErrorNotification(final int noticeId) {
        // The file's progress notification is removed on a background thread after DELAY, while
        // the error summary is posted right away on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notificationManager.cancel(noticeId);
            }
        }).start();

        // Posting under one fixed id makes a newer error summary replace the previous one rather
        // than add another.
        Notification.Builder builder = buildErrorNotification();

        if (builder != null) {
            notificationManager.notify(SUMMARY_ERROR_NOTIFICATION_ID, builder.build());
        }
    }

    public void summarySuccessNotification(final int noticeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notificationManager.cancel(noticeId);
            }
        }).start();

        // As with errors, the fixed id means a single success summary at a time, and it is
        // replaced on each finished download.
        Notification.Builder builder = buildSuccesNotification();

        if (builder != null) {
            notificationManager.notify(SUMMARY_SUCEESS_NOTIFICATION_ID, builder.build());
        }
    }

    public void updateNotification(LocalFile localFile) {
        long date = 0;
        // Below API 19 the stored start date becomes the when value; from 19 on, date stays 0.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            date = localFile.startDownloadDate;
        }

        // Posting under the file's id replaces that file's existing progress notification rather
        // than adding one.
        notificationManager.notify(localFile.localFileId, buildNotification(localFile, date).build());
    }

    /**
     * Shared by all files, so an update for one file suppresses updates for every file during the
     * next 800 ms.
     */
    long lastProgressUpdate = 0;

    public void updateProgressNotification(final LocalFile localFile) {
        // For example, a last update at 10,000 ms and a call at 10,500 ms gives 500 < 800, so this
        // update is dropped, not queued; a call at 10,800 ms or later posts.
        if ((System.currentTimeMillis() - lastProgressUpdate) < 800) {
            return;
        }

        lastProgressUpdate = System.currentTimeMillis();
        // Each accepted update builds and posts on its own new thread, named with the current
        // time.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                long date = 0;
                if (android.os.Build.VERSION.SDK_INT < 19) {
                    date = localFile.startDownloadDate;
                }

                if (localFile == null) {
                    return;
                }

                notificationManager.notify(localFile.localFileId, buildNotification(localFile, date).build());
            }
        });

        th.setName("update_progress_" + System.currentTimeMillis());
        th.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public Notification.Builder buildSummaryNotification(NotificationType notyficationType, long date) {
        Notification.Builder builder = new Notification.Builder(ctx);
        builder.setPriority(Notification.PRIORITY_MAX);

        // Success gets a title and a description, the service gets the app icon and a title only,
        // and any other type is shown as an error.
        if (notyficationType == NotificationType.DOWNLOAD_FINISH_SUCCESS) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setContentTitle(ctx.getString(R.string.notification_download_success));
            builder.setContentText(ctx.getString(R.string.notification_download_success_description));

        } else if (notyficationType == NotificationType.START_SERVICE) {
            builder.setSmallIcon(R.drawable.ic_chomiks);
            builder.setContentTitle(ctx.getString(R.string.notification_download_manager));

        } else {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setContentTitle(ctx.getString(R.string.notification_download_error));
        }


        Intent intent = new Intent(ctx, DownloadsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Unlike the progress notification, a time-based request code gives each summary its own
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the summary once the user taps it.
        builder.setAutoCancel(true);
        builder.setShowWhen(false);
        builder.setGroup(DOWNLOAD_NOTIFICATION_GROUP);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("JALRIDEX_CHANNEL_ID");
        }

        //For check when download is started
        if (date > 0) {
            builder.setWhen(date);
        }
        return builder;
    }
}
