/*
 * Favourite rows keyed by libKey and vodId; count yields 0 or 1 per pair.
 */
package com.xiaofeng.startv.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: FavEntity)
    @Query("DELETE FROM fav WHERE libKey=:k AND vodId=:id") suspend fun delete(k: String, id: String)
    @Query("SELECT COUNT(*) FROM fav WHERE libKey=:k AND vodId=:id") suspend fun count(k: String, id: String): Int
    /**
     * REPLACE reinserts the row, so a re-added favourite gets a new rowid and sorts first.
     */
    @Query("SELECT * FROM fav ORDER BY rowid DESC") suspend fun getAll(): List<FavEntity>
}
