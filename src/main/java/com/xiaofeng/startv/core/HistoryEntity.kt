/*
 * One resume point per libKey and vodId: episode, line and millisecond position, with updatedAt
 * ordering history newest first.
 */
package com.xiaofeng.startv.core

import androidx.room.Entity

@Entity(tableName = "history", primaryKeys = ["libKey", "vodId"])
data class HistoryEntity(
    val libKey: String,
    val vodId: String,
    val title: String,
    val pic: String,
    val episodeName: String,
    val episodeIndex: Int,
    val lineName: String,
    val positionMs: Long,
    val updatedAt: Long
)
