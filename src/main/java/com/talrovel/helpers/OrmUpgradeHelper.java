/*
 * Copies each row of the legacy SQLite files table into a LocalFile that is saved through its own
 * save method, at most once per install. upgradeDownloadedFilesDB checks a shared-preferences flag
 * and the login state, opens the database through DatabaseHelper and confirms the table exists. It
 * then reads every row inside a transaction and hands each row to createORMFile. save writes the
 * flag once the copy has run or the database cannot be opened, so later calls return at once; the
 * early returns for a logged-out user or a missing table leave the flag unset, so the upgrade is
 * tried again.
 */
package com.talrovel.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.talrovel.Application;
import com.talrovel.database.DatabaseHelper;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.LocalFile;

import java.util.Date;

public class OrmUpgradeHelper {

    /**
     * Table and column names in the legacy database that createORMFile reads by name.
     */
    private static final String TABLE_FILES     = "files";
    private static final String KEY_ID          = "id";
    private static final String KEY_FILES_NAME  = "name";
    private static final String KEY_FILES_FILE_ID = "file_id";
    private static final String KEY_FILES_FILE_URL = "file_url";
    private static final String KEY_FILES_EXTENSION = "extension";
    private static final String KEY_FILES_THUMB = "thumb";
    private static final String KEY_FILES_MEDIA_TYPE = "mediatype";
    private static final String KEY_FILES_SIZE = "size";
    private static final String KEY_FILES_PATH = "path";
    private static final String KEY_FILES_WERE_OPENED = "were_opened";
    private static final String KEY_FILES_EXPIRATION_DATE = "expiration_time";
    private static final String KEY_FILES_STATE = "status";

    /**
     * Prefix that createFilePath puts before the stored directory to form a file URI.
     */
    private static final String schema = "file://";

    private static String PREF_ORM_UPGRADE = "pref_orm_upgrade";

    public static OrmUpgradeHelper instance = new OrmUpgradeHelper();

    /**
     * Taken from Application.getInstance() when the eager singleton is built, so it is fixed at
     * class initialization.
     */
    private Context ctx = Application.getInstance();

    public static OrmUpgradeHelper getInstance(){

        return instance;
    }

    /**
     * Maps the row under the cursor to a new LocalFile and saves it. A failure in save is printed
     * and skipped, so the loop goes on, but a failure while reading the row propagates to
     * upgradeDownloadedFilesDB.
     */
    private void createORMFile(Cursor cursor){

        LocalFile localFile = new LocalFile();
        localFile.fileName = cursor.getString(cursor.getColumnIndex(KEY_FILES_NAME));

        localFile.fileExtension = cursor.getString(cursor.getColumnIndex(KEY_FILES_EXTENSION));
        localFile.path = createFilePath(cursor.getString(cursor.getColumnIndex(KEY_FILES_PATH)),
                                        localFile.fileName,
                                        localFile.fileExtension);

        localFile.setMediaType(cursor.getInt(cursor.getColumnIndex(KEY_FILES_MEDIA_TYPE)));
        localFile.fileSizeInBytes = cursor.getLong(cursor.getColumnIndex(KEY_FILES_SIZE));
        localFile.thumbUrl = cursor.getString(cursor.getColumnIndex(KEY_FILES_THUMB));
        localFile.fileId = cursor.getLong(cursor.getColumnIndex(KEY_FILES_FILE_ID));
        localFile.fileUrl = cursor.getString(cursor.getColumnIndex(KEY_FILES_FILE_URL));
        localFile.expirationDate = convertToDate(cursor.getString(cursor.getColumnIndex(KEY_FILES_EXPIRATION_DATE)));

        // The stored status is used as an ordinal of LocalFile.State, so 0 maps to the first
        // constant, and a value at or past values().length throws.
        int state = cursor.getInt(cursor.getColumnIndex(KEY_FILES_STATE));
        localFile.state = LocalFile.State.values()[state];

        try{

            localFile.save();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void updateFiles(Cursor cursor){

        if(cursor == null){

            return;
        }

        // moveToNext starts from before the first row, so each row is visited once, and an empty
        // table saves nothing.
        while(cursor.moveToNext()){

            createORMFile(cursor);
        }
    }

    /**
     * Converts string to Date object
     */
    private Date convertToDate(String fromData) {

        try {

            // Any failure to parse yields null instead of an exception, which leaves
            // expirationDate unset.
            return new Date(fromData);
        }
        catch (Exception e) {

        }

        return null;
    }

    /**
     * Returns true if database contains the table
     * */
    private boolean isTableExists(String tableName, SQLiteDatabase db) {

        // DISTINCT with a bound name keeps the result to zero or one row, so any count above zero
        // means the table exists; errors count as absent.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        Cursor cursor = null;
        try {

            cursor = db.rawQuery(query, new String[]{tableName});
            if(cursor != null) {

                if(cursor.getCount() > 0){

                    return true;
                }
            }
        } catch(Exception e) {

            e.printStackTrace();
        } finally {

            if(cursor != null) {

                cursor.close();
            }
        }

        return false;
    }

    public void upgradeDownloadedFilesDB(){

        if(isUpgrade()){

            return;
        }

        // Returns without setting the flag, so the copy runs on a later call once a user is logged
        // in.
        if(!SessionManager.getInstance().getUserIsLogged()){

            return;
        }

        DatabaseHelper DBHelper = DatabaseHelper.getInstance(ctx);

        SQLiteDatabase db;
        try{

            db = DBHelper.getDatabase();
        } catch (Exception e) {

            // If the database cannot be opened the flag is still set, so the upgrade is not
            // retried.
            save();
            return;
        }

        // A missing table also returns without the flag, so each later call checks again.
        if(!isTableExists(TABLE_FILES, db)){

            return;
        }

        db.beginTransaction();

        Cursor cursor = null;
        try {

            cursor = db.rawQuery("SELECT * FROM " + TABLE_FILES, null);

            updateFiles(cursor);

            // Reached only when every row was handled without an exception escaping; otherwise
            // endTransaction ends the transaction without it being marked successful.
            db.setTransactionSuccessful();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if(cursor != null) {

                cursor.close();
            }

            db.endTransaction();
        }

        // Runs after the finally block whatever the loop's outcome, so a copy that stopped early
        // is still marked done.
        save();
    }

    private void save(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREF_ORM_UPGRADE, true);
        editor.apply();
    }

    private boolean isUpgrade(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(PREF_ORM_UPGRADE, false);
    }

    private String createFilePath(String name, String file, String ext){

        return String.format("%s%s%s.%s", schema, name, file, ext);
    }
}
