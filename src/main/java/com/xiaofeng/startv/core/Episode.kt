package com.xiaofeng.startv.core

data class Episode(val name: String = "", val url: String = "")
