package com.ixrivik.player.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.ixrivik.player.database.entities.MovieEntity

@Dao
abstract class MovieDao {

    // Rows come back in the server's own order (its "num"), not in key order.
    @Query("SELECT * FROM movies ORDER BY CAST(num AS INTEGER), streamId")
    abstract suspend fun getAll(): List<MovieEntity>

    /**
     * A substring match on name or title, with % and _ as wildcards. An empty query returns every
     * row, capped only by limit.
     */
    @Query("SELECT * FROM movies WHERE name LIKE '%' || :query || '%' OR title LIKE '%' || :query || '%' LIMIT :limit")
    abstract suspend fun search(query: String, limit: Int): List<MovieEntity>

    @Query("SELECT * FROM movies WHERE streamId = :id LIMIT 1")
    abstract suspend fun getById(id: Int): MovieEntity?

    @Query("SELECT COUNT(*) FROM movies")
    abstract suspend fun count(): Int

    @Query("DELETE FROM movies")
    abstract suspend fun deleteAll()

    /**
     * A repeated key overwrites the earlier row rather than aborting the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<MovieEntity>)

    /** The table holds exactly the given rows afterwards, in one transaction. */
    @Transaction
    open suspend fun replaceAll(items: List<MovieEntity>) {
        // Delete runs before insert so movies missing from items are gone afterwards; other
        // readers never observe the table while it is empty.
        deleteAll()
        insertAll(items)
    }
}
