/*
 * Holds backup preferences (transfer network, media type, on/off flag, first-login flag and last
 * synchronization time) and converts them to and from the settings table. fromCursor reads the
 * first row and pushes the first-login flag and the last synchronization time into SessionManager.
 * update and the copy constructor refill every field from SessionManager. toContentValues always
 * writes row id 1.
 */
package com.talrovel.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrovel.enums.BackupMedia;
import com.talrovel.enums.BackupTransferType;
import com.talrovel.managers.SessionManager;

@Deprecated
public class UserSettings {

    /**
     * These defaults hold for a new instance until update or fromCursor replaces them.
     */
    private BackupTransferType mBackupTransferType = BackupTransferType.TRANSFER_OVER_WIFI_AND_3G;
    private BackupMedia mBackupMedia = BackupMedia.BACKUP_PICTURES_AND_MOVIES;
    private boolean mBackupMediaIsOn = false;
    private boolean mLoggedFirstTime = true;
    private long mLastSynchronization;

    public UserSettings() {
    }

    public UserSettings(UserSettings user) {
        update(user);
    }

    public static UserSettings fromCursor(Cursor cursor) {
        // An empty cursor yields null, so callers must handle a missing settings row.
        if (cursor.getCount() < 1) {
            return null;
        }

        UserSettings as = new UserSettings();
        // The method moves to the first row itself, and any further rows are ignored.
        cursor.moveToFirst();

        int backupIsOnInt = cursor.getInt(cursor.getColumnIndex("backup_media_is_on"));

        int transferTypeInt = cursor.getInt(cursor.getColumnIndex("backup_transfer_type"));
        BackupTransferType transferType;
        // 0 maps to Wi-Fi only and 1 to Wi-Fi plus 3G; any other code falls back to Wi-Fi only.
        switch (transferTypeInt) {
            case 0:
                transferType = BackupTransferType.TRANSFER_OVER_WIFI;
                break;
            case 1:
                transferType = BackupTransferType.TRANSFER_OVER_WIFI_AND_3G;
                break;
            default:
                transferType = BackupTransferType.TRANSFER_OVER_WIFI;
        }

        int BackupMediaInt = cursor.getInt(cursor.getColumnIndex("backup_media_type"));
        BackupMedia backupMedia;

        // Codes 0, 1 and 2 select pictures, movies and both; any other value, such as 5, falls
        // back to pictures.
        switch (BackupMediaInt) {
            case 0:
                backupMedia = BackupMedia.BACKUP_PICTURES;
                break;
            case 1:
                backupMedia = BackupMedia.BACKUP_MOVIES;
                break;
            case 2:
                backupMedia = BackupMedia.BACKUP_PICTURES_AND_MOVIES;
                break;
            default:
                backupMedia = BackupMedia.BACKUP_PICTURES;
                break;
        }

        int loggedFirstTimeInt = cursor.getInt(cursor.getColumnIndex("logged_first_time"));
        // Any nonzero value counts as true.
        boolean loggedFirstTime = (loggedFirstTimeInt == 0) ? false : true;
        // These two values go to the SessionManager singleton as a side effect; the returned
        // object keeps its field defaults for them.
        SessionManager.getInstance().setLoggedFirstTime(loggedFirstTime);

        long lastSynchronization = cursor.getLong(cursor.getColumnIndex("last_synchronization"));
        SessionManager.getInstance().setLastSynchronization(lastSynchronization);

        as.mBackupTransferType = transferType;
        as.mBackupMedia = backupMedia;
        as.mBackupMediaIsOn = backupIsOnInt != 0;

        return as;

    }

    public ContentValues toContentValues() {

        ContentValues contentValues = new ContentValues();

        contentValues.put("id", 1);
        // Enum ordinals are stored, so reordering the enum constants changes what fromCursor's
        // switch codes mean when the row is read back.
        contentValues.put("backup_transfer_type", (mBackupTransferType).ordinal());
        contentValues.put("backup_media_type", (mBackupMedia).ordinal());
        contentValues.put("backup_media_is_on", mBackupMediaIsOn ? 1 : 0);
        contentValues.put("logged_first_time", mLoggedFirstTime ? 1 : 0);
        contentValues.put("last_synchronization", mLastSynchronization);

        return contentValues;
    }

    /**
     * Fills every field from the current SessionManager state.
     */
    public void update(UserSettings user) {

        mBackupTransferType = SessionManager.getInstance().getBackupTransferType();
        mBackupMedia = SessionManager.getInstance().getBackupMedia();
        mBackupMediaIsOn = SessionManager.getInstance().isBackupMediaEnabled();
        mLoggedFirstTime = SessionManager.getInstance().isLoggedFirstTime();
        mLastSynchronization = SessionManager.getInstance().getLastSynchronization();
    }

}
