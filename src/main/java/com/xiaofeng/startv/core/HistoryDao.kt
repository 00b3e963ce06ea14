/*
 * Keeps one playback-history row per libKey and vodId; upsert overwrites the earlier saved
 * position.
 */
package com.xiaofeng.startv.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: HistoryEntity)
    /**
     * Returns null when that pair has never been saved.
     */
    @Query("SELECT * FROM history WHERE libKey=:k AND vodId=:id LIMIT 1") suspend fun get(k: String, id: String): HistoryEntity?
    @Query("SELECT * FROM history ORDER BY updatedAt DESC") suspend fun getAll(): List<HistoryEntity>
    @Query("DELETE FROM history") suspend fun clear()
}
