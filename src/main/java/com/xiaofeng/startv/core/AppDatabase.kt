/*
 * Room database at schema version 1 with history and fav tables, one DAO accessor each.
 */
package com.xiaofeng.startv.core

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [HistoryEntity::class, FavEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun history(): HistoryDao
    abstract fun favs(): FavDao
}
