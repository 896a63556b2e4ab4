package com.ixrivik.player.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.ixrivik.player.database.entities.LiveEntity

@Dao
abstract class LiveDao {

    // Rows come back in the server's own order (its "num"), not in key order.
    @Query("SELECT * FROM live_events ORDER BY CAST(num AS INTEGER), streamId")
    abstract suspend fun getAll(): List<LiveEntity>

    /**
     * Matches anywhere in name or title, and a % or _ typed by the user acts as a wildcard. An
     * empty query matches every row, so limit alone bounds the result.
     */
    @Query("SELECT * FROM live_events WHERE name LIKE '%' || :query || '%' OR title LIKE '%' || :query || '%' LIMIT :limit")
    abstract suspend fun search(query: String, limit: Int): List<LiveEntity>

    @Query("SELECT * FROM live_events WHERE streamId = :id LIMIT 1")
    abstract suspend fun getById(id: Int): LiveEntity?

    @Query("SELECT COUNT(*) FROM live_events")
    abstract suspend fun count(): Int

    @Query("DELETE FROM live_events")
    abstract suspend fun deleteAll()

    /**
     * A key already in the table, or repeated within items, overwrites the earlier row instead of
     * failing the whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<LiveEntity>)

    /** The table holds exactly the given rows afterwards, in one transaction. */
    @Transaction
    open suspend fun replaceAll(items: List<LiveEntity>) {
        // Deleting first drops channels that are absent from items; the transaction keeps others
        // from seeing the empty table in between.
        deleteAll()
        insertAll(items)
    }
}
