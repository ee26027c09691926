/*
 * Declares the Room database over the five stored tables and hands out one shared instance per
 * process. Callers get each table's DAO from that instance. The schema is at version 1 and is not
 * exported.
 */
package com.norravio.trackmyworker.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        AttendanceRecordEntity::class, MemoEntity::class, UserProfileEntity::class,
        UserPreferencesEntity::class, EmergencyContactEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun attendanceRecordDao(): AttendanceRecordDao
    abstract fun memoDao(): MemoDao
    abstract fun userProfileDao(): UserProfileDao
    abstract fun userPreferencesDao(): UserPreferencesDao
    abstract fun emergencyContactDao(): EmergencyContactDao

    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees an instance that another thread
         * has just built.
         */
        @Volatile
        private var instance: AppDatabase? = null

        // One instance per process, built from the application context
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again inside the lock, so two threads that both missed the first check still
            // build only one database.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "track_my_worker.db")
                .build().also { instance = it }
        }
    }
}
