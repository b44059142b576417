/*
 * Declares the Room database over the three offline tables and hands out one shared instance per
 * process through get.
 */
package com.lannevex.app.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        DownloadedTrackEntity::class,
        GroupTrackCrossRef::class,
        DownloadGroupEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun offlineDao(): OfflineDao

    companion object {
        @Volatile private var INSTANCE: OfflineDatabase? = null

        fun get(context: Context): OfflineDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock makes a caller that waited return the
                // instance the first caller built, instead of building another.
                INSTANCE ?: run {
                    // Only the application context is kept, so the singleton holds no activity.
                    val applicationContext = context.applicationContext
                    Room.databaseBuilder(
                        applicationContext,
                        OfflineDatabase::class.java,
                        "lannevex_offline.db",
                    )
                        // No migrations are kept: a database from another schema version is
                        // dropped and built anew instead of failing to open.
                        .fallbackToDestructiveMigration(dropAllTables = true)
                        .build().also { INSTANCE = it }
                }
            }
    }
}
