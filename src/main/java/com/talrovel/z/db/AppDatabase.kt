/*
 * Provides one shared Room database named hamster_db. It is built on the first getDatabase call
 * and reused after that.
 */
package com.talrovel.z.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [],
    version = 1
)
abstract class AppDatabase: RoomDatabase() {

    companion object {

        private const val MAIN_DB_NAME = "hamster_db"

        /**
         * Volatile, so a value written inside the lock is visible to other threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Every call takes the companion's lock, so two threads cannot both build a database.
            synchronized(this) {
                var instance: AppDatabase? = INSTANCE

                if (instance == null) {
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        MAIN_DB_NAME
                    ).build()
                    INSTANCE = instance
                }
                return instance
            }
        }
    }
}
