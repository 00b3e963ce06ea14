package com.xiaofeng.startv.core

/** A live list address; Store keeps these as JSON under the keys "name" and "url". */
data class LiveSource(val name: String = "", val url: String = "")
