package com.xiaofeng.startv.core

/** A title's detail page; Gson round-trips it into PlayerActivity, so every field has a default. */
data class VodDetail(
    val id: String = "",
    val libKey: String = "",
    val title: String = "",
    val pic: String = "",
    val year: String = "",
    val area: String = "",
    val typeName: String = "",
    val remarks: String = "",
    val director: String = "",
    val actor: String = "",
    val desc: String = "",
    val playLines: List<PlayLine> = emptyList()
)
