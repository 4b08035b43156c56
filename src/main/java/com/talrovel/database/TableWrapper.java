/*
 * Generic base for access to a single table. Subclasses supply the table name and the conversions
 * between a model and either a cursor row or ContentValues, and get list, insert, count and
 * update-by-id on top. Every operation fetches the database through getDbHelper and skips its work
 * when that database is null. getDbHelper fetches the helper again whenever the session's user id
 * differs from the id stored with the last fetch.
 */
package com.talrovel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.managers.SessionManager;
import com.talrovel.utils.Logs;

import java.util.ArrayList;

/**
 * Abstract class which should act as common table wrapper, containing
 * most used methods. Subclasses are representation of wrappers for actual
 * database tables.
 */
@Deprecated
public abstract class TableWrapper<Model> {

    private Context mContext;

    private DatabaseHelper mDbHelper;
    /**
     * User id the cached helper was fetched for; each access compares it with the session to
     * detect an account switch.
     */
    private String mHelperUser;

    private String mTableName;

    TableWrapper(Context context, String tableName) {
        this.mContext = context;
        this.mTableName = tableName;
    }

    /**
     * Reads from the cursor's current position to the end; a new query cursor starts before the
     * first row, so all rows are read. The caller closes the cursor.
     */
    protected ArrayList<Model> readAll(Cursor cursor) {
        ArrayList<Model> models = new ArrayList<>();
        while (cursor.moveToNext()) {
            models.add(parseCursor(cursor));
        }

        return models;
    }

    protected DatabaseHelper getDbHelper() {
        /* Get valid database helper. */
        if (mDbHelper == null || mHelperUser == null ||
                !mHelperUser.equals(SessionManager.getInstance().getUserId())) {
            // getInstance returns any existing static instance, so after a switch the new user's
            // database is reached only once that instance has been destroyed; with an empty id it
            // may return null.
            mDbHelper = DatabaseHelper.getInstance(mContext);
            mHelperUser = SessionManager.getInstance().getUserId();
        }

        return mDbHelper;
    }

    /* Class instance methods */
    public ArrayList<Model> getAll() {
        SQLiteDatabase db = getDbHelper().getDatabase();
        if (db != null) {
            Cursor cursor = db.query(mTableName, null, null, null, null, null, null);
            ArrayList<Model> models = readAll(cursor);
            cursor.close();

            return models;
        }

        return new ArrayList<>();
    }

    public int insert(Model model) {
        SQLiteDatabase db = getDbHelper().getDatabase();
        int rowId = -1;
        if (db != null) {
            ContentValues conValues = toContentValues(model);
            // SQLite's long row id is cast to int; -1 stands for no database or a failed insert.
            rowId = (int) db.insert(mTableName, null, conValues);
        }

        return rowId;
    }

    public int size() {
        SQLiteDatabase db = getDbHelper().getDatabase();
        if (db != null) {
            // Counts by querying every row and reading the cursor's count.
            Cursor cursor = db.query(mTableName, null, null, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count;
        }

        return 0;
    }

    public void updateById(int id, ContentValues values) {
        SQLiteDatabase db = getDbHelper().getDatabase();
        if (db != null) {
            Logs.d("BackupTag", "Update with id: " + id + " and content values: " + values);
            // The id is bound as a string, for example 7 becomes "7".
            db.update(mTableName, values, DatabaseHelper.KEY_ID + " = ?", new String[] {id + ""});
        }
    }

    /* Abstract methods */
    protected abstract Model parseCursor(Cursor cursor);
    protected abstract ContentValues toContentValues(Model model);
}
