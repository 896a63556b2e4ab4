package com.ixrivik.player.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.ixrivik.player.database.entities.SeriesEntity

@Dao
abstract class SeriesDao {

    // Rows come back in the server's own order (its "num"), not in key order.
    @Query("SELECT * FROM series ORDER BY CAST(num AS INTEGER), seriesId")
    abstract suspend fun getAll(): List<SeriesEntity>

    /**
     * The query is matched as a substring of name or title; an empty query matches all series, and
     * limit is the only cap.
     */
    @Query("SELECT * FROM series WHERE name LIKE '%' || :query || '%' OR title LIKE '%' || :query || '%' LIMIT :limit")
    abstract suspend fun search(query: String, limit: Int): List<SeriesEntity>

    @Query("SELECT * FROM series WHERE seriesId = :id LIMIT 1")
    abstract suspend fun getById(id: Int): SeriesEntity?

    @Query("SELECT COUNT(*) FROM series")
    abstract suspend fun count(): Int

    @Query("DELETE FROM series")
    abstract suspend fun deleteAll()

    /**
     * Rows whose key already exists are overwritten, so a duplicate in items keeps the later one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<SeriesEntity>)

    /** The table holds exactly the given rows afterwards, in one transaction. */
    @Transaction
    open suspend fun replaceAll(items: List<SeriesEntity>) {
        // Deleting first removes series that items no longer contains; inside the transaction the
        // table is never seen empty.
        deleteAll()
        insertAll(items)
    }
}
