/*
 * Declares the Room database that holds the live, movie and series tables and hands out one
 * instance per process through getInstance. Callers take the DAOs from that instance, and the
 * database is built at most once.
 */
package com.ixrivik.player.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ixrivik.player.database.dao.LiveDao
import com.ixrivik.player.database.dao.MovieDao
import com.ixrivik.player.database.dao.SeriesDao
import com.ixrivik.player.database.entities.LiveEntity
import com.ixrivik.player.database.entities.MovieEntity
import com.ixrivik.player.database.entities.SeriesEntity

@Database(
    entities = [LiveEntity::class, MovieEntity::class, SeriesEntity::class],
    version = 1,
    exportSchema = false
)
abstract class IxriVikDatabase : RoomDatabase() {

    abstract fun liveDao(): LiveDao

    abstract fun movieDao(): MovieDao

    abstract fun seriesDao(): SeriesDao

    companion object {
        private const val DATABASE_NAME = "ixrivik_database"

        @Volatile
        private var instance: IxriVikDatabase? = null

        /**
         * The first read skips the lock once an instance exists. The second check inside
         * synchronized stops two threads that both saw null from each building a database. Only
         * the application context is passed on, so the singleton keeps no reference to the
         * caller's context.
         */
        fun getInstance(context: Context): IxriVikDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    IxriVikDatabase::class.java,
                    DATABASE_NAME
                ).build()
                    .also { instance = it }
            }
        }
    }
}
