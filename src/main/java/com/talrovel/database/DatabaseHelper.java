/*
 * Opens one SQLite database per signed-in user, naming it from the session's user id, and defines
 * the settings and backup_media tables with the column-name constants the table wrappers share.
 * getInstance creates one static helper on demand, but only while the session has a non-empty user
 * id. The open database is cached in mDatabase, so every caller shares one connection. Any schema
 * version change drops both tables and recreates them, losing the stored rows. destroy releases
 * the cached database and clears the instance, so the next getInstance builds a helper for
 * whichever user is then signed in.
 */
package com.talrovel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrovel.managers.SessionManager;
import com.talrovel.utils.Logs;

/**
 * Database helper class containing all required tables definitions.
 */
@Deprecated
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /* Database */
    private static final String DATABASE_NAME = "jalridex";

    /**
     * Raising this number makes onUpgrade run on existing databases, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 31;
    /**
     * Holds the helper built for the user id that was current at creation; getInstance does not
     * rebuild it when the id changes, only destroy clears it.
     */
    private static DatabaseHelper sInstance;

    /* Tables */
    public static final String TABLE_SETTINGS = "settings";
    /**
     * These names are used both in the CREATE and DROP statements here and in the wrappers'
     * queries, so renaming one changes both.
     */
    public static final String TABLE_BACKUP_MEDIA = "backup_media";

    /* Table create query */
    private static final String CREATE_TABLE_SETTINGS =
            "CREATE TABLE " + TABLE_SETTINGS
                    + " (" + DatabaseHelper.KEY_ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + DatabaseHelper.KEY_SETTINGS_BACKUP_MEDIA_IS_ON + " INTEGER NOT NULL, "
                    + DatabaseHelper.KEY_SETTINGS_BACKUP_TRANSFER_TYPE + " INTEGER NOT NULL, "
                    + DatabaseHelper.KEY_SETTINGS_BACKUP_MEDIA_TYPE + " INTEGER NOT NULL, "
                    + DatabaseHelper.KEY_SETTINGS_LOGGED_FIRST_TIME + " INTEGER NOT NULL, "
                    + DatabaseHelper.KEY_SETTINGS_LAST_SYNCHRONIZATION + " LONG NOT NULL "
                    + ")";

    /* Table create query */
    private static final String CREATE_TABLE_BACKUP_MEDIA =
            "CREATE TABLE " + TABLE_BACKUP_MEDIA
                    + " (" + DatabaseHelper.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_CRC + " VARCHAR(32) NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_NAME + " VARCHAR(200) NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_EXTENSION + " VARCHAR(8) NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_FILE_SIZE + " LONG NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_DEVICE_ID + " VARCHAR(32) NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_UPLOAD_STATUS + " INTEGER NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_UPDATED + " LONG NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_TYPE + " INTEGER NOT NULL, "
                    + DatabaseHelper.KEY_BACKUP_MEDIA_LAST_MODIFIED_FILE + " LONG NOT NULL "
                    + ")";

    /* Common tables keys */
    public static final String KEY_ID = "id";

    /* Settings table */
    public static final String KEY_SETTINGS_BACKUP_MEDIA_IS_ON = "backup_media_is_on";
    /**
     * Column names are the strings built into the CREATE statements above, so a change here alters
     * the schema and needs a version bump to reach existing databases.
     */
    public static final String KEY_SETTINGS_BACKUP_MEDIA_TYPE = "backup_media_type";
    public static final String KEY_SETTINGS_BACKUP_TRANSFER_TYPE = "backup_transfer_type";
    public static final String KEY_SETTINGS_LAST_SYNCHRONIZATION = "last_synchronization";
    public static final String KEY_SETTINGS_LOGGED_FIRST_TIME = "logged_first_time";

    /* Backup media table */
    public static final String KEY_BACKUP_MEDIA_CRC = "crc";
    /**
     * The stored column is named last_modified even though the constant's name differs; queries
     * must go through the constant.
     */
    public static final String KEY_BACKUP_MEDIA_LAST_MODIFIED_FILE = "last_modified";
    public static final String KEY_BACKUP_MEDIA_DEVICE_ID = "device_id";
    public final static String KEY_BACKUP_MEDIA_EXTENSION = "extension";
    public final static String KEY_BACKUP_MEDIA_FILE_SIZE = "file_size";
    public static final String KEY_BACKUP_MEDIA_UPDATED = "updated";
    public static final String KEY_BACKUP_MEDIA_NAME = "name";
    public static final String KEY_BACKUP_MEDIA_TYPE = "mediaType";
    public static final String KEY_BACKUP_MEDIA_UPLOAD_STATUS = "upload_status";

    /**
     * Writable connection opened lazily by getDatabase and reused by every wrapper that shares
     * this helper.
     */
    private SQLiteDatabase mDatabase;

    /**
     * The user id is read from SessionManager at construction, so this helper stays bound to that
     * user's file for its whole life.
     */
    private DatabaseHelper(Context context) {
        // The database file is per user, e.g. user id "123" opens "jalridex_123". Each account
        // gets its own tables.
        super(context, DATABASE_NAME + "_" + SessionManager.getInstance().getUserId(), null, DATABASE_VERSION);
        //Check if we create database for valid user
        String id = SessionManager.getInstance().getUserId();
        Logs.d("Constructor DB Helper for ID: " + id);
        // Throws NumberFormatException when the user id is not numeric
        Integer.valueOf(id);
    }

    /**
     * Get the singleton instance of the database helper.
     * @param context to know the context.
     * @return singleton instance of the database helper.
     */
    public static DatabaseHelper getInstance(Context context) {
        //Try to get userId, to check if we still have valid id
        String id = SessionManager.getInstance().getUserId();

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null && id.length() > 0) {
            // Only the first call made while the user id is non-empty constructs the helper. With
            // an empty id and no instance yet, null is returned, so callers must expect it.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Goes through getDatabase, which opens the database first if it was never opened, then
     * releases one reference on it.
     */
    public void closeDd() {
        SQLiteDatabase database = getDatabase();
        if (database != null) {
            database.releaseReference();
        }
    }

    public void destroy() {
        closeDd();
        // Clearing the static lets the next getInstance build a helper, and so a database file,
        // for the user signed in at that time.
        sInstance = null;
    }

    /**
     * Synchronized so that concurrent first calls open only one writable database;
     * getWritableDatabase may create the file and run onCreate or onUpgrade.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;

    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        // Both tables are created in the same callback, so a new user database always starts with
        // both, empty.
        sqLiteDatabase.execSQL(CREATE_TABLE_SETTINGS);
        sqLiteDatabase.execSQL(CREATE_TABLE_BACKUP_MEDIA);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from any older version discards all data instead of migrating it, then
        // rebuilds the current schema through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKUP_MEDIA);
        onCreate(db);
    }
}
