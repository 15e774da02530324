/*
 * Declares the one-table Room database for crash reports and hands out a single shared instance.
 * The instance is built lazily on first request, inside a lock.
 */
package com.moloco.sdk.internal.error.crash.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CrashReportEntity::class], version = 1)
internal abstract class CrashReportDb : RoomDatabase() {
    abstract fun getCrashReportDao(): CrashReportDao

    companion object {
        const val DB_NAME = "moloco-crash-reports-db"

        /**
         * Marked volatile so that a thread reading outside the lock sees the instance once another
         * thread has assigned it.
         */
        @Volatile
        private var instance: CrashReportDb? = null

        /** Returns the database, creating it if necessary. */
        fun getDatabase(context: Context): CrashReportDb {
            return instance ?: synchronized(this) {
                // Checked again inside the lock, because another caller may have built the
                // database while this one waited.
                instance ?: run {
                    // Uses the application context so the long-lived singleton does not hold on to
                    // a shorter-lived context.
                    val appContext = context.applicationContext
                    val db = Room.databaseBuilder(
                        appContext,
                        CrashReportDb::class.java,
                        DB_NAME
                    ).build()
                    instance = db
                    db
                }
            }
        }
    }
}
