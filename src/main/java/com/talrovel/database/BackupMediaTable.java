/*
 * Wraps the backup_media table on top of TableWrapper. It adds a row count, a lookup by CRC, name
 * and extension, an uploaded check by name, extension and size, an update by id, and an insert
 * that stamps a missing updated date. Each method gets the shared database through getDbHelper and
 * returns its default value when that database is null.
 */
package com.talrovel.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.Application;
import com.talrovel.models.BackupFile;
import com.talrovel.models.UploadFile;

import java.util.Date;

/**
 * Table which contains information about backup media files.
 */
@Deprecated
public class BackupMediaTable extends TableWrapper<BackupFile> {

    public BackupMediaTable() {
        // The table name given here is the one that the inherited getAll, insert, size and
        // updateById use, so it must match the table DatabaseHelper creates.
        super(Application.getInstance().getBaseContext(), DatabaseHelper.TABLE_BACKUP_MEDIA);
    }

    /* Getters */
    public synchronized int count() {
        // -1 marks a missing database, which keeps it apart from an empty table, whose count is 0.
        int count = -1;
        SQLiteDatabase db = getDbHelper().getDatabase();
        if (db != null) {
            // count(*) always yields one row, so moveToFirst lands on it and column 0 holds the
            // count, 0 for an empty table.
            Cursor cursor = db.query(DatabaseHelper.TABLE_BACKUP_MEDIA,
                    new String[] {"count(*)"}, null, null, null, null, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /* TableWrapper methods */
    @Override
    protected BackupFile parseCursor(Cursor cursor) {
        return BackupFile.fromCursor(cursor);
    }

    @Override
    protected ContentValues toContentValues(BackupFile model) {
        return model.toContentValues();
    }

    /* Class instance methods */
    public BackupFile getByCrcAndName(String crc, String name, String extension) {
        SQLiteDatabase db = getDbHelper().getDatabase();
        BackupFile file = null;
        if (db != null) {
            // All three columns must match and the last argument limits the result to one row, so
            // with duplicates only the first match is parsed; null means no match or no database.
            Cursor cursor = db.query(
                    DatabaseHelper.TABLE_BACKUP_MEDIA, null,
                    DatabaseHelper.KEY_BACKUP_MEDIA_CRC + "=? " +
                            "AND " + DatabaseHelper.KEY_BACKUP_MEDIA_NAME + "=? " +
                            "AND " + DatabaseHelper.KEY_BACKUP_MEDIA_EXTENSION + "=?",
                    new String[] {crc, name, extension},
                    null, null, "1");
            // The count check keeps parseCursor from reading an empty result.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                file = parseCursor(cursor);
            }

            cursor.close();
        }

        return file;
    }

    public boolean isUploaded(String name, String extension, long fileSize) {
        SQLiteDatabase db = getDbHelper().getDatabase();
        boolean exists = false;
        if (db != null) {
            // Only one column is fetched because the method needs only whether a row exists.
            String[] columns = {
                    DatabaseHelper.KEY_BACKUP_MEDIA_CRC
            };

            // Upload state is stored as the enum ordinal, so reordering UploadState changes which
            // rows count as uploaded.
            int uploaded = UploadFile.UploadState.UPLOADED.ordinal();
            Cursor cursor = db.query(DatabaseHelper.TABLE_BACKUP_MEDIA, columns,
                    DatabaseHelper.KEY_BACKUP_MEDIA_NAME + " =? " + "AND "
                            + DatabaseHelper.KEY_BACKUP_MEDIA_EXTENSION + " =? " + "AND "
                            + DatabaseHelper.KEY_BACKUP_MEDIA_FILE_SIZE + " =? " + "AND "
                            + DatabaseHelper.KEY_BACKUP_MEDIA_UPLOAD_STATUS + " =? ",
                    new String[] {
                            name, extension, fileSize + "", uploaded + ""
                    }, null, null, "1");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    /**
     * Writes every column from toContentValues to the row whose id equals the model's id; if no
     * row has that id, nothing is written.
     */
    public void update(BackupFile backupFile) {
        updateById(backupFile.getId(), toContentValues(backupFile));
    }

    @Override public int insert(BackupFile model) {
        // The date is filled only when absent, and it is set on the model itself before the base
        // insert converts it.
        if (model.getUpdated() == null) {
            model.setUpdated(new Date());
        }

        return super.insert(model);
    }
}
