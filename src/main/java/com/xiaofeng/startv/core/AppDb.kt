/*
 * Builds one shared AppDatabase in the file startv.db on the first init call; db throws until init
 * has run.
 */
package com.xiaofeng.startv.core

import android.content.Context
import androidx.room.Room

object AppDb {
    private var _db: AppDatabase? = null
    val db: AppDatabase get() = _db ?: error("AppDb 未初始化")
    fun init(ctx: Context) {
        if (_db == null) {
            _db = Room.databaseBuilder(ctx.applicationContext, AppDatabase::class.java, "startv.db")
                .build()
        }
    }
}
