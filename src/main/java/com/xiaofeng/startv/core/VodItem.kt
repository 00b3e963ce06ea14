package com.xiaofeng.startv.core

/** One title in a list, keyed by its library's key and its id there. */
data class VodItem(
    val id: String = "",
    val libKey: String = "",
    val title: String = "",
    val pic: String = "",
    val remarks: String = "",
    val year: String = ""
)
