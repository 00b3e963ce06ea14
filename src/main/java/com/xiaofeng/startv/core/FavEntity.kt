/*
 * One favourited item, unique per libKey and vodId, with its display title, picture and remarks.
 */
package com.xiaofeng.startv.core

import androidx.room.Entity

@Entity(tableName = "fav", primaryKeys = ["libKey", "vodId"])
data class FavEntity(
    val libKey: String,
    val vodId: String,
    val title: String,
    val pic: String,
    val remarks: String
)
