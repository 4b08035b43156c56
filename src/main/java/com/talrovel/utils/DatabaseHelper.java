package com.talrovel.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talrovel.Application;
import com.talrovel.managers.SessionManager;
import com.talrovel.models.LocalFile;
import com.talrovel.upload.FileToUpload;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your database.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Database version.
	 */
	public final static int DATABASE_VERSION = 3;
	/**
	 * Name of the database file for your application. Always ends with .db
	 */
	public static String databaseName = "app_data.db";

	private static DatabaseHelper mHelper;
	private final static Class<?>[] CLASSES = {
		LocalFile.class,
		FileToUpload.class,
	};

	/**
	 * Reads databaseName at construction time, so getHelper sets the per-user name before the
	 * first construction.
	 */
	public DatabaseHelper(Context context) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	/**
	 * Called when the database is created for the first time. This is where the creation of tables and the initial
	 * population of the tables should happen.
	 *
	 * @param database Database object
	 * @param cs Connection source
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource cs) {
		try {
			// Tables are created in CLASSES order. A failure is only printed, so creation of the
			// remaining tables stops and the database still opens.
			for (Class<?> clazz : CLASSES) {
				TableUtils.createTable(cs, clazz);
			}
		}
		catch (SQLException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Called when the database needs to be upgraded. This method is where you should implement any schema changes need
	 * to go from oldVersion to newVersion.
	 *
	 * @param database SQLiteDatabase object
	 * @param cs Connection source
	 * @param oldVersion Older variant of schema
	 * @param newVersion Newest variant of schema
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource cs, int oldVersion, int newVersion) {

		// Version 3 added the FileToUpload table and the media_type_b column on orm_files. Raising
		// DATABASE_VERSION needs a new branch here.
		if (oldVersion < 3) {
			try {
				TableUtils.createTableIfNotExists(cs, FileToUpload.class);
			}
			catch (SQLException throwables) {
				throwables.printStackTrace();
			}

			// SQLite rejects ADD COLUMN for a column that already exists, so the column is checked
			// first. This return leaves onUpgrade entirely, so a branch placed after this block
			// would be skipped.
			if (existsColumnInTable(database, "orm_files", "media_type_b")) {
				return;
			}

			try {
				DaoManager.createDao(cs, LocalFile.class)
					.executeRaw("ALTER TABLE `orm_files` ADD COLUMN media_type_b INTEGER;");
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static DatabaseHelper getHelper() {
		// Each user has their own database file, so there is no database before login.
		if (!SessionManager.getInstance().getUserIsLogged()) {
			throw new RuntimeException("Can't use db when user is not logged in");
		}

		// The file name is the user id, e.g. user 42 opens "42.db". An existing helper for a
		// different file is released and rebuilt for the current user.
		databaseName = SessionManager.getInstance().getUserId() + ".db";
		if (mHelper != null && !databaseName.equals(mHelper.getDatabaseName())) {
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
		if (mHelper == null) {
			mHelper = OpenHelperManager.getHelper(Application.getInstance(), DatabaseHelper.class);
		}
		return mHelper;
	}

	private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
		Cursor mCursor = null;
		try {
			// Query no rows, only the column layout is needed
			mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

			// getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
			if (mCursor.getColumnIndex(columnToCheck) != -1) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception Exp) {
			// Something went wrong. Missing the database? The table?
			return false;
		}
		finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}

	/**
	 * Recreate tables with empty data.
	 */
	public void cleanDatabase(SQLiteDatabase database, ConnectionSource cs) {
		try {
			for (Class clazz : CLASSES) {
				// The true flag ignores errors, so a table that is already missing does not stop
				// the loop.
				TableUtils.dropTable(cs, clazz, true);
			}
			onCreate(database, cs);
		}
		catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't update database", e);
			// Unlike onCreate, a failure here propagates to the caller.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recreate download table with empty data.
	 */
	public void recreateDownloadTable() {
		try {
			// Drops every LocalFile row before recreating the empty table.
			TableUtils.dropTable(getConnectionSource(), LocalFile.class, true);
			TableUtils.createTableIfNotExists(getConnectionSource(), LocalFile.class);
		}
		catch (SQLException exception) {
			exception.printStackTrace();
		}
	}

}
