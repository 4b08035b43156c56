/*
 * Keeps the user's backup settings in the settings table and creates a default row on first read.
 * getSettings parses a query cursor and inserts a new default UserSettings when nothing is parsed.
 * updateSettings overwrites the row with id 1, using values it reads from SessionManager.
 */
package com.talrovel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.Application;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.UserSettings;
import com.talrovel.utils.Logs;

@Deprecated
public class SettingsTable extends TableWrapper<UserSettings> {

    public SettingsTable() {
        super(Application.getInstance().getBaseContext(), DatabaseHelper.TABLE_SETTINGS);
    }

    /* TableWrapper methods */
    @Override
    protected UserSettings parseCursor(Cursor cursor) {
        return UserSettings.fromCursor(cursor);
    }

    @Override
    protected ContentValues toContentValues(UserSettings model) {
        return model.toContentValues();
    }

    /* Class instance methods */
    /**
     * Method create and get {@link UserSettings} object for synchronized caller.
     * @return {@link UserSettings} object containing user settings.
     */
    public synchronized UserSettings getSettings() {
        // getDbHelper may return null when no user id is set; the method then skips the database
        // and falls through to a default object.
        UserSettings settings = null;

        if (this.getDbHelper() != null) {
            SQLiteDatabase db = this.getDbHelper().getDatabase();
            if (db != null) {
                Cursor cursor = db.query(DatabaseHelper.TABLE_SETTINGS,
                        null, null, null, null, null, null);

                // The cursor is passed unpositioned, so UserSettings.fromCursor decides which row
                // to read; a null result is treated as no stored settings.
                settings = parseCursor(cursor);
                cursor.close();

                if (settings == null) {
                    settings = new UserSettings();
                    // The default row is inserted so that later updateSettings calls have a row to
                    // change.
                    insert(settings);
                }
            }
        }

        // Also covers the paths with no helper or no database, so the method never returns null.
        if (settings == null) {
            settings = new UserSettings();
        }

        return settings;
    }

    public void updateSettings(UserSettings settings) {
        SQLiteDatabase database = getDbHelper().getDatabase();
        if (database != null) {
            ContentValues row = new ContentValues();

            // The boolean is stored as 1 or 0 in an INTEGER column.
            int backupMediaOn = SessionManager.getInstance().isBackupMediaEnabled() ? 1 : 0;
            Logs.d("BackupTag", "Update settings; backup on: " + backupMediaOn);
            row.put(DatabaseHelper.KEY_SETTINGS_BACKUP_MEDIA_IS_ON, backupMediaOn);
            // Enums are stored by ordinal, so reordering them changes the meaning of rows already
            // stored.
            row.put(DatabaseHelper.KEY_SETTINGS_BACKUP_MEDIA_TYPE,
                    SessionManager.getInstance().getBackupMedia().ordinal());
            row.put(DatabaseHelper.KEY_SETTINGS_BACKUP_TRANSFER_TYPE,
                    SessionManager.getInstance().getBackupTransferType().ordinal());
            // The first-login flag is written as 0 on every update.
            row.put(DatabaseHelper.KEY_SETTINGS_LOGGED_FIRST_TIME, 0);
            row.put(DatabaseHelper.KEY_SETTINGS_LAST_SYNCHRONIZATION,
                    SessionManager.getInstance().getLastSynchronization());

            // Only the row with id 1 changes; if no such row exists, nothing is updated and no row
            // is inserted.
            database.update(DatabaseHelper.TABLE_SETTINGS, row,
                    DatabaseHelper.KEY_ID + " =?", new String[] {"1"});
        }
    }
}
