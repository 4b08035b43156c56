/*
 * Decides when media backup may run, then starts or pauses it. startSynchronization checks login,
 * the backup switch, battery state and the connection allowed by the transfer type, then launches
 * SynchoService. stopSynchronization finds queued or running backup uploads in the database and
 * sends them to UploadService to pause. Refusals appear as a notification under
 * BACKUP_NOTIFICATION_ID, which the next accepted start cancels. backupSettingsChanged
 * re-evaluates start or pause before it saves new settings.
 */
package com.talrovel.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.database.SettingsTable;
import com.talrovel.enums.BackupTransferType;
import com.talrovel.models.UserSettings;
import com.talrovel.receivers.BatteryLevelReceiver;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.SynchoService;
import com.talrovel.upload.UploadService;
import com.talrovel.utils.DatabaseHelper;
import com.talrovel.utils.Logs;

import java.sql.SQLException;
import java.util.ArrayList;

public class BackupMediaManager {
    /**
     * One id for every backup notification, so a new refusal replaces the previous one and a
     * single cancel clears whichever is showing.
     */
    public static final int BACKUP_NOTIFICATION_ID = 123454321;
    private static BackupMediaManager sInstance;
    private final ConnectivityManager mConnectivityManager;
    private UserSettings mUserSettings;
    private BatteryLevelReceiver.BatteryStatus mBatteryStatus;
    private BatteryLevelReceiver mBatteryReceiver;
    /**
     * Set when a start passes the checks and cleared by stopSynchronization; handleSettingsChange
     * starts a pass only while it is false.
     */
    private boolean mIsStarted;
    /**
     * True whenever the latest canBackupStart call refused, including when the user is not logged
     * in.
     */
    private boolean mIsPaused;

    private BackupMediaManager() {
        mUserSettings = new SettingsTable().getSettings();
        mConnectivityManager = (ConnectivityManager) Application.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mBatteryStatus = BatteryLevelReceiver.BatteryStatus.BATTERY_OK;
        startBatteryReceiver(Application.getInstance().getBaseContext());
    }

    /**
     * Checks run in a fixed order. A logged-out user gets false silently, and backup switched off
     * gets false with only a log line. Battery and network refusals each post a notification. For
     * example, a logged-in user with backup on, battery OK and Wi-Fi connected under the
     * Wi-Fi-only type gets true.
     */
    private boolean canBackupStart(boolean withNotify) {
        // Assumed paused until every check passes, so each early return leaves the manager marked
        // paused.
        mIsPaused = true;
        if (SessionManager.getInstance().getUserIsLogged()) {
            if (!SessionManager.getInstance().isBackupMediaEnabled()) {
                Logs.d("Backup is not turned on.");
                return false;
            } else {
                boolean isBatteryConditionsAccepted = getBatteryStatus() == BatteryLevelReceiver.BatteryStatus.BATTERY_OK;
                if (!isBatteryConditionsAccepted && withNotify) {
                    Logs.d("Battery is low. Can't start backup.");
                    NotificationManager.getInstance().showSyncNotify(R.string.notification_sync_stop,
                            R.string.notification_sync_low_battery,
                            BACKUP_NOTIFICATION_ID,
                            android.R.drawable.ic_dialog_alert);
                    return false;
                } else if (!networkConditionsAccepted() && withNotify) {
                    Logs.d("Network conditions is not accepted. Can't start backup");
                    NotificationManager.getInstance().showSyncNotify(R.string.notification_sync_stop,
                            R.string.notification_sync_no_network,
                            BACKUP_NOTIFICATION_ID,
                            android.R.drawable.ic_dialog_alert);
                    return false;
                } else {
                    Logs.d("All condtitions accepted. Allow to start backup.");
                    mIsPaused = false;
                    return true;
                }
            }
        }
        return false;
    }

    private void cleanLastBackupInfo() {
        Logs.d("Thread started!");
        NotificationManager.getInstance().cancelNotification(BACKUP_NOTIFICATION_ID);
        mIsStarted = true;
    }

    public static BackupMediaManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackupMediaManager();
        }
        return sInstance;
    }

    private void handleSettingsChange(UserSettings settings) {
        boolean isTransferTypeChanges = SessionManager.getInstance().getBackupMedia().ordinal() !=
                SessionManager.getInstance().getBackupMedia().ordinal();
        mUserSettings.update(settings);

        if (SessionManager.getInstance().isBackupMediaEnabled() && networkConditionsAccepted()) {
            if (!mIsStarted) {
                startSynchronization();
            } else if (mIsStarted && isTransferTypeChanges) {
                stopSynchronization();
                startSynchronization();
            }
        } else {
            stopSynchronization();
        }
    }

    /**
     * Example: with only mobile data connected, TRANSFER_OVER_WIFI_AND_3G gives true and
     * TRANSFER_OVER_WIFI gives false; a transfer type other than these two gives false.
     */
    private boolean networkConditionsAccepted() {
        boolean is3gAccepted = checkIfNetworkIsAvailable(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiAccepted = checkIfNetworkIsAvailable(ConnectivityManager.TYPE_WIFI);

        BackupTransferType transferType = SessionManager.getInstance().getBackupTransferType();
        boolean is3gAndWifiAccepted = transferType == BackupTransferType.TRANSFER_OVER_WIFI_AND_3G && (isWifiAccepted || is3gAccepted);
        boolean isWifiOnlyAccepted = transferType == BackupTransferType.TRANSFER_OVER_WIFI && isWifiAccepted;

        return is3gAndWifiAccepted || isWifiOnlyAccepted;
    }

    /**
     * Starts no thread; it cancels the last backup notification and marks the backup as started.
     */
    private void startBackupThread() {
        cleanLastBackupInfo();
    }

    /**
     * Listens for low, okay, plugged and unplugged battery broadcasts on the application's base
     * context.
     */
    private void startBatteryReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        mBatteryReceiver = new BatteryLevelReceiver();
        context.registerReceiver(mBatteryReceiver, filter);
    }

    /**
     * Applies the new settings in memory and starts or pauses backup before writing them to the
     * settings table.
     */
    public void backupSettingsChanged(UserSettings newSettings) {
        Logs.d("");
        handleSettingsChange(newSettings);
        new SettingsTable().updateSettings(newSettings);
    }

    /**
     * A connecting network counts as available; a null NetworkInfo, returned for a type the device
     * lacks, counts as unavailable.
     */
    public boolean checkIfNetworkIsAvailable(int networkType) {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(networkType);
        return (info != null && info.isConnectedOrConnecting());
    }

    public BatteryLevelReceiver.BatteryStatus getBatteryStatus() {
        return mBatteryStatus;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * canBackupStart treats any value other than BATTERY_OK as low battery.
     */
    public void setBatteryStatus(BatteryLevelReceiver.BatteryStatus status) {
        mBatteryStatus = status;
    }

    /**
     * Starts a backup pass (SynchoService) when canBackupStart allows it; a refusal is notified.
     */
    public void startSynchronization() {
        if (!canBackupStart(true)) {
            return;
        }
        // Marks the backup started and clears an earlier refusal notification before the service
        // is launched.
        startBackupThread();
        Context context = Application.getInstance().getBaseContext();
        context.startService(new Intent(context, SynchoService.class));
    }

    /**
     * Pauses the backup's uploads that run or wait in the queue, as the uploads list pauses one.
     */
    public void stopSynchronization() {
        // Cleared first, even when nothing ends up paused, so the next settings change with backup
        // enabled starts a new pass.
        mIsStarted = false;
        ArrayList<FileToUpload> running = new ArrayList<>();
        // Selects backup-type uploads whose status is Uploading or Pending; uploads in other
        // states are left alone.
        try {
            running.addAll(DatabaseHelper.getHelper().getDao(FileToUpload.class).queryBuilder().where()
                    .eq("field_upload_type", FileToUpload.UPLOAD_TYPE_SYNCHO_FILE).and()
                    .in(FileToUpload.FIELD_STATUS, FileToUpload.State.Uploading, FileToUpload.State.Pending).query());
        } catch (SQLException e) {
            // The exception is thrown before addAll runs, so the list stays empty and the method
            // returns without pausing anything.
            e.printStackTrace();
        }
        if (running.isEmpty()) {
            return;
        }
        Context context = Application.getInstance().getBaseContext();
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(UploadService.ACTION_PAUSE_UPLOAD);
        // All matched uploads travel in one intent, so UploadService receives them as a single
        // pause request.
        intent.putParcelableArrayListExtra(UploadService.UPLOAD_ITEM, running);
        UploadService.startService(context, intent);
    }
}
