package com.xiaofeng.startv.core

/** One category of a library; the empty id stands for "全部". */
data class VodClass(val id: String = "", val name: String = "")
